package org.netbeans.atlassian.maven.modules.indexing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.netbeans.api.project.Project;
import org.netbeans.atlassian.maven.SampleProject;
import org.netbeans.junit.NbTestCase;
import org.netbeans.modules.parsing.lucene.support.DocumentIndex;
import org.netbeans.modules.parsing.lucene.support.IndexDocument;
import org.netbeans.modules.parsing.lucene.support.Queries;

public class DocumentIndexManagerTest extends NbTestCase {

    public DocumentIndexManagerTest(String name) {
        super(name);
    }

    public void testIndexHoldsTheBundledWebResources() throws Exception {
        Project p = SampleProject.open(getWorkDir());
        DocumentIndex index = DocumentIndexManager.getIndexForProject(p);
        List<String> deps = new ArrayList<>();
        for (IndexDocument doc : index.query("dep", "com.atlassian.aui", Queries.QueryKind.PREFIX, "dep")) {
            Collections.addAll(deps, doc.getValues("dep"));
        }
        Collections.sort(deps);
        assertEquals("[com.atlassian.auiplugin:ajs, com.atlassian.auiplugin:aui-dialog2]", deps.toString());
        assertSame("kept until the Maven model reloads", index, DocumentIndexManager.getIndexForProject(p));
    }
}
