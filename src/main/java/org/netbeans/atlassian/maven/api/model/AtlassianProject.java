/*
 * Adds an AtlassianProject to a Maven project's lookup only while the project looks like an
 * Atlassian plugin, and offers helpers over that project. The registered LookupProvider builds a
 * lazy lookup. On the first request for AtlassianProject it starts listening for Maven project
 * reloads and re-runs a check on the packaging type and on whether a plugin descriptor exists. The
 * other methods read the Maven model to name the product and its version through the Product enum.
 * They also search the project's java and resources source groups for files, nodes and the
 * descriptor's plugin info.
 */
package org.netbeans.atlassian.maven.api.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Icon;

import org.apache.maven.model.Plugin;
import org.apache.maven.project.MavenProject;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectUtils;
import org.netbeans.api.project.SourceGroup;
import org.netbeans.api.project.Sources;
import org.netbeans.modules.maven.api.NbMavenProject;
import org.netbeans.modules.maven.api.PluginPropertyUtils;
import org.netbeans.spi.project.LookupProvider;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

/**
 * Represents a plugin project for Atlassian software.
 *
 */
public class AtlassianProject {

    /**
     * Looked up by this relative path at the root of each resources source group.
     */
    public static final String ATLASSIAN_PLUGIN_DEFINITION = "atlassian-plugin.xml"; //NOI18N
    /**
     * A project with this packaging counts as a plugin even without a descriptor file.
     */
    public static final String ATLASSIAN_PLUGIN_PACKAGING = "atlassian-plugin"; //NOI18N

    private final Project project;

    /**
     * Called for each Maven project; lkp is that project's base lookup, which supplies the Project
     * and NbMavenProject used below.
     */
    @LookupProvider.Registration(projectType = "org-netbeans-modules-maven")
    public static LookupProvider createLP() {
        return new LookupProvider() {

            @Override
            public Lookup createAdditionalLookup(Lookup lkp) {
                // ic, init, ap and p are shared by this lookup and its listener, so the same
                // AtlassianProject instance is added and removed on every check.
                final InstanceContent ic = new InstanceContent();
                final AtomicBoolean init = new AtomicBoolean(false);
                final AtlassianProject ap = new AtlassianProject(lkp.lookup(Project.class));
                final NbMavenProject p = lkp.lookup(NbMavenProject.class);
                return new AbstractLookup(ic) {

                    @Override
                    protected void beforeLookup(Lookup.Template<?> template) {
                        // initialize lazily on the first lookup of AtlassianProject
                        if (AtlassianProject.class.equals(template.getType()) && init.compareAndSet(false, true)) {
                            // Re-runs the check on every project reload, so a change of packaging
                            // or plugins shows up in the lookup.
                            p.addPropertyChangeListener(new PropertyChangeListener() {

                                @Override
                                public void propertyChange(PropertyChangeEvent evt) {
                                    if (NbMavenProject.PROP_PROJECT.equals(evt.getPropertyName())) {
                                        check(p, ic, ap);
                                    }
                                }
                            });
                            // Runs once right away so this very first lookup already sees the
                            // result, since the listener only fires on later reloads.
                            check(p, ic, ap);
                        }
                        // Called after the content may have been filled, so the super lookup
                        // answers from the updated content.
                        super.beforeLookup(template);
                    }
                };
            }

            // exposes the project only for plugin packaging or when a plugin descriptor exists
            final void check(NbMavenProject p, InstanceContent ic, AtlassianProject ap) {
                // Removing first keeps repeated checks from adding twice and drops the instance
                // when the project no longer qualifies.
                ic.remove(ap);
                if (ATLASSIAN_PLUGIN_PACKAGING.equals(p.getPackagingType())) {
                    ic.add(ap);
                } else if (ap.getPluginDefinitionFileObject() != null) {
                    ic.add(ap);
                }
            }
        };
    }

    public AtlassianProject(Project project) throws IllegalArgumentException {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }

