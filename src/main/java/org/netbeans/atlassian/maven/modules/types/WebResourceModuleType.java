package org.netbeans.atlassian.maven.modules.types;

import java.util.ArrayList;
import java.util.List;

import org.netbeans.atlassian.maven.api.model.PluginModuleValue;
import org.netbeans.atlassian.maven.api.model.WebResourceValue;
import org.netbeans.atlassian.maven.api.model.WebResourceValue.Resource;
import org.netbeans.atlassian.maven.api.model.WebResourceValue.Transformation;
import org.netbeans.atlassian.maven.spi.model.DefinitionElement;
import org.netbeans.atlassian.maven.spi.model.PluginModuleType;
import org.openide.util.lookup.ServiceProvider;
import org.openide.xml.XMLUtil;
import org.w3c.dom.Element;

/**
 * The web-resource module: resources served together, with their dependencies, contexts and
 * transformations.
 */
@ServiceProvider(service = PluginModuleType.class, path = "Atlassian/PluginModuleTypes")
public class WebResourceModuleType extends BasicModuleType {

    public WebResourceModuleType() {
        super("Web Resource", "web-resource", null); //NOI18N
    }

    @Override
    public PluginModuleValue parseXmlValue(Element element) {
        final List<String> dependencies = new ArrayList<>();
        final List<String> contexts = new ArrayList<>();
        final List<Resource> resources = new ArrayList<>();
        final List<Transformation> transformations = new ArrayList<>();
        for (final Element child : XMLUtil.findSubElements(element)) {
            switch (child.getTagName()) {
                case "dependency":
                    dependencies.add(child.getTextContent().trim());
                    break;
                case "context":
                    contexts.add(child.getTextContent().trim());
                    break;
                case "resource":
                    resources.add(new Resource() {
                        @Override
                        public String getType() {
                            return attribute(child, "type");
                        }

                        @Override
                        public String getName() {
                            return attribute(child, "name");
                        }

                        @Override
                        public String getLocation() {
                            return attribute(child, "location");
                        }
                    });
                    break;
                case "transformation":
                    for (final Element transformer : XMLUtil.findSubElements(child)) {
                        transformations.add(new Transformation() {
                            @Override
                            public String getExtension() {
                                return attribute(child, "extension");
                            }

                            @Override
                            public String getTransformerKey() {
                                return attribute(transformer, "key");
                            }
                        });
                    }
                    break;
                default:
            }
        }
        return new WebResource(attribute(element, PARAM_KEY), attribute(element, PARAM_NAME), dependencies, contexts, resources, transformations);
    }

    @Override
    public DefinitionElement getCompleteDefinition() {
        return new ModuleDefinition("web-resource", new String[]{"key", "name", "i18n-name-key", "state", "system"},
                new ModuleDefinition("resource", new String[]{"name", "type", "location"},
                        new ModuleDefinition("param", new String[]{"name", "value"}),
                        new ModuleDefinition("property", new String[]{"key", "value"})),
                new ModuleDefinition("dependency"),
                new ModuleDefinition("context"),
                new ModuleDefinition("transformation", new String[]{"extension"},
                        new ModuleDefinition("transformer", new String[]{"key"})),
                new ModuleDefinition("condition", new String[]{"class"},
                        new ModuleDefinition("param", new String[]{"name"})),
                new ModuleDefinition("description"));
    }

    private final class WebResource extends BasicModuleValue implements WebResourceValue {

        private final List<String> dependencies;
        private final List<String> contexts;
        private final List<Resource> resources;
        private final List<Transformation> transformations;

        WebResource(String key, String name, List<String> dependencies, List<String> contexts, List<Resource> resources, List<Transformation> transformations) {
            super(key, name, null, WebResourceModuleType.this);
            this.dependencies = dependencies;
            this.contexts = contexts;
            this.resources = resources;
            this.transformations = transformations;
        }

        @Override
        public List<String> getDependencies() {
            return dependencies;
        }

        @Override
        public List<String> getContexts() {
            return contexts;
        }

        @Override
        public List<Resource> getResources() {
            return resources;
        }

        @Override
        public List<Transformation> getTransformations() {
            return transformations;
        }
    }
}
