/*
 * Supplies the project-tree node for the plugin-info element of an Atlassian plugin descriptor and
 * is registered under the plugin-info factory path. createNode wraps the element in a leaf node.
 * The node's tooltip is HTML built from the element's description, version and vendor details.
 */
package org.netbeans.atlassian.maven.modules.plugin_info;

import org.netbeans.atlassian.maven.api.model.AtlassianProject;
import org.netbeans.atlassian.maven.spi.DefaultModuleNode;
import org.netbeans.atlassian.maven.spi.ModuleNodeFactory;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.lookup.ServiceProvider;
import org.w3c.dom.Element;

@ServiceProvider(service = ModuleNodeFactory.class, path = "atlassian/plugin/xml/plugin-info")
public class PluginInfoNodeFactory implements ModuleNodeFactory {

    @Override
    public Node createNode(Element key, AtlassianProject p) {
        // Children.LEAF makes the node a leaf with nothing to expand.
        return new PluginInfoNode(Children.LEAF, key, p);
    }

    private static class PluginInfoNode extends DefaultModuleNode {

        private static final String DESCRIPTION_TAG = "description";
        private static final String VERSION_TAG = "version";
        private static final String VENDOR_TAG = "vendor";
        private static final String NAME_ATTRIBUTE = "name";
        private static final String URL_ATTRIBUTE = "url";

        public PluginInfoNode(Children children, Element key, AtlassianProject p) {
            super(children, key, p);
        }

        @Override
        public String getShortDescription() {
            // A missing description, version or vendor child shows as an empty value.
            Element pluginInfo = getKey();

            String description = text(pluginInfo, DESCRIPTION_TAG);
            String version = text(pluginInfo, VERSION_TAG);
            // getElementsByTagName searches all descendants, so the first vendor element anywhere
            // below plugin-info is used.
            Element vendor = (Element) pluginInfo.getElementsByTagName(VENDOR_TAG).item(0);
            // DOM getAttribute returns an empty string for an absent attribute, so a vendor
            // element without name or url still yields empty text.
            String vendorName = vendor != null ? escape(vendor.getAttribute(NAME_ATTRIBUTE)) : "";
            String vendorUrl = vendor != null ? escape(vendor.getAttribute(URL_ATTRIBUTE)) : "";

            // Values are HTML-escaped, so markup in the descriptor shows as text.
            return "<html>" +
                    "Plugin info:" +
                    "<br><i>Description:</i><b>" + description + "</b>" +
                    "<br>" +
                    "<i>Version:</i><b>" + version + "</b><br>" +
                    "<i>Vendor Name:</i><b>" + vendorName + "</b><br>" +
                    "<i>Vendor URL:</i>" +
                    "<a href=\"" + vendorUrl + "\">" + vendorUrl + "</a><br>" +
                    "</html>"; // NOI18N
        }

        /**
         * Returns the escaped text of the first descendant with the given tag, or an empty string
         * when there is none.
         */
        private static String text(Element parent, String tag) {
            org.w3c.dom.Node child = parent.getElementsByTagName(tag).item(0);
            return child != null ? escape(child.getTextContent()) : "";
        }

        private static String escape(String value) {
            // Ampersands are replaced first so the entities added by the later replacements are
            // not escaped again; a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
            return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }
}
