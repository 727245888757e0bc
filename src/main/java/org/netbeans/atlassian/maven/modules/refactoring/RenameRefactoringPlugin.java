/*
 * Rename plugin: prepare stores the requested new simple name, then checkAP asks
 * createAPRefactoring for one element per descriptor attribute equal to the class's fully
 * qualified name. Each element carries a model operation that finds its descriptor element again
 * by the unique path and swaps the attribute value. The same operation serves the diff preview on
 * a temporary copy, performChange with old-to-new names and undoChange with new-to-old names.
 * newName is set only while prepare runs, so each element computes its new name when it is
 * created.
 */
package org.netbeans.atlassian.maven.modules.refactoring;

import java.io.IOException;
import java.util.List;

import org.netbeans.api.java.source.TreePathHandle;
import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.atlassian.maven.api.model.AtlassianProject;
import org.netbeans.atlassian.maven.modules.model.APExtensibilityElement;
import org.netbeans.atlassian.maven.modules.model.APModel;
import org.netbeans.modules.maven.model.ModelOperation;
import org.netbeans.modules.maven.model.Utilities;
import org.netbeans.modules.refactoring.api.Problem;
import org.netbeans.modules.refactoring.api.RenameRefactoring;
import org.netbeans.modules.refactoring.spi.RefactoringElementsBag;
import org.netbeans.modules.refactoring.spi.ui.UI;
import org.netbeans.modules.xml.xam.ModelSource;
import org.openide.filesystems.FileObject;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;

/**
 *  Updates the plugin descriptor when a java class referenced from it is renamed.
 * 
 */
public class RenameRefactoringPlugin extends AbstractRefactoringPlugin {
   /**
    * Per-thread re-entry guard, set for the duration of prepare and cleared in finally.
    */
   private static ThreadLocal semafor = new ThreadLocal();

    private String newName = null;
    

    @Override
    public void cancelRequest() {
    }

    @Override
    public Problem fastCheckParameters() {
        return null;
    }

    public RenameRefactoringPlugin(RenameRefactoring refactoring) {
        super(refactoring);
    }
    
    @Override
    public Problem prepare(RefactoringElementsBag refactoringElements) {
        if (semafor.get() != null) {
            return null;
        }
        semafor.set(new Object());
        newName = null;
        try {
            RenameRefactoring renameRef = (RenameRefactoring)refactoring;

            Lookup lkp = renameRef.getRefactoringSource();
            InfoHolder infoholder = examineLookup(lkp);

            TreePathHandle handle = lkp.lookup(TreePathHandle.class);
            Project project = FileOwnerQuery.getOwner(handle.getFileObject());
            if (project == null || project.getLookup().lookup(AtlassianProject.class) == null) {
                return null;
            }
            // Must be set before checkAP, because createAPRefactoring reads it for every match; it
            // is cleared again in finally.
            this.newName = renameRef.getNewName();
            // Only classes and interfaces are renamed in the descriptor.
            if (infoholder.isClass) {
                checkAP(project, infoholder.fullName, refactoringElements);
            }
            return null;
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        } finally {
            newName = null;
            semafor.set(null);
        }
        return null;  
    }

    @Override
    protected BaseRefactoringElement createAPRefactoring(String fqname, FileObject file, int[] loc, String displayName, String uniquePath) {
        // Keeps the package and swaps the simple name: com.x.Foo with new name Bar gives
        // com.x.Bar, and a name without a dot gives just Bar.
        String newFQN = fqname.substring(0, fqname.lastIndexOf(".")+1) + newName;
        return new APRenameRefactoringElement(fqname, file, loc, displayName, newFQN, uniquePath);
    }    
    
    /**
     * Refactoring element which replaces the class reference in the plugin descriptor.
     */

    public final class APRenameRefactoringElement extends BaseRefactoringElement {

        private final String displayName;
        private final String newFQN;
        private final String uniquePath;
        private final String oldFQN;

        public APRenameRefactoringElement(String fqn, FileObject parentFile, int[] loc, String dn, String newFQN, String uniquePath) {
            super(parentFile, loc);
            this.displayName = dn;
            this.newFQN = newFQN;
            this.uniquePath = uniquePath;
            this.oldFQN = fqn;
        }

        @Override
        public String getDisplayText() {
            return displayName;
        }

        @Override
        public void performChange() {
            // Applies the change to the real descriptor through a fresh model source, unlike the
            // preview, which runs on a copy.
            this.doChange(Utilities.createModelSource(parentFile), oldFQN, newFQN);
        }

        @Override
        public void undoChange() {
            // Undo runs the same replacement with the names swapped.
            this.doChange(Utilities.createModelSource(parentFile), this.newFQN, this.oldFQN);
        }

        
        @Override
        public ModelOperation getPerformOperation() {
            // Used by checkAP to build the refactored copy shown in the diff.
            return new ModelOperationImpl(this.oldFQN, newFQN);
        }
        
        private void doChange(ModelSource ms, String oldVal, String newVal) {
            APModel.performModelOperations(ms, new ModelOperationImpl(oldVal, newVal));
        }
        
        @Override
        public void showPreview() {
            // Without a diff controller, for instance when checkAP could not build the copy, the
            // preview is left as is.
            if (diff != null) {
                selectOwnChange();
                UI.setComponentForRefactoringPreview(diff.getJComponent());
            }
        }        
        /**
         * Model operation to change the value.
         */
        private class ModelOperationImpl implements ModelOperation<APModel> {

            private final String oldVal;
            private final String newVal;

            public ModelOperationImpl(String oldVal, String newVal) {
                this.oldVal = oldVal;
                this.newVal = newVal;
            }
            
            
            @Override
            public void performOperation(APModel model) {
                // The path splits at the first '#'. For example, web-item>condition>#w1 yields key
                // w1 and the steps web-item and condition, because split drops the trailing empty
                // entry.
                String key = uniquePath.substring(uniquePath.indexOf("#")+1);
                String path = uniquePath.substring(0, uniquePath.indexOf("#"));
                String[] paths = path.split(">");
                // The key is matched only at the top level; each deeper step takes the first child
                // with the matching local name.
                boolean root = true;
                boolean found;
                APExtensibilityElement refactoringEl = null;
                List<APExtensibilityElement> lst = model.getRoot().getExtElements();
                found = false;
                for (String p : paths) {
                    found = false;
                    for (APExtensibilityElement it : lst) {
                        if (!it.getQName().getLocalPart().equals(p)) {
                            continue;
                        }
                        if (root) {
                            String k = it.getAttribute("key");
                            if (k != null && key.equals(k)) {
                                found = true;
                                lst = it.getAnyElements();
                                refactoringEl = it;
                                break;
                            }
                        } else {
                            found = true;
                            lst = it.getAnyElements();
                            refactoringEl = it;
                            break;
                        }
                    }
                    root = false;
                    // A step with no match stops the walk, and nothing is changed.
                    if (!found) {
                        break;
                    }
                }
                if (found) {
                    // Each attribute is replaced only if it still holds the old value. This lets
                    // both class and interface be updated on one element and leaves an already
                    // changed value alone.
                    if (this.oldVal.equals(refactoringEl.getAttribute("class"))) {
                        refactoringEl.setAttribute("class", newVal);
                    }
                    if (this.oldVal.equals(refactoringEl.getAttribute("interface"))) {
                        refactoringEl.setAttribute("interface", newVal);
                    }
                }
            }
        }
    }    
}
