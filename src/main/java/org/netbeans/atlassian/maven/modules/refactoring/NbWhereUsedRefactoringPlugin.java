/*
 * Find-usages plugin for the plugin descriptor. When references are requested and the selection is
 * a class or interface in a project with an AtlassianProject, prepare calls checkAP so that each
 * descriptor attribute naming that class is listed in the results. Its elements change nothing and
 * supply no model operation, so the diff copy built by checkAP equals the original.
 */
package org.netbeans.atlassian.maven.modules.refactoring;

import java.io.IOException;

import org.netbeans.api.java.source.TreePathHandle;
import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.atlassian.maven.api.model.AtlassianProject;
import org.netbeans.modules.maven.model.ModelOperation;
import org.netbeans.modules.refactoring.api.AbstractRefactoring;
import org.netbeans.modules.refactoring.api.Problem;
import org.netbeans.modules.refactoring.api.WhereUsedQuery;
import org.netbeans.modules.refactoring.spi.RefactoringElementsBag;
import org.openide.filesystems.FileObject;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;

/**
 *  Find usages refactoring on Java classes. Adds an entry into the refactoring element bag for each place
 * in the plugin descriptor referencing the class.
 * 
 */
public class NbWhereUsedRefactoringPlugin extends AbstractRefactoringPlugin {
   /**
    * Per-thread marker: a nested prepare on the same thread returns at once while one is running,
    * and the finally block clears it.
    */
   private static final ThreadLocal semafor = new ThreadLocal();

    
    @Override
    public void cancelRequest() {
    }
    
    @Override
    public Problem fastCheckParameters() {
        return null;
    }
    
    public NbWhereUsedRefactoringPlugin(AbstractRefactoring refactoring) {
        super(refactoring);
    }

    @Override
    public Problem prepare(RefactoringElementsBag refactoringElements) {
        if (semafor.get() != null) {
            return null;
        }
        semafor.set(new Object());
        try {
            WhereUsedQuery whereUsedRefactor = (WhereUsedQuery)refactoring;
            // Searches only when the query asks for references; other where-used options get no
            // descriptor entries.
            if (!whereUsedRefactor.getBooleanValue(WhereUsedQuery.FIND_REFERENCES)) {
                return null;
            }
            Lookup lkp = whereUsedRefactor.getRefactoringSource();
            InfoHolder infoholder = examineLookup(lkp);

            TreePathHandle handle = lkp.lookup(TreePathHandle.class);
            Project project = FileOwnerQuery.getOwner(handle.getFileObject());
            if (project == null || project.getLookup().lookup(AtlassianProject.class) == null) {
                return null;
            }
            // Methods and constructors are examined but add no entries.
            if (infoholder.isClass) {
                checkAP(project, infoholder.fullName, refactoringElements);
            }
            return null;
        } catch (IOException ex) {
            // An IOException from examining the element is only logged, and no Problem is
            // reported.
            Exceptions.printStackTrace(ex);
        } finally {
            semafor.set(null);
        }
        
        return null;
    }

    @Override
    protected BaseRefactoringElement createAPRefactoring(String fqname, FileObject file, int[] loc, String displayName, String uniquePath) {
        // The element keeps only the file, location and display text; the path is not needed
        // because nothing is changed.
        return new APWhereUsedRefactoringElement(fqname, file, loc, displayName);
    }        
    
    public final class APWhereUsedRefactoringElement extends BaseRefactoringElement {

        private final String displayName;

        public APWhereUsedRefactoringElement(String fqn, FileObject parentFile, int[] loc, String dn) {
            super(parentFile, loc);
            this.displayName = dn;
        }

        @Override
        public String getDisplayText() {
            return displayName;
        }

        @Override
        public void performChange() {
        }

        @Override
        public void undoChange() {
        }

        @Override
        public ModelOperation getPerformOperation() {
            return null;
        }
    }    
    
}
