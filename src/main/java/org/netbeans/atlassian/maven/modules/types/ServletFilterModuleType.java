/*
 * Defines the servlet-filter module type: the BasicModuleType constructor fixes its names and
 * interface, parseXmlValue reads key, name and class, and getCompleteDefinition describes its
 * allowed attributes and child elements.
 */
package org.netbeans.atlassian.maven.modules.types;

import org.netbeans.atlassian.maven.api.model.PluginModuleValue;
import org.netbeans.atlassian.maven.spi.model.DefinitionElement;
import org.netbeans.atlassian.maven.spi.model.PluginModuleType;
import org.openide.util.lookup.ServiceProvider;
import org.w3c.dom.Element;

/**
 * The servlet-filter module: a class that implements javax.servlet.Filter.
 */
@ServiceProvider(service = PluginModuleType.class, path = "Atlassian/PluginModuleTypes")
public class ServletFilterModuleType extends BasicModuleType {

    public ServletFilterModuleType() {
        // A non-null interface makes generatePluginXmlSnippet write a class attribute.
        super("Servlet Filter", "servlet-filter", "javax.servlet.Filter"); //NOI18N
    }

    @Override
    public PluginModuleValue parseXmlValue(Element element) {
        // Each value is null when the element lacks that attribute.
        return new BasicModuleValue(attribute(element, PARAM_KEY), attribute(element, PARAM_NAME), attribute(element, "class"), this);
    }

    @Override
    public DefinitionElement getCompleteDefinition() {
        // A new tree is built on every call. The description child here matches the one
        // generatePluginXmlSnippet writes.
        return new ModuleDefinition("servlet-filter", new String[]{"key", "name", "class", "location", "weight", "i18n-name-key", "state", "system"},
                new ModuleDefinition("url-pattern"),
                new ModuleDefinition("dispatcher"),
                new ModuleDefinition("init-param", new String[0], new ModuleDefinition("param-name"), new ModuleDefinition("param-value")),
                new ModuleDefinition("description"));
    }
}
