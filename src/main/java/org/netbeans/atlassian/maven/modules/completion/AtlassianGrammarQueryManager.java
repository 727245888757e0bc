/*
 * Turns on a grammar for the XML editor only in files named like the Atlassian plugin descriptor,
 * and hands back a grammar query built from the editor's context. The editor first calls enabled
 * to learn whether this manager applies, and only then asks getGrammar.
 */
package org.netbeans.atlassian.maven.modules.completion;

import java.beans.FeatureDescriptor;
import java.util.Enumeration;

import org.netbeans.atlassian.maven.api.model.AtlassianProject;
import org.netbeans.modules.xml.api.model.GrammarEnvironment;
import org.netbeans.modules.xml.api.model.GrammarQuery;
import org.netbeans.modules.xml.api.model.GrammarQueryManager;
import org.openide.filesystems.FileObject;
import org.openide.util.Enumerations;
import org.openide.util.lookup.ServiceProvider;
import org.w3c.dom.Node;

/**
 * Hands the XML editor an AtlassianGrammarQuery for atlassian-plugin.xml.
 */
@ServiceProvider(service = GrammarQueryManager.class, path = "Plugins/XML/GrammarQueryManagers", position = 100)
public class AtlassianGrammarQueryManager extends GrammarQueryManager {

    @Override
    public Enumeration enabled(GrammarEnvironment ctx) {
        FileObject fo = ctx.getFileObject();
        // Other files, or a descriptor with no element child, fall through to null, which tells
        // the editor this manager does not apply.
        if (fo != null && AtlassianProject.ATLASSIAN_PLUGIN_DEFINITION.equals(fo.getNameExt())) {
            Enumeration en = ctx.getDocumentChildren();
            while (en.hasMoreElements()) {
                Node node = (Node) en.nextElement();
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    // Only the first element child, the document root, is returned; comments and
                    // processing instructions before it are skipped.
                    return Enumerations.singleton(node);
                }
            }
        }
        return null;
    }

    @Override
    public GrammarQuery getGrammar(GrammarEnvironment ctx) {
        return new AtlassianGrammarQuery(ctx);
    }

    @Override
    public FeatureDescriptor getDescriptor() {
        // An empty descriptor carries no display name or other settings.
        return new FeatureDescriptor();
    }
}
