/*
 * Web resource module that adds lists of dependencies, contexts, resources and transformations.
 * Resource and Transformation each describe one entry, and
 * AtlassianPluginInfo.getModules(WebResourceValue.class) selects modules of this kind.
 */
package org.netbeans.atlassian.maven.api.model;

import java.util.List;

public interface WebResourceValue extends PluginModuleValue {
    
    public List<String> getDependencies();
    
    public List<String> getContexts();

    public List<Resource> getResources();
    
    public List<Transformation> getTransformations();
    
    public interface Transformation {
        
        String getExtension();
        
        String getTransformerKey();
    }
    
    public interface Resource {
        
        String getType();
        
        String getName();
        
        String getLocation();
        
        
    }
}
