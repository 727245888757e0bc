/*
 * Builds the descriptor model over the XML editor's document: a root component for the root
 * element and a generic extensible component for every other element. performModelOperations syncs
 * the model, runs the caller's operations in one transaction, saves only when a component event
 * showed a change, and rolls back when anything stops the transaction before it ends. During sync
 * the component updater applies DOM additions and removals through the same children property that
 * the components use.
 */
package org.netbeans.atlassian.maven.modules.model;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.netbeans.editor.BaseDocument;
import org.netbeans.modules.maven.model.ModelOperation;
import org.netbeans.modules.maven.model.Utilities;
import org.netbeans.modules.xml.xam.AbstractModelFactory;
import org.netbeans.modules.xml.xam.ComponentEvent;
import org.netbeans.modules.xml.xam.ComponentListener;
import org.netbeans.modules.xml.xam.ComponentUpdater;
import org.netbeans.modules.xml.xam.Model;
import org.netbeans.modules.xml.xam.ModelSource;
import org.netbeans.modules.xml.xam.dom.AbstractDocumentModel;
import org.w3c.dom.Element;

/**
 * The model of one atlassian-plugin.xml, on top of the XML editor's document.
 */
public class APModel extends AbstractDocumentModel<APComponent> {

    private static final Logger LOG = Logger.getLogger(APModel.class.getName());
    private static final Factory FACTORY = new Factory();

    /**
     * Set by createRootComponent during sync; null until then or when the document has no root
     * element.
     */
    private AtlassianPluginComponent root;

    APModel(ModelSource source) {
        super(source);
    }

    public AtlassianPluginComponent getRoot() {
        return root;
    }

    @Override
    public APComponent getRootComponent() {
        return root;
    }

    @Override
    public APComponent createRootComponent(Element rootElement) {
        root = rootElement == null ? null : new AtlassianPluginComponent(this, rootElement);
        return root;
    }

    @Override
    public APComponent createComponent(APComponent parent, Element element) {
        // The parent is ignored: every element below the root becomes the same generic type.
        return new APExtensibilityElement(this, element);
    }

    @Override
    protected ComponentUpdater<APComponent> getComponentUpdater() {
        return new ComponentUpdater<APComponent>() {
            @Override
            public void update(APComponent target, APComponent child, ComponentUpdater.Operation operation) {
                // With no index given, -1 is passed on to insertAtIndex.
                update(target, child, -1, operation);
            }

            @Override
            public void update(APComponent target, APComponent child, int index, ComponentUpdater.Operation operation) {
                // Only REMOVE and ADD are handled; any other operation changes nothing here.
                if (operation == ComponentUpdater.Operation.REMOVE) {
                    target.removeChild(APComponent.CHILDREN, child);
                } else if (operation == ComponentUpdater.Operation.ADD) {
                    target.insertAtIndex(APComponent.CHILDREN, child, index);
                }
            }
        };
    }

    /**
     * Runs the operations on the model of the source in one transaction, then saves the file when
     * they changed it.
     */
    @SafeVarargs
    public static void performModelOperations(ModelSource source, ModelOperation<APModel>... operations) {
        // Requires an editor document in the source's lookup; without one nothing runs and nothing
        // is saved.
        if (source.getLookup().lookup(BaseDocument.class) == null) {
            LOG.log(Level.WARNING, "no document for {0}", source);
            return;
        }
        APModel model = FACTORY.getModel(source);
        if (model == null) {
            return;
        }
        try {
            // Syncing first makes the model match the current document text before it is checked
            // and changed.
            model.sync();
            if (Model.State.VALID != model.getState() || model.getRoot() == null || !model.startTransaction()) {
                LOG.log(Level.INFO, "cannot change {0}", source);
                return;
            }
            // A final holder lets the anonymous listener record that a change happened.
            final AtomicBoolean modified = new AtomicBoolean();
            ComponentListener listener = new ComponentListener() {
                @Override
                public void valueChanged(ComponentEvent evt) {
                    modified.set(true);
                }

                @Override
                public void childrenAdded(ComponentEvent evt) {
                    modified.set(true);
                }

                @Override
                public void childrenDeleted(ComponentEvent evt) {
                    modified.set(true);
                }
            };
            model.addComponentListener(listener);
            try {
                for (ModelOperation<APModel> op : operations) {
                    op.performOperation(model);
                }
                // If an operation throws, this is skipped and the still-open transaction is rolled
                // back in the outer finally.
                model.endTransaction();
            } finally {
                // The listener is removed even on failure, so repeated calls do not pile up
                // listeners on the shared model.
                model.removeComponentListener(listener);
            }
            // Operations that change nothing leave the file untouched.
            if (modified.get()) {
                Utilities.saveChanges(model);
            }
        } catch (IOException | IllegalStateException ex) {
            LOG.log(Level.INFO, "cannot write the plugin descriptor", ex);
        } finally {
            if (model.isIntransaction()) {
                model.rollbackTransaction();
            }
        }
    }

    private static final class Factory extends AbstractModelFactory<APModel> {

        @Override
        protected APModel createModel(ModelSource source) {
            return new APModel(source);
        }

        @Override
        public APModel getModel(ModelSource source) {
            // Widened to public so that performModelOperations can call it.
            return super.getModel(source);
        }
    }
}
