/*
 * Lets callers start loading a project's server URL mappings ahead of use.
 */
package org.netbeans.atlassian.maven.modules.output;

public interface ServerUrlMappingPreloader {
    public void preloadWebResources();
}
