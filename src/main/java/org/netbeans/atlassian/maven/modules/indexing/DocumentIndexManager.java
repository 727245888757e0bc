/*
 * Builds a Lucene index, one per project, of the web-resources declared by the plugins bundled
 * inside the product web app found in the local Maven repository. getIndexForProject serves a
 * cached index while the project's Maven model object is unchanged, and otherwise rebuilds it from
 * scratch. indexBundledPlugins walks the war and passes each plugin jar to indexPlugin, which
 * reads that jar's descriptor. The static map is shared by all callers and is guarded by the
 * synchronized entry point.
 */
package org.netbeans.atlassian.maven.modules.indexing;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.maven.project.MavenProject;
import org.netbeans.api.project.Project;
import org.netbeans.atlassian.maven.api.model.AtlassianProject;
import org.netbeans.modules.maven.api.NbMavenProject;
import org.netbeans.modules.maven.embedder.EmbedderFactory;
import org.netbeans.modules.parsing.lucene.support.DocumentIndex;
import org.netbeans.modules.parsing.lucene.support.IndexDocument;
import org.netbeans.modules.parsing.lucene.support.IndexManager;
import org.openide.modules.Places;
import org.openide.xml.XMLUtil;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Keeps, per Atlassian project, an index of the web-resources of the plugins bundled with the
 * project's product: one document per web-resource, field "dep" = "plugin key:web-resource key".
 */
public final class DocumentIndexManager {

    private static final Logger LOG = Logger.getLogger(DocumentIndexManager.class.getName());
    /**
     * Name of the field that holds the "plugin key:web-resource key" value in each document.
     */
    private static final String DEP = "dep"; //NOI18N

    /**
     * The index with the Maven model it was built from; a reload brings a new model.
     */
    private static final Map<Project, Object[]> INDEXES = new WeakHashMap<>();

    private DocumentIndexManager() {
    }

    /**
     * Synchronized because the cache map is shared and a rebuild closes and deletes files that
     * another caller could be reading. It returns null for a null or non-Atlassian project, for
     * one without a product, or when indexing fails.
     */
    public static synchronized DocumentIndex getIndexForProject(Project p) {
        AtlassianProject ap = p != null ? p.getLookup().lookup(AtlassianProject.class) : null;
        if (ap == null || ap.getProduct() == null) {
            return null;
        }
        // Every call reads the current model so that a reload, which brings a new model object, is
        // noticed below.
        MavenProject model = p.getLookup().lookup(NbMavenProject.class).getMavenProject();
        Object[] entry = INDEXES.get(p);
        // Compared by reference: an equal but newly loaded model still forces a rebuild.
        if (entry != null && entry[0] == model) {
            return (DocumentIndex) entry[1];
        }
        File folder = Places.getCacheSubdirectory("atlassian-index/" + Integer.toHexString(p.getProjectDirectory().getPath().hashCode())); //NOI18N
        try {
            // The old index is closed before its files are deleted, since both live in the same
            // folder.
            if (entry != null) {
                ((DocumentIndex) entry[1]).close();
            }
            for (File f : folder.listFiles()) {
                f.delete();
            }
            DocumentIndex index = IndexManager.createDocumentIndex(folder);
            AtlassianProject.Product product = ap.getProduct();
            // Maven repository layout: group "a.b", artifact "x" and version "1.0" give
            // a/b/x/1.0/x-1.0.war under the local repository.
            File war = new File(EmbedderFactory.getProjectEmbedder().getLocalRepositoryFile(),
                    product.productWarGroupId.replace('.', '/') + "/" + product.productWarArtifactId + "/" + ap.getProductVersion()
                    + "/" + product.productWarArtifactId + "-" + ap.getProductVersion() + ".war");
            if (war.isFile()) {
                try (InputStream in = new FileInputStream(war)) {
                    indexBundledPlugins(new ZipInputStream(in), product.pathToBundledPlugins, index);
                }
            } else {
                // With no war the empty index is still stored and cached, so this is not retried
                // until the model changes.
                LOG.log(Level.INFO, "no product web app at {0}", war);
            }
            index.store(true);
            INDEXES.put(p, new Object[]{model, index});
            return index;
        } catch (IOException ex) {
            LOG.log(Level.INFO, "cannot index the bundled plugins", ex);
            return null;
        }
    }

    /**
     * Reads the war: the bundled plugins are either a zip of plugin jars or a folder of them.
     */
    private static void indexBundledPlugins(ZipInputStream war, String path, DocumentIndex index) throws IOException {
        // The wrapping ZipInputStreams are never closed, because closing one would also close the
        // war stream it reads from.
        for (ZipEntry e = war.getNextEntry(); e != null; e = war.getNextEntry()) {
            if (e.getName().equals(path)) {
                // The entry named exactly by path is itself a zip, read in place from the war
                // stream's current entry.
                ZipInputStream zip = new ZipInputStream(war);
                for (ZipEntry jar = zip.getNextEntry(); jar != null; jar = zip.getNextEntry()) {
                    if (jar.getName().endsWith(".jar")) {
                        indexPlugin(new ZipInputStream(zip), index);
                    }
                }
            } else if (e.getName().startsWith(path + "/") && e.getName().endsWith(".jar")) {
                indexPlugin(new ZipInputStream(war), index);
            }
        }
    }

    /**
     * Stops after the first descriptor entry. A jar without one adds nothing, and a descriptor
     * that cannot be parsed is logged and skipped so the other plugins are still indexed.
     */
    private static void indexPlugin(ZipInputStream jar, DocumentIndex index) throws IOException {
        for (ZipEntry e = jar.getNextEntry(); e != null; e = jar.getNextEntry()) {
            if (AtlassianProject.ATLASSIAN_PLUGIN_DEFINITION.equals(e.getName())) {
                try {
                    // Copies just the current entry into memory, so the parser works on its own
                    // stream and not on the shared jar stream.
                    InputStream content = new ByteArrayInputStream(jar.readAllBytes());
                    Element root = XMLUtil.parse(new InputSource(content), false, false, null, null).getDocumentElement();
                    for (Element wr : XMLUtil.findSubElements(root)) {
                        if ("web-resource".equals(wr.getTagName())) {
                            // Only direct children of the root count: plugin key "com.x.p" and
                            // resource key "res" give "com.x.p:res", which is both the document id
                            // and the field value.
                            String dep = root.getAttribute("key") + ":" + wr.getAttribute("key");
                            IndexDocument doc = IndexManager.createDocument(dep);
                            doc.addPair(DEP, dep, true, true);
                            index.addDocument(doc);
                        }
                    }
                } catch (SAXException ex) {
                    LOG.log(Level.INFO, "cannot parse a bundled plugin's descriptor", ex);
                }
                return;
            }
        }
    }
}
