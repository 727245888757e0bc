package org.netbeans.atlassian.maven.api.model;

import org.netbeans.api.project.Project;
import org.netbeans.atlassian.maven.SampleProject;
import org.netbeans.atlassian.maven.spi.AtlassianIcons;
import org.netbeans.junit.NbTestCase;

public class AtlassianProjectTest extends NbTestCase {

    public AtlassianProjectTest(String name) {
        super(name);
    }

    public void testProjectRecognitionAndIcon() throws Exception {
        Project p = SampleProject.open(getWorkDir());
        AtlassianProject ap = p.getLookup().lookup(AtlassianProject.class);
        assertNotNull("an atlassian-plugin project is recognised", ap);
        assertEquals(AtlassianProject.Product.Jira, ap.getProduct());
        assertEquals("8.20.0-standin", ap.getProductVersion());
        AtlassianPluginInfo info = ap.getAtlassianPluginInfo();
        assertEquals("${atlassian.plugin.key}", info.getKey());
        assertEquals("Example", info.getVendorName());
        assertEquals(1, info.getModules(WebResourceValue.class).size());
        assertEquals(2, info.getModules().size());
        assertSame(AtlassianProject.Product.Jira.icon, new AtlassianIcons(p).getIcon());
    }
}
