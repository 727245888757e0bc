/*
 * Adds a "plugin modules" node that lists each top-level element of the project's plugin
 * descriptor. PluginModulesNL watches the project lookup for an AtlassianProject and exposes one
 * key while one is present. That key builds a PluginModulesNode, whose PluginModulesChildren parse
 * the descriptor through its AtlassianPluginDataObject and make one child per element. Each child
 * comes from a ModuleNodeFactory registered for the element's tag, or is a DefaultModuleNode if
 * there is none. A file listener rebuilds the children whenever the descriptor changes.
 */
package org.netbeans.atlassian.maven.spi;

import java.awt.Image;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.event.ChangeListener;

import org.netbeans.api.project.Project;
import org.netbeans.atlassian.maven.api.model.AtlassianProject;
import org.netbeans.atlassian.maven.modules.loaders.AtlassianPluginDataObject;
import org.netbeans.spi.project.ui.support.NodeFactory;
import org.netbeans.spi.project.ui.support.NodeList;
import org.openide.filesystems.FileAttributeEvent;
import org.openide.filesystems.FileChangeListener;
import org.openide.filesystems.FileEvent;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileRenameEvent;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.ChangeSupport;
import org.openide.util.Exceptions;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.lookup.Lookups;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@NodeFactory.Registration(projectType = "org-netbeans-modules-maven", position = 260)
public class PluginModulesNodeFactory implements NodeFactory {

    private static final String PLUGIN_MODULES = "plugin.modules";
    private static final String BADGE = "org/netbeans/modules/maven/projectfiles-badge.png";
    private static final Image ATLASSIAN_FILES_BADGE = ImageUtilities.loadImage(BADGE);

    @Override
    public NodeList<?> createNodes(Project p) {
        // Every project gets a list; keys() decides whether that list is empty.
        return new PluginModulesNL(p);
    }

    private static class PluginModulesNL implements NodeList<String> {

        /**
         * Holds the project found by the latest keys() call; node() reads it, so keys() must run
         * first.
         */
        private AtlassianProject p;
        /**
         * Guards one-time registration of the lookup listener, so repeated keys() calls never add
         * ll twice.
         */
        private final AtomicBoolean listenerSet = new AtomicBoolean(false);
        private final Project project;
        private final ChangeSupport chs = new ChangeSupport(this);
        /**
         * Held in a field so the result stays referenced while the listener is attached to it.
         */
        private Lookup.Result<AtlassianProject> lr;

        private final LookupListener ll = new LookupListener() {

            public void resultChanged(LookupEvent ev) {
                // Any change in AtlassianProject instances is passed to the list's listeners, so
                // keys() is asked again and the node is added or dropped.
                chs.fireChange();
            }
        };

        public PluginModulesNL(Project proj) {
            this.project = proj;
        }

        public List<String> keys() {
            if (listenerSet.compareAndSet(false, true)) {
                lr = project.getLookup().lookupResult(AtlassianProject.class);
                lr.addLookupListener(ll);
            }
            // If there are several AtlassianProject instances, only the first is used.
            if (lr.allInstances().size() > 0) {
                p = lr.allInstances().iterator().next();
                return Collections.singletonList(PLUGIN_MODULES);
            } else {
                p = null;
                return Collections.emptyList();
            }
        }

        @Override
        public void addChangeListener(ChangeListener l) {
            chs.addChangeListener(l);
        }

        @Override
        public void removeChangeListener(ChangeListener l) {
            chs.removeChangeListener(l);
        }

        @Override
        public Node node(String key) {
            assert PLUGIN_MODULES.equals(key);
            try {
                // Relies on keys() having set p, since node is asked only for a key that keys()
                // returned. A project without a descriptor gets no node.
                assert p != null;
                return p.getPluginDefinitionFileObject() != null ? new PluginModulesNode(p) : null;
            } catch (DataObjectNotFoundException ex) {
                Exceptions.printStackTrace(ex);
            }
            return null;
        }

        @Override
        public void addNotify() {
        }

        @Override
        public void removeNotify() {
        }

    }

    private static class PluginModulesNode extends AbstractNode {
        
