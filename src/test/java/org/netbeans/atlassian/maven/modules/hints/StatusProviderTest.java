package org.netbeans.atlassian.maven.modules.hints;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

import org.netbeans.api.editor.mimelookup.MimeLookup;
import org.netbeans.atlassian.maven.SampleProject;
import org.netbeans.atlassian.maven.modules.loaders.AtlassianPluginDataObject;
import org.netbeans.editor.BaseDocument;
import org.netbeans.junit.NbTestCase;
import org.netbeans.modules.editor.hints.AnnotationHolder;
import org.netbeans.spi.editor.errorstripe.UpToDateStatusProvider;
import org.netbeans.spi.editor.errorstripe.UpToDateStatusProviderFactory;
import org.netbeans.spi.editor.hints.ErrorDescription;
import org.netbeans.spi.editor.hints.HintsController;
import org.openide.cookies.EditorCookie;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.util.RequestProcessor;

public class StatusProviderTest extends NbTestCase {

    public StatusProviderTest(String name) {
        super(name);
    }

    /**
     * Asks for the status on the event thread, as the error stripe does, and gives the errors the
     * editor then holds, by line. They are read before the event thread can drop them for want of
     * an open editor window.
     */
    private static Map<Integer, String> errors(UpToDateStatusProvider status, FileObject descriptor) throws Exception {
        Map<Integer, String> found = new TreeMap<>();
        Field worker = HintsController.class.getDeclaredField("WORKER");
        worker.setAccessible(true);
        RequestProcessor hints = (RequestProcessor) worker.get(null);
        SwingUtilities.invokeAndWait(() -> {
            status.getUpToDate();
            // HintsController hands the errors on in its own worker
            hints.post(() -> { }).waitFinished();
            try {
                for (ErrorDescription e : AnnotationHolder.getInstance(descriptor).getErrors()) {
                    found.put(e.getRange().getBegin().getLine() + 1, e.getDescription());
                }
            } catch (IOException ex) {
                throw new AssertionError(ex);
            }
        });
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
