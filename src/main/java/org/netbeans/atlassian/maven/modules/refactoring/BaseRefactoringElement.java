package org.netbeans.atlassian.maven.modules.refactoring;

import javax.swing.text.Position;

import org.netbeans.api.diff.DiffController;
import org.netbeans.atlassian.maven.modules.model.APModel;
import org.netbeans.modules.maven.model.ModelOperation;
import org.netbeans.modules.refactoring.spi.SimpleRefactoringElementImplementation;
import org.openide.cookies.EditorCookie;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.text.CloneableEditorSupport;
import org.openide.text.PositionBounds;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

/**
 * One place in the plugin descriptor that a refactoring lists, loc being the start and end offsets
 * of the class name there.
 */
public abstract class BaseRefactoringElement extends SimpleRefactoringElementImplementation {

    protected final FileObject parentFile;
    protected DiffController diff;
    private final int[] loc;
    private int index;

    public BaseRefactoringElement(FileObject parentFile, int[] loc) {
        this.parentFile = parentFile;
        this.loc = loc;
    }

    /**
     * Keeps the diff shared by all matches and this element's index among them.
     */
    public void setDiffController(DiffController diff, int index) {
        this.diff = diff;
        this.index = index;
    }

    /**
     * Moves the shared diff to this element's own change, once the diff knows of it.
     */
    protected final void selectOwnChange() {
        if (index < diff.getDifferenceCount()) {
            diff.setLocation(DiffController.DiffPane.Modified, DiffController.LocationType.DifferenceIndex, index);
        }
    }

    /**
     * The change this element makes to the descriptor, or null where it changes nothing.
     */
    public abstract ModelOperation<APModel> getPerformOperation();

    @Override
    public String getText() {
        return getDisplayText();
    }

    @Override
    public Lookup getLookup() {
        return Lookups.singleton(parentFile);
    }

    @Override
    public FileObject getParentFile() {
        return parentFile;
    }

    @Override
    public PositionBounds getPosition() {
        try {
            CloneableEditorSupport ces = (CloneableEditorSupport) DataObject.find(parentFile).getLookup().lookup(EditorCookie.class);
            return new PositionBounds(ces.createPositionRef(loc[0], Position.Bias.Forward), ces.createPositionRef(loc[1], Position.Bias.Backward));
        } catch (DataObjectNotFoundException ex) {
            Exceptions.printStackTrace(ex);
            return null;
        }
    }
}
