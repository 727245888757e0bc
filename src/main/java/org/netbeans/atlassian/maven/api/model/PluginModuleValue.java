/*
 * Common view of one module in a plugin: key, name, implementation class and module type.
 */
package org.netbeans.atlassian.maven.api.model;

import org.netbeans.atlassian.maven.spi.model.PluginModuleType;

public interface PluginModuleValue {

    String getKey();
    String getName();

    String getImplementationClass();
    
    PluginModuleType getType();
    
}
