/*
 * Common base for module types of the Common product with no since-version and no documentation
 * link. It keeps a display name, an element name and an optional Java interface, and
 * generatePluginXmlSnippet writes a new module element under the model's root from a parameter
 * map. Subclasses add parsing and their definition tree.
 */
package org.netbeans.atlassian.maven.modules.types;

import java.net.URL;
import java.util.Map;

import org.netbeans.atlassian.maven.api.model.AtlassianProject;
import org.netbeans.atlassian.maven.modules.model.APExtensibilityElement;
import org.netbeans.atlassian.maven.modules.model.APModel;
import org.netbeans.atlassian.maven.spi.model.PluginModuleType;
import org.w3c.dom.Element;

/**
 * A module type of product Common that writes its element with key, name, the implementing class
 * when it has a Java interface, and a description.
 */
abstract class BasicModuleType implements PluginModuleType {

    private final String name;
    private final String elementName;
    /**
     * Null for module types with no Java class; then no class attribute is written.
     */
    private final String javaInterface;

    BasicModuleType(String name, String elementName, String javaInterface) {
        this.name = name;
        this.elementName = elementName;
        this.javaInterface = javaInterface;
    }

    @Override
    public AtlassianProject.Product getProduct() {
        return AtlassianProject.Product.Common;
    }

    @Override
    public String getSinceVersion() {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getJavaInterfaceFQN() {
        return javaInterface;
    }

    @Override
    public URL getDocumentationURL() {
        return null;
    }

    @Override
    public String getBaseXmlElementName() {
        return elementName;
    }

    @Override
    public void generatePluginXmlSnippet(APModel model, Map<String, String> paramMap) {
        // Built from the model's document, and the values are taken from paramMap under the PARAM_
        // keys.
        APExtensibilityElement module = new APExtensibilityElement(model, elementName);
        module.setAttribute(PARAM_KEY, paramMap.get(PARAM_KEY));
        module.setAttribute(PARAM_NAME, paramMap.get(PARAM_NAME));
        if (javaInterface != null) {
            module.setAttribute("class", paramMap.get(PARAM_IMPLEMENTOR)); //NOI18N
        }
        // Needs a root; performModelOperations does not run operations when the root is null. The
        // module joins the root first, then gets its description child, and only then is the text
        // set, on an element already in the tree.
        model.getRoot().addExtElement(module);
        APExtensibilityElement description = new APExtensibilityElement(model, PARAM_DESCRIPTION);
        module.addExtElement(description);
        description.setElementText(paramMap.get(PARAM_DESCRIPTION));
    }

    static String attribute(Element element, String name) {
        // Returns null for an absent attribute instead of the empty string that getAttribute alone
        // would give.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
