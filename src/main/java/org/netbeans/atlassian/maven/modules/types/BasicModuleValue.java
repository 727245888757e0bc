/*
 * Holds the values read from one module element by a type's parseXmlValue, along with the type
 * that read it. Fields are final and set once.
 */
package org.netbeans.atlassian.maven.modules.types;

import org.netbeans.atlassian.maven.api.model.PluginModuleValue;
import org.netbeans.atlassian.maven.spi.model.PluginModuleType;

/**
 * A module read from the descriptor: its key, name and implementing class.
 */
class BasicModuleValue implements PluginModuleValue {

    private final String key;
    private final String name;
    /**
     * Null when the element has no class attribute, as the attribute helper of BasicModuleType
     * returns.
     */
    private final String implementationClass;
    private final PluginModuleType type;

    BasicModuleValue(String key, String name, String implementationClass, PluginModuleType type) {
        this.key = key;
        this.name = name;
        this.implementationClass = implementationClass;
        this.type = type;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getImplementationClass() {
        return implementationClass;
    }

    @Override
    public PluginModuleType getType() {
        return type;
    }
}
