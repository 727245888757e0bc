/*
 * Root component made only by APModel.createRootComponent; its children are
 * APExtensibilityElements.
 */
package org.netbeans.atlassian.maven.modules.model;

import org.w3c.dom.Element;

/**
 * The descriptor's root element, &lt;atlassian-plugin&gt;.
 */
public class AtlassianPluginComponent extends APComponent {

    AtlassianPluginComponent(APModel model, Element e) {
        super(model, e);
    }
}
