/*
 * Checks Atlassian plugin descriptor documents in the editor and shows the problems it finds in
 * the error stripe. The factory, registered for the descriptor MIME type, creates one status
 * provider per document. Each provider marks itself dirty on every edit, and when it is asked for
 * its status it re-reads the descriptor model and replaces the errors on its own hint layer. Two
 * rules are checked: a module key used more than once, and a resource location that does not exist
 * under any of the project's "resources" source groups.
 */
package org.netbeans.atlassian.maven.modules.hints;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectUtils;
import org.netbeans.api.project.SourceGroup;
import org.netbeans.api.project.Sources;
import org.netbeans.atlassian.maven.modules.model.APExtensibilityElement;
import org.netbeans.atlassian.maven.modules.loaders.AtlassianPluginDataObject;
import org.netbeans.atlassian.maven.modules.model.APModel;
import org.netbeans.api.editor.mimelookup.MimeRegistration;
import org.netbeans.editor.BaseDocument;
import org.netbeans.modules.editor.NbEditorUtilities;
import org.netbeans.modules.maven.model.ModelOperation;
import org.netbeans.modules.maven.model.Utilities;
import org.netbeans.modules.xml.xam.ModelSource;
import org.netbeans.spi.editor.errorstripe.UpToDateStatus;
import org.netbeans.spi.editor.errorstripe.UpToDateStatusProvider;
import org.netbeans.spi.editor.errorstripe.UpToDateStatusProviderFactory;
import org.netbeans.spi.editor.hints.ErrorDescription;
import org.netbeans.spi.editor.hints.ErrorDescriptionFactory;
import org.netbeans.spi.editor.hints.HintsController;
import org.netbeans.spi.editor.hints.Severity;
import org.openide.filesystems.FileObject;
import org.openide.util.Exceptions;
import org.openide.util.RequestProcessor;

@MimeRegistration(mimeType = AtlassianPluginDataObject.MIME_TYPE, service = UpToDateStatusProviderFactory.class)
public final class StatusProvider implements UpToDateStatusProviderFactory {

    /**
     * Name of the hint layer that holds this provider's errors; each check replaces everything in
     * this layer.
     */
    private static final String LAYER_ERRORS = "atlassin-plugin-errors"; //NOI18N

    private static final RequestProcessor RP = new RequestProcessor(StatusProvider.class);
    private static final Logger LOG = Logger.getLogger(StatusProvider.class.getName());
    @Override
    public UpToDateStatusProvider createUpToDateStatusProvider(Document document) {
        return new StatusProviderImpl(document);
    }

    static class StatusProviderImpl extends UpToDateStatusProvider {

        private final Document document;
        /**
         * Starts true so that the first status request checks the file. The listener sets it again
         * on any insert, removal or attribute change.
         */
        private final AtomicBoolean dirty = new AtomicBoolean(true);

        StatusProviderImpl(Document doc) {
            document = doc;
            document.addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    dirty.set(true);
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    dirty.set(true);
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    dirty.set(true);
                }
            });
        }

        @Override
        public UpToDateStatus getUpToDate() {
            final FileObject fo = NbEditorUtilities.getFileObject(document);
            // Documents without a file, and invalid or read-only files, are never checked. The
            // dirty flag stays set, so a check runs once the file becomes writable.
            if (fo != null && fo.isValid() && fo.canWrite()) {
                // compareAndSet lets only one caller clear the flag and run the check. An edit
                // made during the check sets the flag again, so the next request checks the file
                // again.
                if (dirty.compareAndSet(true, false)) {
                    org.netbeans.modules.xml.xam.ModelSource ms = Utilities.createModelSource(fo);
                    APModel.performModelOperations(ms, new ModelOperation<APModel>() {

                        @Override
                        public void performOperation(APModel model) {
                            List<ErrorDescription> errDesc = checkErrors(model, fo);
                            // Replaces the previous list in this layer, so an empty list clears
                            // the earlier markers.
                            HintsController.setErrors(document, LAYER_ERRORS, errDesc);
                        }
                    });
                }
            }
            // Always reports up to date, even when errors were found; the errors are shown only
            // through the hint layer.
            return UpToDateStatus.UP_TO_DATE_OK;
        }

        /**
         * Walks only the root's direct extension elements; nested elements are visited only inside
         * web-resource.
         */
        private List<ErrorDescription> checkErrors(APModel model, FileObject fo) {
            ArrayList<ErrorDescription> toRet = new ArrayList<ErrorDescription>();
            Set<String> knownKeys = new HashSet<String>();
            for (APExtensibilityElement mod : model.getRoot().getExtElements()) {
                String localName = mod.getQName().getLocalPart();
                String attr = mod.getAttribute("key");
                // Set.add returns false from the second occurrence onwards, so the first element
                // with a key is not flagged and each later one is; elements without a key
                // attribute are skipped. With keys a, b, a there is one error, on the third
                // element.
                if (attr != null && (!knownKeys.add(attr))) {
                    try {
                        // The error is placed on the line where the element starts; getLineOffset
                        // is zero-based and the error line is one-based, hence the +1.
                        ErrorDescription err = ErrorDescriptionFactory.createErrorDescription(Severity.ERROR, "Duplicate key", document, org.netbeans.editor.Utilities.getLineOffset((BaseDocument) document, mod.findPosition()) + 1);
                        toRet.add(err);
                    } catch (BadLocationException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                }
                // Top-level resource and web-resource elements have their location checked, and
                // web-resource also has its child resource elements checked. Without an owning
                // project, no resource check runs.
                if ("web-resource".equals(localName) || "resource".equals(localName)) {
                    Project prj = FileOwnerQuery.getOwner(fo);
                    if (prj != null) {
                        Sources srcs = ProjectUtils.getSources(prj);
                        String location = mod.getAttribute("location");
                        if (location != null) {
                            checkResource(srcs, location, mod, toRet);
                        }
                        if ("web-resource".equals(localName)) {
                            for (APExtensibilityElement wr : mod.getExtElements()) {
                                if ("resource".equals(wr.getQName().getLocalPart())) {
                                    location = wr.getAttribute("location");
                                    if (location != null) {
                                        checkResource(srcs, location, wr, toRet);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return toRet;
        }

        /**
         * The location is resolved against the root folder of each "resources" source group, and
         * finding it in any one group is enough. If the project has no such group, every location
         * is reported as missing.
         */
        protected void checkResource(Sources srcs, String location, APExtensibilityElement mod, ArrayList<ErrorDescription> toRet) {
            boolean found = false;
            for (SourceGroup sg : srcs.getSourceGroups("resources")) {
                if (sg.getRootFolder().getFileObject(location) != null) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                try {
                    ErrorDescription err = ErrorDescriptionFactory.createErrorDescription(Severity.ERROR, "Resource doesn't exist", document, org.netbeans.editor.Utilities.getLineOffset((BaseDocument) document, mod.findPosition()) + 1);
                    toRet.add(err);
                } catch (BadLocationException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
        }
    }

}
