/*
 * Supplies the Maven project node icon for Atlassian projects. It uses the product's own icon when
 * the project lookup yields an AtlassianProject whose product has one, and a bundled avatar image
 * otherwise.
 */
package org.netbeans.atlassian.maven.spi;

import javax.swing.Icon;

import org.netbeans.api.project.Project;
import org.netbeans.atlassian.maven.api.model.AtlassianProject;
import org.netbeans.modules.maven.spi.nodes.SpecialIcon;
import org.netbeans.spi.project.ProjectServiceProvider;
import org.openide.util.ImageUtilities;

@ProjectServiceProvider(service = SpecialIcon.class, projectType = "org-netbeans-modules-maven")
public class AtlassianIcons implements SpecialIcon {

    public static final String ATLASSIAN_PLUGIN_ICON =
            "org/netbeans/atlassian/resources/plugin.png"; // NOI18N
    private static final String ATLASSIAN_PROJECT_ICON =
            "org/netbeans/atlassian/resources/projectavatar.png"; // NOI18N

    /**
     * Loaded once when the class is initialised and shared by all instances.
     */
    private static final Icon ATLASSIAN_PROJECT_IMAGE_ICON =
            ImageUtilities.loadImageIcon(ATLASSIAN_PROJECT_ICON, true);

    private final Project project;

    public AtlassianIcons(Project p) {
        project = p;
    }

    /**
     * The lookup runs on every call rather than being cached, so the icon follows the project's
     * current lookup contents.
     */
    public Icon getIcon() {
        AtlassianProject ap = project.getLookup().lookup(AtlassianProject.class);
        if (ap != null) {
            AtlassianProject.Product p = ap.getProduct();
            if (p != null && p.icon != null) {
                return p.icon;
            }
        }
        return ATLASSIAN_PROJECT_IMAGE_ICON;
    }
}
