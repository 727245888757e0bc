/*
 * Fallback tree node for one child element of the plugin descriptor. It is named after the
 * element's tag, always shows the shared plugin icon, and exposes the element and its project to
 * callers.
 */
package org.netbeans.atlassian.maven.spi;

import java.awt.Image;

import org.netbeans.atlassian.maven.api.model.AtlassianProject;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.util.ImageUtilities;
import org.w3c.dom.Element;

public class DefaultModuleNode extends AbstractNode {

    private static final String ATLASSIAN_MODULES_ICON =
            "org/netbeans/atlassian/resources/plugin.png"; // NOI18N
    private static final Image ATLASSIAN_MODULES_IMAGE_ICON =
            ImageUtilities.loadImage(ATLASSIAN_MODULES_ICON, true);

    private final Element key;
    private final AtlassianProject project;
    
    public  DefaultModuleNode(Children children, Element key, AtlassianProject project) {
        super(children);
        this.key = key;
        this.project = project;
    }

    @Override
    public String getName() {
        return key.getTagName();
    }

    @Override
    public String getShortDescription() {
        return getName();
    }

    @Override
    public Image getOpenedIcon(int type) {
        return getIcon(type);
    }

    @Override
    public Image getIcon(int type) {
        return ATLASSIAN_MODULES_IMAGE_ICON;
    }

    public Element getKey() {
        return key;
    }

    public AtlassianProject getProject() {
        return project;
    }

}
