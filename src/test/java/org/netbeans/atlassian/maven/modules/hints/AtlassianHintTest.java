package org.netbeans.atlassian.maven.modules.hints;

import org.netbeans.api.project.Project;
import org.netbeans.atlassian.maven.SampleProject;
import org.netbeans.atlassian.maven.spi.model.PluginModuleType;
import org.netbeans.junit.NbTestCase;
import org.openide.filesystems.FileObject;
import org.openide.util.lookup.Lookups;

public class AtlassianHintTest extends NbTestCase {

    public AtlassianHintTest(String name) {
        super(name);
    }

    public void testFixRegistersTheClassAsItsModuleType() throws Exception {
        Project p = SampleProject.open(getWorkDir());
        FileObject descriptor = SampleProject.descriptor(p);
        PluginModuleType filter = null;
        for (PluginModuleType t : Lookups.forPath("Atlassian/PluginModuleTypes").lookupAll(PluginModuleType.class)) {
            if ("javax.servlet.Filter".equals(t.getJavaInterfaceFQN())) {
                filter = t;
            }
        }
        String before = descriptor.asText();
        AtlassianHint.generateSnippet(descriptor, filter, "com.example.OtherFilter");
        String after = descriptor.asText();
        assertTrue(after, after.startsWith(before.substring(0, before.lastIndexOf("</atlassian-plugin>"))));
        assertTrue(after, after.contains("<servlet-filter key=\"OtherFilter\" name=\"OtherFilter\" class=\"com.example.OtherFilter\">"));
        assertTrue(after, after.contains("<description></description>") || after.contains("<description/>"));
    }
}
