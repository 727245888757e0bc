package org.netbeans.atlassian.maven;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.atlassian.maven.api.model.AtlassianProject;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

/**
 * Copies the sample Atlassian plugin project (test resources) into a folder and opens it with the
 * Maven support.
 */
public final class SampleProject {

    private SampleProject() {
    }

    public static Project open(File dir) throws Exception {
        return open(dir, "");
    }

    /**
     * Opens the sample with the given lines added to the SDK plugin's configuration.
     */
    public static Project open(File dir, String configuration) throws Exception {
        Path source = new File(SampleProject.class.getResource("sample").toURI()).toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = dir.toPath().resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Path pom = dir.toPath().resolve("pom.xml");
        Files.writeString(pom, Files.readString(pom).replace("<configuration>", "<configuration>" + configuration));
        FileObject fo = FileUtil.toFileObject(FileUtil.normalizeFile(dir));
        return ProjectManager.getDefault().findProject(fo);
    }

    public static FileObject descriptor(Project p) {
        return p.getProjectDirectory().getFileObject("src/main/resources/" + AtlassianProject.ATLASSIAN_PLUGIN_DEFINITION);
    }
}
