/*
 * Holds a plugin's description, vendor name and URL, key, name, parameter map and set of module
 * values, all passed to the constructor. The typed getModules picks modules out of that set by
 * runtime class, and the nested Provider interface lets an object supply an instance on request.
 */
package org.netbeans.atlassian.maven.api.model;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.netbeans.api.annotations.common.NonNull;

public class AtlassianPluginInfo {

    private final String description;

    private final String vendorName;
    private final String vendorUrl;

    private final String key;
    private final String name;
    private final Map<String, String> params;
    private final Set<PluginModuleValue> modules;

    /**
     * The map and set are stored as given, and the getters return those same objects.
     */
    public AtlassianPluginInfo(String description, String vendorName, String vendorUrl, String key, String name, Map<String, String> params, Set<PluginModuleValue> modules) {
        this.description = description;
        this.vendorName = vendorName;
        this.vendorUrl = vendorUrl;
        this.key = key;
        this.name = name;
        this.params = params;
        this.modules = modules;
    }

    public String getDescription() {
        return description;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getVendorUrl() {
        return vendorUrl;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Set<PluginModuleValue> getModules() {
        return modules;
    }

    /**
     * Builds a new HashSet with each module whose runtime class is clazz or a subtype of it; for
     * example, WebResourceValue.class keeps only web resource modules, and an empty set comes back
     * when nothing matches. The unchecked cast is backed by the isAssignableFrom test.
     */
    @NonNull
    public <T extends PluginModuleValue> Set<T> getModules(Class<T> clazz) {
        Set<T> toRet = new HashSet<T>();
        for (PluginModuleValue m : modules) {
            if (clazz.isAssignableFrom(m.getClass())) {
                toRet.add((T) m);
            }
        }
        return toRet;
    }

    /**
     * AtlassianProject.getAtlassianPluginInfo looks this up in the descriptor DataObject's lookup
     * and returns null when it is absent.
     */
    public static interface Provider {

        AtlassianPluginInfo getPluginInfo();
    }
}
