package org.netbeans.atlassian.maven.modules.completion;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JEditorPane;

import org.netbeans.api.project.Project;
import org.netbeans.atlassian.maven.SampleProject;
import org.netbeans.atlassian.maven.modules.indexing.DocumentIndexManager;
import org.netbeans.editor.BaseDocument;
import org.netbeans.junit.NbTestCase;
import org.netbeans.modules.xml.text.api.dom.XMLSyntaxSupport;
import org.netbeans.modules.xml.text.completion.XMLCompletionQuery;
import org.netbeans.spi.editor.completion.CompletionItem;
import org.openide.cookies.EditorCookie;
import org.openide.loaders.DataObject;

public class AtlassianGrammarQueryTest extends NbTestCase {

    private BaseDocument doc;

    public AtlassianGrammarQueryTest(String name) {
        super(name);
    }

    /**
     * Inserts text at the end of the first occurrence of after and completes there, as Ctrl+Space
     * in the XML editor does.
     */
    private List<String> complete(String after, String typed) throws Exception {
        int offset = doc.getText(0, doc.getLength()).indexOf(after) + after.length();
        doc.insertString(offset, typed, null);
        JEditorPane pane = new JEditorPane();
        pane.setDocument(doc);
        List<String> items = new ArrayList<>();
        // the query gives null where it has nothing to offer
        List<CompletionItem> result = new XMLCompletionQuery().query(pane, offset + typed.length(), XMLSyntaxSupport.getSyntaxSupport(doc));
        for (CompletionItem item : Objects.requireNonNullElse(result, List.<CompletionItem>of())) {
            items.add(item.getInsertPrefix().toString());
        }
        return items;
    }

    public void testCompletesModuleElementsLocationsAndDependencies() throws Exception {
        Project p = SampleProject.open(getWorkDir());
        doc = (BaseDocument) DataObject.find(SampleProject.descriptor(p)).getLookup().lookup(EditorCookie.class).openDocument();
        assertEquals("[resource, dependency, context, transformation, condition, description]",
                complete("name=\"Hello Resources\">", "\n        <").toString());
        assertEquals("[js/hello.js]", complete("location=\"js/", "").toString());
        assertEquals("[com.atlassian.auiplugin:ajs, com.atlassian.auiplugin:aui-dialog2]",
                complete("<dependency>com.atlassian.aui", "").toString());
        assertSame("kept until the Maven model reloads", DocumentIndexManager.getIndexForProject(p), DocumentIndexManager.getIndexForProject(p));
    }
}
