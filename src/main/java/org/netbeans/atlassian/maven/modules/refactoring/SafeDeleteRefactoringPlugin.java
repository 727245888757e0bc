/*
 * Contributes a safe-delete step for Java classes in Atlassian Maven projects. prepare checks that
 * the deleted source belongs to a project whose lookup offers an AtlassianProject and, for classes
 * only, passes the fully qualified name to checkAP, which gathers elements built through
 * createAPRefactoring. When run, each element walks the plugin descriptor model along its
 * uniquePath and removes the top-level extension element whose nested target names the deleted
 * class or interface. A per-thread marker stops prepare from running again while a call on the
 * same thread is still inside it.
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
import org.netbeans.modules.refactoring.api.SafeDeleteRefactoring;
import org.netbeans.modules.refactoring.spi.RefactoringElementsBag;
import org.netbeans.modules.refactoring.spi.ui.UI;
import org.netbeans.modules.xml.xam.ModelSource;
import org.openide.filesystems.FileObject;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;

public class SafeDeleteRefactoringPlugin extends AbstractRefactoringPlugin {

    /**
     * Per-thread reentrancy marker: it is non-null while prepare runs on this thread, so a nested
     * prepare on the same thread returns at once instead of collecting elements twice.
     */
    private static ThreadLocal semafor = new ThreadLocal();

    public void cancelRequest() {
    }

    public Problem fastCheckParameters() {
        return null;
    }

    public SafeDeleteRefactoringPlugin(SafeDeleteRefactoring refactoring) {
        super(refactoring);
    }

    public Problem prepare(RefactoringElementsBag refactoringElements) {
        // This return comes before the try, so the finally below does not clear the marker that
        // the outer call set.
        if (semafor.get() != null) {
            return null;
        }
        semafor.set(new Object());
        try {
            SafeDeleteRefactoring delRef = (SafeDeleteRefactoring) refactoring;
            Lookup lkp = delRef.getRefactoringSource();
            InfoHolder infoholder = examineLookup(lkp);
            TreePathHandle handle = lkp.lookup(TreePathHandle.class);
            // A file outside any project, or in a project without an AtlassianProject, yields no
            // elements and no problem.
            Project project = FileOwnerQuery.getOwner(handle.getFileObject());
            if (project == null) {
                return null;
            }
            AtlassianProject ap = project.getLookup().lookup(AtlassianProject.class);
            if (ap == null) {
                return null;
            }
            // Only class deletions are checked; other deleted members produce nothing here.
            if (infoholder.isClass) {
                checkAP(project, infoholder.fullName, refactoringElements);
            }
            return null;
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
            return null;
        } finally {
            // Cleared in finally so that an exception or an early return does not leave this
            // thread blocked from later refactorings.
            semafor.set(null);
        }
    }

    /**
     * Supplies the element type for this plugin: each location becomes an
     * APSafeDeleteRefactoringElement that carries the name to match and the path to the descriptor
     * element.
     */
    protected BaseRefactoringElement createAPRefactoring(String fqname, FileObject file, int[] loc, String displayName, String uniquePath) {
        return new APSafeDeleteRefactoringElement(fqname, file, loc, displayName, uniquePath);
    }

    public final class APSafeDeleteRefactoringElement extends BaseRefactoringElement {

        private final String displayName;
        /**
         * Format: element local names separated by '>', then '#', then the value of the top-level
         * element's key attribute.
         */
        private final String uniquePath;
        private final String oldFQN;
        /**
         * A copy of the element that performChange took out, and its index among the root's
         * elements, for undoChange.
         */
        private APExtensibilityElement removed;
        private int removedIndex;

        public APSafeDeleteRefactoringElement(String fqn, FileObject parentFile, int[] loc,
                String dn, String uniquePath) {
            super(parentFile, loc);
            this.displayName = dn;
            this.uniquePath = uniquePath;
            this.oldFQN = fqn;
        }

        public String getDisplayText() {
            return displayName;
        }

        public void performChange() {
            // Builds a model source for the descriptor file and applies ModelOperationImpl through
            // APModel.performModelOperations. The preview ran the same operation on a temporary
            // copy, so what it recorded is dropped first: undo restores only this removal.
            removed = null;
            doChange(Utilities.createModelSource(parentFile), oldFQN);
        }

        public void undoChange() {
            // Puts a copy of the removed element back at its old place.
            if (removed != null) {
                APModel.performModelOperations(Utilities.createModelSource(parentFile),
                        model -> model.getRoot().insertExtElement(removedIndex, (APExtensibilityElement) removed.copy(model.getRoot())));
            }
        }

        @Override
        public ModelOperation getPerformOperation() {
            // Returns the same removal as an operation object instead of applying it.
            return new ModelOperationImpl(oldFQN);
        }

        private void doChange(ModelSource ms, String oldVal) {
            APModel.performModelOperations(ms, new ModelOperationImpl(oldVal));
        }

        public void showPreview() {
            // If no diff has been set, the preview stays as it is.
            if (diff != null) {
                selectOwnChange();
                UI.setComponentForRefactoringPreview(diff.getJComponent());
            }
        }

        private class ModelOperationImpl implements ModelOperation<APModel> {

            private final String oldVal;

            public ModelOperationImpl(String oldVal) {
                this.oldVal = oldVal;
            }

            public void performOperation(APModel model) {
                // uniquePath must contain '#', otherwise substring(0, -1) throws. For example,
                // "servlet>init-param#myKey" gives key "myKey" and paths ["servlet",
                // "init-param"].
                String key = uniquePath.substring(uniquePath.indexOf("#") + 1);
                String path = uniquePath.substring(0, uniquePath.indexOf("#"));
                String[] paths = path.split(">");
                boolean root = true;
                APExtensibilityElement rootElem = null;
                APExtensibilityElement refactoringEl = null;
                List<APExtensibilityElement> lst = model.getRoot().getExtElements();
                boolean found = false;
                // The first name matches only a root extension element whose key attribute equals
                // key; each deeper name matches the first child with that local name. Every match
                // descends into its children. A miss at any level stops the walk with found false,
                // so nothing is removed.
                for (String p : paths) {
                    found = false;
                    for (APExtensibilityElement it : lst) {
                        if (it.getQName().getLocalPart().equals(p)) {
                            if (root) {
                                String k = it.getAttribute("key");
                                if (k != null && key.equals(k)) {
                                    found = true;
                                    lst = it.getAnyElements();
                                    refactoringEl = it;
                                    rootElem = it;
                                    break;
                                }
                            } else {
                                found = true;
                                lst = it.getAnyElements();
                                refactoringEl = it;
                                break;
                            }
                        }
                    }
                    root = false;
                    if (!found) {
                        break;
                    }
                }
                // Only the deepest element's class or interface attribute is compared, but the
                // whole top-level rootElem is removed. A match at servlet>init-param therefore
                // removes the entire servlet element.
                if (found) {
                    if (oldVal.equals(refactoringEl.getAttribute("class"))) {
                        remove(model, rootElem);
                    } else if (oldVal.equals(refactoringEl.getAttribute("interface"))) {
                        remove(model, rootElem);
                    }
                }
            }

            private void remove(APModel model, APExtensibilityElement el) {
                removedIndex = model.getRoot().getExtElements().indexOf(el);
                removed = (APExtensibilityElement) el.copy(null);
                model.getRoot().removeExtElement(el);
            }
        }
    }
}
