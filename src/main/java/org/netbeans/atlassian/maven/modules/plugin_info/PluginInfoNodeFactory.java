package org.netbeans.atlassian.maven.modules.plugin_info;

import org.netbeans.atlassian.maven.api.model.AtlassianProject;
import org.netbeans.atlassian.maven.spi.DefaultModuleNode;
import org.netbeans.atlassian.maven.spi.ModuleNodeFactory;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.lookup.ServiceProvider;
import org.w3c.dom.Element;

/**
 * Builds a leaf node that shows the plugin-info element's description, version and vendor as an
 * HTML tooltip.
 */
@ServiceProvider(service = ModuleNodeFactory.class, path = "atlassian/plugin/xml/plugin-info")
public class PluginInfoNodeFactory implements ModuleNodeFactory {

    @Override
    public Node createNode(Element key, AtlassianProject p) {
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
            // Expects description, version and vendor children; if one is missing, item(0) returns
            // null and building the text throws.
            Element pluginInfo = getKey();

            String description = pluginInfo.getElementsByTagName(DESCRIPTION_TAG).item(0).getTextContent();
            String version = pluginInfo.getElementsByTagName(VERSION_TAG).item(0).getTextContent();
            Element vendor = (Element) pluginInfo.getElementsByTagName(VENDOR_TAG).item(0);
            String vendorName = vendor.getAttribute(NAME_ATTRIBUTE);
            String vendorUrl = vendor.getAttribute(URL_ATTRIBUTE);

            // Values are inserted without HTML escaping, so markup in the descriptor is rendered
            // as part of the tooltip.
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
    }
}