    /**
     * With the AMPS plugin as the extensions plugin, the product comes from its product setting,
     * for example "jira" gives Jira. Otherwise the artifact id is matched against each pluginId,
     * for example maven-confluence-plugin gives Confluence. It returns null when nothing matches
     * or when no extensions plugin is found.
     */
    public Product getProduct() {
        String artId = getPluginWithExtensions(project);
        if ("maven-amps-plugin".equals(artId)) { //NOI18N
            String productName = PluginPropertyUtils.getPluginProperty(project, "com.atlassian.maven.plugins", "maven-amps-plugin", "product", null, "product");
            if (productName != null) {
                for (Product p : Product.values()) {
                    if (p.mavenProductName.equals(productName)) {
                        return p;
                    }
                }
            }
        } else {
            for (Product p : Product.values()) {
                if (p.pluginId.equals(artId)) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Uses the project argument, not the field. It returns the artifact id of the first build
     * plugin in group com.atlassian.maven.plugins that has extensions enabled, or null.
     */
    public String getPluginWithExtensions(Project project) {
        MavenProject prj = project.getLookup().lookup(NbMavenProject.class).getMavenProject();
        if (prj.getBuildPlugins() == null) {
            return null;
        }
        for (Plugin plug : prj.getBuildPlugins()) {
            if ("com.atlassian.maven.plugins".equals(plug.getGroupId()) && plug.isExtensions()) { //NOI18N
                return plug.getArtifactId();
            }
        }
        return null;
    }

    /**
     * Tries products in enum order and returns the first version found. For a project that sets
     * the version only on maven-jira-plugin, Bamboo finds neither its own plugin nor AMPS, and
     * then Jira returns the value. A value on maven-amps-plugin is already found during the Bamboo
     * step.
     */
    public String getProductVersion() {
        for (Product p : Product.values()) {
            String version = p.findVersion(this.project);
            if (version != null) {
                return version;
            }
        }
        return null;
    }

    public FileObject getPluginDefinitionFileObject() {
        return getResourceFileObject(ATLASSIAN_PLUGIN_DEFINITION);
    }

    /**
     * Resources source groups only; the first root that contains fileName wins.
     */
    public FileObject getResourceFileObject(String fileName) {
        return getFileObject("resources", fileName);
    }

    /**
     * Returns null when the file does not exist; logs and returns null when no DataObject exists
     * for it.
     */
    public Node getResourceFileNode(String fileName) {
        try {
            FileObject fo = getResourceFileObject(fileName);
            return fo != null ? DataObject.find(fo).getNodeDelegate() : null;
        } catch (DataObjectNotFoundException ex) {
            Exceptions.printStackTrace(ex);
            return null;
        }
    }

    /**
     * Same contract as getResourceFileNode, but it looks in java source groups for the class's
     * source file.
     */
    public Node getSourceFileNodeFromFqdn(String fqdnClassName) {
        try {
            FileObject fo = getSourceFileObjectFromFqdn(fqdnClassName);
            return fo != null ? DataObject.find(fo).getNodeDelegate() : null;
        } catch (DataObjectNotFoundException ex) {
            Exceptions.printStackTrace(ex);
            return null;
        }
    }

    public FileObject getSourceFileObject(String fileName) {
        return getFileObject("java", fileName);
    }

    /**
     * For example, com.example.Foo is searched as com/example/Foo.java under each java source
     * root.
     */
    public FileObject getSourceFileObjectFromFqdn(String fqdnClassName) {
        return getSourceFileObject(getSourcePathFromFqdn(fqdnClassName));
    }

    /**
     * fileName may be a relative path with slashes. Groups are tried in the order Sources returns
     * them, and null means no root has it.
     */
    private FileObject getFileObject(String sourcesType, String fileName) {
        Sources sources = ProjectUtils.getSources(project);
        SourceGroup[] sourceGroups = sources.getSourceGroups(sourcesType);
        for (SourceGroup sourceGroup : sourceGroups) {
            FileObject fileObject = sourceGroup.getRootFolder().getFileObject(fileName);
            if (fileObject != null) {
                return fileObject;
            }
        }
        return null;
    }

    private String getSourcePathFromFqdn(String fqdnClassName) {
        return fqdnClassName.replace('.', '/') + ".java";
    }

    /**
     * Returns null when there is no descriptor, when its DataObject cannot be found (that case is
     * logged), or when its lookup has no Provider.
     */
    public AtlassianPluginInfo getAtlassianPluginInfo() {
        FileObject fo = getPluginDefinitionFileObject();
        if (fo != null) {
            try {
                DataObject dobj = DataObject.find(fo);
                AtlassianPluginInfo.Provider prov = dobj.getLookup().lookup(AtlassianPluginInfo.Provider.class);
                if (prov == null) {
                    return null;
                }
                return prov.getPluginInfo();
            } catch (DataObjectNotFoundException ex) {
                Exceptions.printStackTrace(ex);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Classpath image paths passed to ImageUtilities in the Product constructor.
     */
    private static final String JIRA_ICON = "org/netbeans/atlassian/jira.png";//NOI18N
    private static final String CONFLUENCE_ICON = "org/netbeans/atlassian/confluence.png";//NOI18N
    private static final String BAMBOO_ICON = "org/netbeans/atlassian/bamboo.png";//NOI18N
    private static final String STASH_ICON = "org/netbeans/atlassian/stash.png";//NOI18N

    /**
     * Each constant ties a display name, a Maven plugin artifact id, an AMPS product name, product
     * WAR group and artifact ids, a path to bundled plugins, an optional icon and a default port.
     * Common has empty WAR coordinates and port 0.
     */
    public enum Product {

        Bamboo("Bamboo", "maven-bamboo-plugin","bamboo","com.atlassian.bamboo","atlassian-bamboo-web-app","WEB-INF/classes/atlassian-bundled-plugins.zip", BAMBOO_ICON,6990),
        Jira("Jira", "maven-jira-plugin", "jira", "com.atlassian.jira", "atlassian-jira-webapp","WEB-INF/atlassian-bundled-plugins", JIRA_ICON,2990), //NOI18N
        Confluence("Confluence", "maven-confluence-plugin", "confluence","com.atlassian.confluence","confluence-webapp","WEB-INF/classes/com/atlassian/confluence/setup/atlassian-bundled-plugins.zip", CONFLUENCE_ICON,1990), //NOI18N
        Crowd("Crowd", "maven-crowd-plugin", "crowd","com.atlassian.crowd","crowd-web-app","WEB-INF/classes/atlassian-bundled-plugins.zip", null,4990),
        Stash("Stash", "maven-stash-plugin", "stash","com.atlassian.stash","stash-webapp","WEB-INF/classes/stash-bundled-plugins.zip", STASH_ICON,7990),
        FishEyeCrucible("FishEye/Crucible", "maven-fecru-plugin", "fecru","com.atlassian.crucible","atlassian-crucible","plugins/bundled-plugins.zip", null,3990),
        RefApp("RefApp", "maven-refapp-plugin", "refapp","com.atlassian.refapp","atlassian-refapp","WEB-INF/classes/atlassian-bundled-plugins.zip", null,5990),
        Common("Common", "no-plugin-here", "none","","","", null,0);
        
        public final String displayName;
        /**
         * Matched against the extensions plugin's artifact id in getProduct, and used as the first
         * plugin to read in findVersion.
         */
        private final String pluginId;
        public final String mavenProductName;
        public final String productWarGroupId;
        public final String pathToBundledPlugins;
        public final String productWarArtifactId;
        public final int defaultPort;
        public final Icon icon;

        private Product(String dn, String plugin, String mavenProduct, String productWarGroupId, String productWarArtifactId, String pathToBundledPlugins, String iconPath, int defaultPort) {
            this.pluginId = plugin;
            this.displayName = dn;
            this.mavenProductName = mavenProduct;
            this.productWarGroupId = productWarGroupId;
            this.productWarArtifactId = productWarArtifactId;
            this.pathToBundledPlugins = pathToBundledPlugins;
            // Loaded when the enum is initialised. A null path gives a null icon, as for Crowd,
            // FishEyeCrucible, RefApp and Common.
            this.icon = (iconPath!=null) ?  ImageUtilities.loadImageIcon(iconPath, true):null;
            this.defaultPort = defaultPort;
        }

        /**
         * Reads productVersion from this product's plugin, with product.version as the expression
         * property, and falls back to the same setting on maven-amps-plugin. It returns null when
         * neither plugin supplies it.
         */
        public String findVersion(Project prj) {
            String version = PluginPropertyUtils.getPluginProperty(prj, "com.atlassian.maven.plugins", pluginId, "productVersion", null, "product.version"); //NOI18N
            if (version == null) {
                version = PluginPropertyUtils.getPluginProperty(prj, "com.atlassian.maven.plugins", "maven-amps-plugin", "productVersion", null, "product.version"); //NOI18N
            }
            return version;
        }
    }
}
