package org.netbeans.atlassian.maven.modules.output;

import java.net.URL;

import org.netbeans.api.project.Project;
import org.netbeans.atlassian.maven.SampleProject;
import org.netbeans.junit.NbTestCase;
import org.openide.filesystems.FileObject;

public class ServerUrlMappingImplTest extends NbTestCase {

    public ServerUrlMappingImplTest(String name) {
        super(name);
    }

    public void testMapsProductUrlsToFilesAndBack() throws Exception {
        Project p = SampleProject.open(getWorkDir());
        ServerUrlMappingImpl mapping = new ServerUrlMappingImpl(p);
        URL download = new URL("http://localhost:2990/jira/download/resources/com.example.hello-plugin:hello-resources/hello.js");
        FileObject js = mapping.fromServer(0, download);
        assertEquals(p.getProjectDirectory().getFileObject("src/main/resources/js/hello.js"), js);
        assertEquals(download, mapping.toServer(0, js));
        assertNull(mapping.fromServer(0, new URL("http://localhost:2990/jira/download/resources/other.key:hello-resources/hello.js")));
        URL action = new URL("http://localhost:2990/jira/secure/Dashboard.action");
        FileObject temp = mapping.fromServer(0, action);
        assertNotNull(temp);
        assertEquals(temp, mapping.fromServer(0, action));
        assertEquals(action, mapping.toServer(0, temp));
    }

    public void testStartedLineOfTheProduct() {
        assertTrue(ServerStartedOutputProcessorFactory.STARTED.matcher("[INFO] jira started successfully in 42s at http://vm:2990/jira").matches());
        assertFalse(ServerStartedOutputProcessorFactory.STARTED.matcher("[INFO] Starting jira on port 2990").matches());
    }
}
