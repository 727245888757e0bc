/*
 * Describes a kind of plugin module for an Atlassian product, giving its name, version, Java
 * interface and documentation link. It also converts between the module type and plugin XML,
 * writing snippets into an APModel and parsing an Element into a value.
 */
package org.netbeans.atlassian.maven.spi.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.netbeans.api.annotations.common.CheckForNull;
import org.netbeans.api.annotations.common.NonNull;
import org.netbeans.atlassian.maven.api.model.AtlassianProject;
import org.netbeans.atlassian.maven.api.model.PluginModuleValue;
import org.netbeans.atlassian.maven.modules.model.APModel;
import org.w3c.dom.Element;

public interface PluginModuleType {

    /**
     * String constants for parameter names; the implementor key is spelled clazz.
     */
    public static final String PARAM_DESCRIPTION = "description";
    public static final String PARAM_KEY = "key";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_IMPLEMENTOR = "clazz";

    @NonNull
    public AtlassianProject.Product getProduct();

    public String getSinceVersion();

    @NonNull
    public String getName();

    public String getJavaInterfaceFQN();

    /**
     * May return null, as CheckForNull marks, and may throw MalformedURLException when building
     * the URL.
     */
    @CheckForNull
    public URL getDocumentationURL() throws MalformedURLException;

    public void generatePluginXmlSnippet(APModel model, Map<String, String> paramMap);

    public String getBaseXmlElementName();

    public PluginModuleValue parseXmlValue(Element element);

    public DefinitionElement getCompleteDefinition();
    
}
