/*
 * Hooks into a Maven run's output for Atlassian projects only. It gives one processor that watches
 * the "project-execute" sequence, and on each line matching STARTED it asks the project's
 * preloader to load web resources.
 */
package org.netbeans.atlassian.maven.modules.output;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

import org.netbeans.api.project.Project;
import org.netbeans.atlassian.maven.api.model.AtlassianProject;
import org.netbeans.modules.maven.api.output.OutputProcessor;
import org.netbeans.modules.maven.api.output.OutputProcessorFactory;
import org.netbeans.modules.maven.api.output.OutputVisitor;
import org.openide.util.lookup.ServiceProvider;

/**
 * Watches a Maven run of an Atlassian project and starts the web-resource preload once the product
 * reports that it has started.
 */
@ServiceProvider(service = OutputProcessorFactory.class)
public class ServerStartedOutputProcessorFactory implements OutputProcessorFactory {

    /**
     * The SDK's line, e.g. "jira started successfully in 42s at http://host:2990/jira".
     */
    static final Pattern STARTED = Pattern.compile(".*\\S+ started successfully in \\d+s at https?://\\S+.*"); //NOI18N

    @Override
    public Set<? extends OutputProcessor> createProcessorsSet(final Project project) {
        // Non-Atlassian projects get no processor, so their output is never scanned.
        if (project == null || project.getLookup().lookup(AtlassianProject.class) == null) {
            return Collections.emptySet();
        }
        return Collections.singleton(new OutputProcessor() {
            @Override
            public String[] getRegisteredOutputSequences() {
                // Lines from other sequences are never passed to processLine.
                return new String[]{"project-execute"}; //NOI18N
            }

            @Override
            public void processLine(String line, OutputVisitor visitor) {
                if (STARTED.matcher(line).matches()) {
                    // The preloader is looked up on each match; if the project has none, nothing
                    // happens.
                    ServerUrlMappingPreloader preloader = project.getLookup().lookup(ServerUrlMappingPreloader.class);
                    if (preloader != null) {
                        preloader.preloadWebResources();
                    }
                }
            }

            // Sequence starts, ends and failures need no action.
            @Override
            public void sequenceStart(String sequenceId, OutputVisitor visitor) {
            }

            @Override
            public void sequenceEnd(String sequenceId, OutputVisitor visitor) {
            }

            @Override
            public void sequenceFail(String sequenceId, OutputVisitor visitor) {
            }
        });
    }
}
