package org.netbeans.atlassian.maven.spi;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.netbeans.api.project.Project;
import org.netbeans.atlassian.maven.api.model.AtlassianProject;
import org.netbeans.atlassian.maven.SampleProject;
import org.netbeans.junit.NbTestCase;
import org.netbeans.spi.project.ui.support.NodeList;
import org.openide.filesystems.FileObject;
import org.openide.nodes.Node;

public class ProjectNodesTest extends NbTestCase {

    public ProjectNodesTest(String name) {
        super(name);
    }

    private static Node[] children(NodeList<?> list) {
        return node(list).getChildren().getNodes(true);
    }

    @SuppressWarnings("unchecked")
    private static Node node(NodeList<?> list) {
        NodeList<Object> l = (NodeList<Object>) list;
        return l.node(l.keys().get(0));
    }

    public void testImportantFilesAndPluginModules() throws Exception {
        Project p = SampleProject.open(getWorkDir());
        Node[] files = children(new ImportantFilesNodeFactory().createNodes(p));
        assertEquals(1, files.length);
        assertEquals("atlassian-plugin.xml", files[0].getDisplayName());
        Node[] modules = children(new PluginModulesNodeFactory().createNodes(p));
        assertEquals(3, modules.length);
        assertEquals("plugin-info", modules[0].getName());
        assertTrue(modules[0].getShortDescription(), modules[0].getShortDescription().contains("<i>Vendor Name:</i><b>Example</b>"));
        assertEquals("servlet-filter", modules[2].getName());
    }

    public void testMissingPartsOfTheDescriptor() throws Exception {
        Project p = SampleProject.open(getWorkDir());
        FileObject descriptor = SampleProject.descriptor(p);
        String text = descriptor.asText();
        try (OutputStream out = descriptor.getOutputStream()) {
            out.write(text.replaceAll("<vendor [^>]*>", "").getBytes(StandardCharsets.UTF_8));
        }
        String tooltip = children(new PluginModulesNodeFactory().createNodes(p))[0].getShortDescription();
        assertTrue(tooltip, tooltip.contains("<i>Vendor Name:</i><b></b>"));
        descriptor.delete();
        assertEquals(0, children(new ImportantFilesNodeFactory().createNodes(p)).length);
        assertNull(node(new PluginModulesNodeFactory().createNodes(p)));
        assertNull(p.getLookup().lookup(AtlassianProject.class).getSourceFileNodeFromFqdn("com.example.Missing"));
    }
}
