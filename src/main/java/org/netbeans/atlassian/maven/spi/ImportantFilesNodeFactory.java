/*
 * Adds an "important files" folder node to the views of Atlassian projects. createNodes returns a
 * single-key node list only when the project lookup holds an AtlassianProject. That key builds an
 * AtlassianFilesNode, whose ImportantFilesChildren list the file names in FILES and ask the
 * project for one node per name. The folder icon is the config root folder's icon with a badge
 * laid over it.
 */
package org.netbeans.atlassian.maven.spi;

import java.awt.Image;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeListener;

import org.netbeans.api.project.Project;
import org.netbeans.atlassian.maven.api.model.AtlassianProject;
import org.netbeans.spi.project.ui.support.NodeFactory;
import org.netbeans.spi.project.ui.support.NodeFactorySupport;
import org.netbeans.spi.project.ui.support.NodeList;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.ImageUtilities;

@NodeFactory.Registration(projectType = "org-netbeans-modules-maven", position = 250)
public class ImportantFilesNodeFactory implements NodeFactory {

    public static final String ATLASSIAN_PLUGIN_DEFINITION = "atlassian-plugin.xml";

    private static final String BADGE = "org/netbeans/modules/maven/projectfiles-badge.png"; //NOI18N

    /** Keys for the node list */
    private static final String ATLASSIAN_FILES_NAME = "atlassian.files";
    private static final Image ATLASSIAN_FILES_BADGE = ImageUtilities.loadImage(BADGE);

    @Override
    public NodeList<?> createNodes(Project p) {
        // Non-Atlassian projects get an empty fixed list, so no folder appears.
        AtlassianProject atlassianProject = p.getLookup().lookup(AtlassianProject.class);
        if (atlassianProject != null) {
            return new ImpFilesNL(atlassianProject);
        } else {
            return NodeFactorySupport.fixedNodeList();
        }
    }

    /**
     * The key list never changes, so the listener methods keep no listeners and fire nothing.
     */
    private static class ImpFilesNL implements NodeList<String> {

        private final AtlassianProject project;

        ImpFilesNL(AtlassianProject p) {
            this.project = p;
        }

        public List<String> keys() {
            return Collections.singletonList(ATLASSIAN_FILES_NAME);
        }

        public void addChangeListener(ChangeListener l) {
        }

        public void removeChangeListener(ChangeListener l) {
        }

        @Override
        public Node node(String key) {
            assert ATLASSIAN_FILES_NAME.equals(key);
            // If node creation fails, the exception is logged and null is returned.
            try {
                return new AtlassianFilesNode(project);
            } catch (DataObjectNotFoundException ex) {
                Exceptions.printStackTrace(ex);
            }
            return null;
        }

        public void addNotify() {
        }

        public void removeNotify() {
        }

    }

    private static final class AtlassianFilesNode extends AbstractNode {

        AtlassianFilesNode(AtlassianProject proj) throws DataObjectNotFoundException {
            super(new ImportantFilesChildren(proj));
        }

        @Override
        public String getDisplayName() {
            return Bundle.LBL_atlassian_name();
        }

        @Override
        public Image getIcon(int type) {
            // Takes the icon of the config root folder's node, so the node looks like a platform
            // folder, then overlays the badge at offset (7, 7).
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
    }

    private static final class ImportantFilesChildren extends Children.Keys<String> {

        /**
         * A linked map, so child order follows insertion order; the keys are descriptor file
         * names. The static block fills it, reading the bundle label when the class is first
         * initialised.
         */
        private static final java.util.Map<String, String> FILES = new LinkedHashMap<String, String>();

        static {
            FILES.put(ATLASSIAN_PLUGIN_DEFINITION, Bundle.LBL_plugin_definition());
        }

        private final AtlassianProject project;

        ImportantFilesChildren(AtlassianProject project) {
            this.project = project;
        }

        @Override
        protected void addNotify() {
            super.addNotify();
            // Keys are set only while the children are in use; removeNotify clears them, which
            // releases their nodes.
            setKeys(FILES.keySet());
        }

        @Override
        protected void removeNotify() {
            setKeys(Collections.<String>emptySet());
            super.removeNotify();
        }

        @Override
        protected Node[] createNodes(String key) {
            // A file the project has no node for, such as a missing atlassian-plugin.xml, yields
            // an empty array, so that child is simply absent.
            Node result = project.getResourceFileNode(key);
            return result != null ? new Node[]{result} : new Node[0];
        }
    }

}
