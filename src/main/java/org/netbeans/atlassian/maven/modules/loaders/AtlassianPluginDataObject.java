/*
 * Represents the Atlassian plugin descriptor as a data object: it opens in the editor under its
 * own MIME type and offers, through its lookup, a provider that parses the saved file into plugin
 * info. parsePluginInfo reads the parsed document, takes description, vendor and params from
 * plugin-info, and hands every other root child whose name matches a registered module type to
 * that type's parser. The provider parses the file again on each call and keeps no state.
 */
package org.netbeans.atlassian.maven.modules.loaders;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.netbeans.atlassian.maven.api.model.AtlassianPluginInfo;
import org.netbeans.atlassian.maven.api.model.PluginModuleValue;
import org.netbeans.atlassian.maven.spi.model.PluginModuleType;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.MIMEResolver;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;
import org.openide.util.lookup.Lookups;
import org.openide.xml.XMLUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The atlassian-plugin.xml descriptor: opens in the XML editor and offers its parsed plugin info.
 */
@MIMEResolver.Registration(displayName = "Atlassian plugin descriptor", resource = "AtlassianPluginResolver.xml", position = 50)
@DataObject.Registration(mimeType = AtlassianPluginDataObject.MIME_TYPE, iconBase = "org/netbeans/atlassian/resources/plugin.png", displayName = "Atlassian plugin descriptor")
public class AtlassianPluginDataObject extends MultiDataObject {

    /**
     * Must match the MIME type the resolver assigns, or files would not reach this data object or
     * its editor.
     */
    public static final String MIME_TYPE = "text/x-atlassian-plugin+xml"; //NOI18N

    public AtlassianPluginDataObject(FileObject pf, MultiFileLoader loader) throws DataObjectExistsException, IOException {
        super(pf, loader);
        // False opens a plain editor, not a multiview one.
        registerEditor(MIME_TYPE, false);
        getCookieSet().assign(AtlassianPluginInfo.Provider.class, new AtlassianPluginInfo.Provider() {
            @Override
            public AtlassianPluginInfo getPluginInfo() {
                try {
                    // Parses the saved file on every call, so edits that are not saved yet are not
                    // seen. Parse or read errors give null.
                    return parsePluginInfo(getDocument());
                } catch (SAXException | IOException ex) {
                    Logger.getLogger(AtlassianPluginDataObject.class.getName()).log(Level.INFO, "cannot parse " + getPrimaryFile(), ex);
                    return null;
                }
            }
        });
    }

    @Override
    protected int associateLookup() {
        // Lookup level 1 makes the object's lookup reflect its cookie set, so the provider
        // assigned in the constructor can be found there.
        return 1;
    }

    /**
     * The saved content of the descriptor.
     */
    public Document getDocument() throws SAXException, IOException {
        try (InputStream in = getPrimaryFile().getInputStream()) {
            // Parsed without validation and without namespace awareness, and with no entity
            // resolver or error handler.
            return XMLUtil.parse(new InputSource(in), false, false, null, null);
        }
    }

    static AtlassianPluginInfo parsePluginInfo(Document doc) {
        Element root = doc.getDocumentElement();
        String description = null;
        String vendorName = null;
        String vendorUrl = null;
        Map<String, String> params = new LinkedHashMap<>();
        Set<PluginModuleValue> modules = new LinkedHashSet<>();
        Map<String, PluginModuleType> types = new LinkedHashMap<>();
        // Types are keyed by element name; if two share a name, the later one in lookup order
        // replaces the earlier.
        for (PluginModuleType t : Lookups.forPath("Atlassian/PluginModuleTypes").lookupAll(PluginModuleType.class)) {
            types.put(t.getBaseXmlElementName(), t);
        }
        // Only direct children of the root are read; elements that are neither plugin-info nor a
        // known module type are ignored.
        for (Element el : XMLUtil.findSubElements(root)) {
            if ("plugin-info".equals(el.getTagName())) {
                for (Element info : XMLUtil.findSubElements(el)) {
                    switch (info.getTagName()) {
                        case "description":
                            description = info.getTextContent();
                            break;
                        case "vendor":
                            vendorName = attribute(info, "name");
                            vendorUrl = attribute(info, "url");
                            break;
                        case "param":
                            // A param with no name attribute is stored under an empty string, and
                            // a repeated name keeps the last value.
                            params.put(info.getAttribute("name"), info.getTextContent());
                            break;
                        default:
                    }
                }
            } else if (types.containsKey(el.getTagName())) {
                // The set keeps document order and drops values equal to one already added.
                modules.add(types.get(el.getTagName()).parseXmlValue(el));
            }
        }
        // Root key and name are null when those attributes are absent.
        return new AtlassianPluginInfo(description, vendorName, vendorUrl, attribute(root, "key"), attribute(root, "name"), params, modules);
    }

    /**
     * Tells a missing attribute (null) apart from an empty one; Element.getAttribute would give an
     * empty string for both.
     */
    private static String attribute(Element el, String name) {
        Node attr = el.getAttributeNode(name);
        return attr != null ? attr.getNodeValue() : null;
    }
}
