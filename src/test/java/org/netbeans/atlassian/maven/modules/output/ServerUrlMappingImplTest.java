package org.netbeans.atlassian.maven.modules.output;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;
import org.netbeans.api.project.Project;
import org.netbeans.atlassian.maven.SampleProject;
import org.netbeans.junit.NbTestCase;
import org.netbeans.modules.maven.api.output.OutputProcessor;
import org.netbeans.modules.web.common.api.ServerURLMapping;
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

    public void testPreloadsFromTheProductOnceItHasStarted() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/hello/rest/webResources/1.0/resources", ex -> {
            calls.incrementAndGet();
            byte[] body = ("{\"resources\":[{\"url\":\"/hello/download/resources/" + ex.getRequestURI().getQuery().substring(2) + "/hello.js\"}]}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            Project p = SampleProject.open(getWorkDir(), "<httpPort>" + port + "</httpPort><contextPath>hello</contextPath>");
            FileObject js = p.getProjectDirectory().getFileObject("src/main/resources/js/hello.js");
            OutputProcessor processor = new ServerStartedOutputProcessorFactory().createProcessorsSet(p).iterator().next();
            processor.processLine("[INFO] Starting jira on port " + port, null);
            assertEquals("file", ServerURLMapping.toServer(p, js).getProtocol());
            assertEquals(0, calls.get());
            processor.processLine("[INFO] jira started successfully in 1s at http://localhost:" + port + "/hello", null);
            assertEquals(new URL("http://" + InetAddress.getLocalHost().getHostName() + ":" + port
                    + "/hello/download/resources/com.example.hello-plugin:hello-resources/hello.js"), ServerURLMapping.toServer(p, js));
            assertEquals(1, calls.get());
        } finally {
            server.stop(0);
        }
    }
}