        public PluginModulesNode(AtlassianProject p) throws DataObjectNotFoundException {
            // The children are built eagerly, so a descriptor without a data object makes
            // DataObject.find throw; node() then logs the exception and returns null.
            super(new PluginModulesChildren(p));
        }

        @Override
        public Image getIcon(int type) {
            DataFolder root = DataFolder.findFolder(FileUtil.getConfigRoot());
            Image original = root.getNodeDelegate().getIcon(type);
            return ImageUtilities.mergeImages(original, ATLASSIAN_FILES_BADGE, 7, 7);
        }

        @Override
        public Image getOpenedIcon(int type) {
            DataFolder root = DataFolder.findFolder(FileUtil.getConfigRoot());
            Image original = root.getNodeDelegate().getOpenedIcon(type);
            return ImageUtilities.mergeImages(original, ATLASSIAN_FILES_BADGE, 7, 7);
        }

        @Override
        public String getDisplayName() {
            return Bundle.LBL_plugin_modules();
        }

    }

    private static class PluginModulesChildren extends Children.Keys<Element> {

        private final AtlassianPluginDataObject dataObject;
        private final AtlassianProject project;
        /**
         * Held here because the descriptor holds it only weakly, so it goes with these children.
         */
        private final FileChangeListener listener;

        public PluginModulesChildren(AtlassianProject p) throws DataObjectNotFoundException {
            this.project = p;
            FileObject fileObject = project.getPluginDefinitionFileObject();
            dataObject = (AtlassianPluginDataObject) DataObject.find(fileObject);
            listener = new FileChangeListener() {
                @Override
                public void fileFolderCreated(FileEvent fe) {
                }
                @Override
                public void fileDataCreated(FileEvent fe) {
                }
                @Override
                public void fileChanged(FileEvent fe) {
                    try {
                        Collection<Element> keys = getKeys();
                        // Clearing the keys before setting them again forces every child node to
                        // be rebuilt; setting the new keys directly would keep nodes whose keys
                        // compare equal. On a parse error, getKeys throws before either call, so
                        // the old children stay.
                        setKeys(Collections.<Element>emptySet());
                        setKeys(keys);
                    } catch (SAXException | IOException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                }
                @Override
                public void fileDeleted(FileEvent fe) {
                }
                @Override
                public void fileRenamed(FileRenameEvent fe) {
                }
                @Override
                public void fileAttributeChanged(FileAttributeEvent fe) {
                }
            };
            fileObject.addFileChangeListener(FileUtil.weakFileChangeListener(listener, fileObject));
        }

        @Override
        protected void addNotify() {
            super.addNotify();
            try {
                // Keys are read fresh from the parsed document each time the children come into
                // use; after a parse error the keys are never set, so no children show.
                setKeys(getKeys());
            } catch (IOException | SAXException ex) {
                Exceptions.printStackTrace(ex);
            }
        }

        @Override
        protected void removeNotify() {
            setKeys(Collections.<Element>emptySet());
            super.removeNotify();
        }

        @Override
        protected Node[] createNodes(Element key) {
            String tagName = key.getTagName();
            // Factories are registered per tag under atlassian/plugin/xml/<tag>, so a <servlet>
            // element looks in "atlassian/plugin/xml/servlet". Without a factory, a leaf
            // DefaultModuleNode is used.
            ModuleNodeFactory factory = Lookups.forPath("atlassian/plugin/xml/" + tagName).lookup(ModuleNodeFactory.class);
            return factory != null ? new Node[]{factory.createNode(key, project)} : new Node[]{new DefaultModuleNode(Children.LEAF, key, project)};
        }

        private Collection<Element> getKeys() throws SAXException, IOException {
            // The root element's child nodes include text and comments; only Element instances
            // become keys, in document order. The list is sized for all children, so its capacity
            // can exceed the number of keys.
            org.w3c.dom.NodeList elements = dataObject.getDocument().getDocumentElement().getChildNodes();
            int elementsCount = elements.getLength();
            Collection<Element> keys = new ArrayList<>(elementsCount);
            for (int i = 0; i < elementsCount; i++) {
                org.w3c.dom.Node item = elements.item(i);
                if (item instanceof Element) {
                    keys.add((Element) item);
                }
            }
            return keys;
        }

    }
}
