package org.netbeans.atlassian.maven.modules.hints;

import java.util.Map;
import java.util.TreeMap;

import org.netbeans.api.editor.mimelookup.MimeLookup;
import org.netbeans.atlassian.maven.SampleProject;
import org.netbeans.atlassian.maven.modules.loaders.AtlassianPluginDataObject;
import org.netbeans.editor.BaseDocument;
import org.netbeans.junit.NbTestCase;
import org.netbeans.modules.editor.hints.AnnotationHolder;
import org.netbeans.spi.editor.errorstripe.UpToDateStatusProvider;
import org.netbeans.spi.editor.errorstripe.UpToDateStatusProviderFactory;
import org.netbeans.spi.editor.hints.ErrorDescription;
import org.openide.cookies.EditorCookie;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;

public class StatusProviderTest extends NbTestCase {

    public StatusProviderTest(String name) {
        super(name);
    }

    /**
     * Asks for the status as the error stripe does, and gives the errors the editor then shows, by
     * line.
     */
    private static Map<Integer, String> errors(UpToDateStatusProvider status, FileObject descriptor) throws Exception {
        status.getUpToDate();
        Map<Integer, String> found = new TreeMap<>();
        for (ErrorDescription e : AnnotationHolder.getInstance(descriptor).getErrors()) {
            found.put(e.getRange().getBegin().getLine() + 1, e.getDescription());
        }
        return found;
    }

    public void testMarksDuplicateKeysAndMissingResources() throws Exception {
        FileObject descriptor = SampleProject.descriptor(SampleProject.open(getWorkDir()));
        BaseDocument doc = (BaseDocument) DataObject.find(descriptor).getLookup().lookup(EditorCookie.class).openDocument();
        UpToDateStatusProvider status = null;
        for (UpToDateStatusProviderFactory f : MimeLookup.getLookup(AtlassianPluginDataObject.MIME_TYPE).lookupAll(UpToDateStatusProviderFactory.class)) {
            if (f instanceof StatusProvider) {
                status = f.createUpToDateStatusProvider(doc);
            }
        }
        assertEquals("{}", errors(status, descriptor).toString());
        String text = doc.getText(0, doc.getLength());
        doc.insertString(text.indexOf("</atlassian-plugin>"), "    <servlet-filter key=\"hello-filter\" name=\"Again\" class=\"com.example.HelloFilter\"/>\n", null);
        doc.insertString(text.indexOf("<dependency>"), "<resource type=\"download\" name=\"gone.js\" location=\"js/gone.js\"/>\n        ", null);
        assertEquals("{9=Resource doesn't exist, 13=Duplicate key}", errors(status, descriptor).toString());
    }
}
