/*
 * Decides, for each refactoring run, whether a plugin that knows the Atlassian plugin descriptor
 * takes part. The source file comes from the refactoring source lookup: a plain file first, then a
 * non-recursive folder, then a tree path handle. If that file belongs to a project with no
 * AtlassianProject in its lookup, no plugin is created. Otherwise the refactoring type picks the
 * plugin, and null means none joins.
 */
package org.netbeans.atlassian.maven.modules.refactoring;

import org.netbeans.api.fileinfo.NonRecursiveFolder;
import org.netbeans.api.java.source.TreePathHandle;
import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.atlassian.maven.api.model.AtlassianProject;
import org.netbeans.modules.refactoring.api.AbstractRefactoring;
import org.netbeans.modules.refactoring.api.RenameRefactoring;
import org.netbeans.modules.refactoring.api.SafeDeleteRefactoring;
import org.netbeans.modules.refactoring.api.WhereUsedQuery;
import org.netbeans.modules.refactoring.spi.RefactoringPlugin;
import org.netbeans.modules.refactoring.spi.RefactoringPluginFactory;
import org.openide.filesystems.FileObject;
import org.openide.util.Lookup;
import org.openide.util.lookup.ServiceProvider;

/**
 * Factory depenging whether the selected item serves for the Atlassian extensions. Once the item is invalid for further
 * refactoring, it returns null.
 * 
 */
@ServiceProvider(service = RefactoringPluginFactory.class)
public class APRefactoringFactory implements RefactoringPluginFactory {
    private static final String JAVA_MIME_TYPE = "text/x-java";
       /**
        * Creates the plugin matching the refactoring type, or null when it does not apply.
        */
    @Override
    public RefactoringPlugin createInstance(AbstractRefactoring refactoring) {
        Lookup look = refactoring.getRefactoringSource();
        FileObject file = look.lookup(FileObject.class);
        NonRecursiveFolder folder = look.lookup(NonRecursiveFolder.class);
        TreePathHandle handle = look.lookup(TreePathHandle.class);
        // File wins over folder and folder wins over handle; each fallback runs only while nothing
        // has been found yet.
        FileObject prjFile = file;
        if (prjFile == null && folder != null) {
            prjFile = folder.getFolder();
        }
        if (prjFile == null && handle != null) {
            prjFile = handle.getFileObject();
        }
        // With nothing resolved the project check is skipped, but then file and handle are both
        // null, so no branch below matches and null is returned.
        if (prjFile != null) {
            Project project = FileOwnerQuery.getOwner(prjFile);
            if (project == null || project.getLookup().lookup(AtlassianProject.class) == null) {
                return null;
            }
        }
        
        if (refactoring instanceof WhereUsedQuery && handle != null) {
            return new NbWhereUsedRefactoringPlugin(refactoring);
        } else if (refactoring instanceof RenameRefactoring && (handle != null || (file != null && isJavaFile(file)))) {
            return new RenameRefactoringPlugin((RenameRefactoring)refactoring);
        } else if (refactoring instanceof SafeDeleteRefactoring && handle != null) {
            return new SafeDeleteRefactoringPlugin((SafeDeleteRefactoring)refactoring);
        }
        return null;
    }

    public static boolean isJavaFile(FileObject f) {
        return JAVA_MIME_TYPE.equals(f.getMIMEType());
    }
    
}
