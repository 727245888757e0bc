/*
 * Plug-in point that builds the tree node for one plugin descriptor element.
 */
package org.netbeans.atlassian.maven.spi;

import org.netbeans.atlassian.maven.api.model.AtlassianProject;
import org.openide.nodes.Node;
import org.w3c.dom.Element;

public interface ModuleNodeFactory {

    public Node createNode(Element key, AtlassianProject project);

}
