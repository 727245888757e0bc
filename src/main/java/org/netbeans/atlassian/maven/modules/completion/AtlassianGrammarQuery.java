/*
 * Provides XML code completion for Atlassian plugin descriptors, working out what to offer from
 * the slash-joined path of element names around the cursor. queryElements and queryAttributes
 * build that path with pathToRoot. They return fixed lists for the descriptor root, plugin-info
 * and resource-related elements, and otherwise walk the definition tree of a PluginModuleType
 * registered under Atlassian/PluginModuleTypes. queryValues lists files from the project's
 * resources source groups for location attributes, and looks up web-resource dependency text in
 * the project's document index. Results are small DOM-like nodes (MyElement, MyAttribute, MyText)
 * that carry a name, an icon and an optional description.
 */
package org.netbeans.atlassian.maven.modules.completion;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;

import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectUtils;
import org.netbeans.api.project.SourceGroup;
import org.netbeans.api.project.Sources;
import org.netbeans.atlassian.maven.modules.indexing.DocumentIndexManager;
import org.netbeans.atlassian.maven.spi.model.DefinitionAttribute;
import org.netbeans.atlassian.maven.spi.model.DefinitionElement;
import org.netbeans.atlassian.maven.spi.model.PluginModuleType;
import org.netbeans.modules.parsing.lucene.support.DocumentIndex;
import org.netbeans.modules.parsing.lucene.support.IndexDocument;
import org.netbeans.modules.parsing.lucene.support.Queries;
import org.netbeans.modules.xml.api.model.GrammarEnvironment;
import org.netbeans.modules.xml.api.model.GrammarQuery;
import org.netbeans.modules.xml.api.model.GrammarResult;
import org.netbeans.modules.xml.api.model.HintContext;
import org.netbeans.modules.xml.spi.dom.AbstractNode;
import org.openide.filesystems.FileObject;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.ImageUtilities;
import org.openide.util.lookup.Lookups;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

class AtlassianGrammarQuery implements GrammarQuery {

    private static final String IMG_ELEMENT = "org/netbeans/atlassian/resources/element.png";
    private static final String IMG_VALUE = "org/netbeans/atlassian/resources/value.png";
    private static final String IMG_ATTR = "org/netbeans/atlassian/resources/attribute.png";
    /**
     * Environment of the document being completed; queryValues uses its file to find the owning
     * project.
     */
    private final GrammarEnvironment ctx;

    public AtlassianGrammarQuery(GrammarEnvironment ctx) {
        this.ctx = ctx;
    }

    @Override
    public Enumeration<GrammarResult> queryElements(HintContext virtualElementCtx) {
        // The path joins ancestor element names with slashes, for example
        // "atlassian-plugin/plugin-info". The context's own name is added only when the prefix is
        // empty and the context is an element.
        String path = pathToRoot(virtualElementCtx);
        if ("atlassian-plugin".equals(path)) {
            ArrayList<GrammarResult> toRet = new ArrayList<>();
            toRet.addAll(createElementList("plugin-info"));
            // Each registered module type contributes its base element name, with an HTML
            // description of its name, product and since-version.
            for (PluginModuleType pmt : Lookups.forPath("Atlassian/PluginModuleTypes").lookupAll(PluginModuleType.class)) {
                MyElement el = new MyElement(pmt.getBaseXmlElementName());
                el.setDescription("<html>Name:" + pmt.getName() + "<br/>Product:" + pmt.getProduct().toString() + "<br/>From Version:" + pmt.getSinceVersion() + "</html>");
                toRet.add(el);
            }
            // Sorting by display name interleaves plugin-info alphabetically with the module
            // element names.
            Collections.sort(toRet, new Comparator<GrammarResult>() {
                @Override
                public int compare(GrammarResult o1, GrammarResult o2) {
                    return o1.getDisplayName().compareTo(o2.getDisplayName());
                }
            });
            return Collections.enumeration(toRet);
        } else if ("atlassian-plugin/plugin-info".equals(path)) {
            return Collections.enumeration(createElementList(
                    "description",
                    "version",
                    "java-version",
                    "vendor",
                    "param",
                    "bundle-instructions"));
        } else if (path.startsWith("atlassian-plugin/")) {
            // Strips the root segment, so "atlassian-plugin/web-item/link" becomes "web-item/link"
            // and firstInPath is "web-item", the module's base element.
            path = path.substring("atlassian-plugin/".length());
            String firstInPath = path.contains("/") ? path.substring(0, path.indexOf("/")) : path;
            for (PluginModuleType pmt : Lookups.forPath("Atlassian/PluginModuleTypes").lookupAll(PluginModuleType.class)) {
                if (firstInPath.equals(pmt.getBaseXmlElementName())) {

                    // Descends one definition level per remaining segment. For "web-item/link",
                    // index is 8, path becomes "link", def becomes the "link" child, and index
                    // turns -1, which ends the loop. A segment with no matching child makes def
                    // null, and the search moves on to the next module type.
                    int index = path.indexOf("/");
                    DefinitionElement def = pmt.getCompleteDefinition();
                    while (def != null && index > -1) {
                        path = path.substring(index + 1);
                        firstInPath = path.contains("/") ? path.substring(0, path.indexOf("/")) : path;
                        def = def.getChildByName(firstInPath);
                        index = path.indexOf("/");
                    }
                    // def now describes the innermost element; its child names are offered without
                    // sorting or descriptions.
                    if (def != null) {
                        // found element
                        List<GrammarResult> toRet = new ArrayList<>();
                        for (DefinitionElement el : def.getChildren()) {
                            toRet.add(new MyElement(el.getName()));
                        }
                        return Collections.enumeration(toRet);
                    }
                }
            }
        }
        // Paths outside atlassian-plugin, and module paths that match no definition, give no
        // suggestions.
        return Collections.emptyEnumeration();
    }

    @Override
    public Enumeration<GrammarResult> queryEntities(String prefix) {
        return Collections.emptyEnumeration();
    }

    @Override
    public Enumeration<GrammarResult> queryNotations(String prefix) {
        return Collections.emptyEnumeration();
    }

    @Override
    public boolean isAllowed(Enumeration<GrammarResult> en) {
        // Every element and attribute is accepted; this query places no restrictions.
        return true;
    }

    @Override
    public Enumeration<GrammarResult> queryAttributes(HintContext ownerElementCtx) {
        String pathRoot = pathToRoot(ownerElementCtx);

        // The name checks run before any path check. An element named resource or atlassian-plugin
        // gets these fixed lists wherever it sits, and never reaches the module definition walk
        // below.
        if ("resource".equals(ownerElementCtx.getNodeName())) {
            return Collections.enumeration(createAttributeList("name", "type", "location"));
        } else if ("atlassian-plugin".equals(ownerElementCtx.getNodeName())) {
            return Collections.enumeration(createAttributeList("key", "name", "state", "plugins-version", "i18n-name-key", "class", "system"));
        } else if ("atlassian-plugin/plugin-info/param".equals(pathRoot)) {
            return Collections.enumeration(createAttributeList("name"));
        } else if (pathRoot.endsWith("resource/param")) {
            return Collections.enumeration(createAttributeList("name", "value"));
        } else if (pathRoot.endsWith("resource/property")) {
            return Collections.enumeration(createAttributeList("key", "value"));
        } else if ("atlassian-plugin/plugin-info/vendor".equals(pathRoot)) {
            return Collections.enumeration(createAttributeList("name", "url"));
        } else if (pathRoot.startsWith("atlassian-plugin/")) {
            // Same definition walk as in queryElements, but here the innermost definition's
            // attributes are offered instead of its children.
            pathRoot = pathRoot.substring("atlassian-plugin/".length());
            String firstInPath = pathRoot.contains("/") ? pathRoot.substring(0, pathRoot.indexOf("/")) : pathRoot;
            for (PluginModuleType pmt : Lookups.forPath("Atlassian/PluginModuleTypes").lookupAll(PluginModuleType.class)) {
                if (firstInPath.equals(pmt.getBaseXmlElementName())) {

                    int index = pathRoot.indexOf("/");
                    DefinitionElement def = pmt.getCompleteDefinition();
                    while (def != null && index > -1) {
                        pathRoot = pathRoot.substring(index + 1);
                        firstInPath = pathRoot.contains("/") ? pathRoot.substring(0, pathRoot.indexOf("/")) : pathRoot;
                        def = def.getChildByName(firstInPath);
                        index = pathRoot.indexOf("/");
                    }
                    if (def != null) {
                        // found element
                        List<GrammarResult> toRet = new ArrayList<>();
                        for (DefinitionAttribute attr : def.getAttributes()) {
                            toRet.add(new MyAttribute(attr.getName()));
                        }
                        return Collections.enumeration(toRet);
                    }

                }
            }
        }
        return Collections.emptyEnumeration();
    }

    @Override
    public GrammarResult queryDefault(HintContext parentNodeCtx) {
        // No default value is proposed for any node.
        return null;
    }

    @Override
    public Enumeration<GrammarResult> queryValues(HintContext virtualTextCtx) {
        // The resources source groups of the project that owns the edited file are gathered first.
        // If there is no owning project or no Sources, sgs stays null and a location attribute
        // gets an empty list. Other attribute names fall through and end with no values.
        if (virtualTextCtx.getNodeType() == org.w3c.dom.Node.ATTRIBUTE_NODE) {

                FileObject fo = ctx.getFileObject();
                Project p = FileOwnerQuery.getOwner(fo);
                SourceGroup[] sgs = null;
                if (p != null) {
                    Sources s = ProjectUtils.getSources(p);
                    if (s != null) {
                        sgs = s.getSourceGroups("resources");
                    }
                }
                if ("location".equals(virtualTextCtx.getNodeName())) {

                    String prefix = virtualTextCtx.getCurrentPrefix();

                    // The prefix is split at its last slash. "css/ma" gives path "css" and
                    // lastPrefix "ma"; "css/" gives path "css" and lastPrefix "". With no slash,
                    // or a slash only at position 0, path stays null and the whole prefix is
                    // matched against names in each root.
                    int lastSlash = prefix.lastIndexOf("/");

                    String path = null;
                    String lastPrefix = prefix;

                    List<String> results = new ArrayList<>();

                    if (lastSlash > 0) {
                        path = prefix.substring(0, lastSlash);
                        lastPrefix = prefix.endsWith("/") ? "" : prefix.substring(lastSlash + 1);
                    }
                    if (sgs != null) {
                        for (SourceGroup sg : sgs) {
                            FileObject root = sg.getRootFolder();
                            if (path != null) {
                                // The typed folder is resolved inside each source-group root;
                                // where it does not exist the result is null and that group is
                                // skipped.
                                root = root.getFileObject(path);
                            }

                            if (root != null) {
                                for (FileObject fo2 : root.getChildren()) {

                                    if (lastPrefix.length() == 0 || fo2.getNameExt().startsWith(lastPrefix)) {
                                        // Each item is the full relative path, and folders get a
                                        // trailing slash. Picking "css/images/" therefore yields a
                                        // prefix ending in "/", which next lists that folder's
                                        // contents.
                                        String item = (path != null ? path + "/" : "") + fo2.getNameExt() + (fo2.isFolder() ? "/" : "");
                                        results.add(item);
                                    }
                                }
                            }
                        }
                    }
                    // A name found in several source groups is listed once per group. Attribute
                    // values keep the full path as their node value.
                    return Collections.enumeration(createAttributeValueList(prefix, results.toArray(new String[0])));
            }
        }
        // Text inside a web-resource dependency element is completed from the project's document
        // index.
        if (virtualTextCtx.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
            String pathRoot = pathToRoot(virtualTextCtx);
            if (pathRoot.endsWith("web-resource/dependency")) {
                FileObject fo = ctx.getFileObject();
                Project p = FileOwnerQuery.getOwner(fo);
                List<String> vals = new ArrayList<>();
                DocumentIndex index = DocumentIndexManager.getIndexForProject(p);
                // When no index is returned for the project, the empty list is offered.
                if (index != null) {
                    try {
                        // Prefix query on the "dep" field; of each matching document, the "dep"
                        // values that start with the prefix are offered.
                        Collection<? extends IndexDocument> docs = index.query("dep", virtualTextCtx.getCurrentPrefix(), Queries.QueryKind.PREFIX, "dep");
                        for (IndexDocument doc : docs) {
                            for (String dep : doc.getValues("dep")) {
                                // Re-filtered because a matching document can hold several dep
                                // values, and only those starting with the typed prefix are
                                // offered.
                                if (dep.startsWith(virtualTextCtx.getCurrentPrefix())) {
                                    vals.add(dep);
                                }
                            }
                        }
                    } catch (IOException | InterruptedException ex) {
                        // The failure is reported, and whatever values were collected before it
                        // are still returned.
                        Exceptions.printStackTrace(ex);
                    }
                }
                // For text values, the typed prefix is stripped from each node value (see
                // MyText.getNodeValue).
                return Collections.enumeration(createTextValueList(virtualTextCtx.getCurrentPrefix(), vals.toArray(new String[0])));
            }
        }
        return Collections.emptyEnumeration();
    }

    @Override
    public Component getCustomizer(HintContext nodeCtx) {
        return null;
    }

    @Override
    public boolean hasCustomizer(HintContext nodeCtx) {
        return false;
    }

    /**
     * Returns list of modifiable properties of given node.
     * This can be used in Properties window and elsewhere.
     */
    @Override
    public Node.Property<?>[] getProperties(HintContext nodeCtx) {
        // No properties are editable, so an empty array is returned rather than null.
        return new Node.Property<?>[0];
    }

    /**
     * Walks up the parents, prepending each name until a parent or its name is null. A slash is
     * inserted only once the builder is non-empty, so the result has no leading or trailing slash.
     * For example, an empty-prefix element "link" under "web-item" gives
     * "atlassian-plugin/web-item/link".
     */
    private String pathToRoot(HintContext ctx) {
        StringBuilder sb = new StringBuilder();
        if (ctx.getCurrentPrefix().length() == 0 && ctx.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
            sb.append(ctx.getNodeName());
        }

        org.w3c.dom.Node parent = ctx.getParentNode();
        while (parent != null && parent.getNodeName() != null) {
            if (sb.length() > 0) {
                sb.insert(0, "/");
            }
            sb.insert(0, parent.getNodeName());
            parent = parent.getParentNode();
        }
        return sb.toString();
    }

    /**
     * Base for every completion item. Display name, text and toString all return the node name,
     * and equality and hash are derived from that name.
     */
    protected static abstract class AbstractResultNode extends AbstractNode implements GrammarResult {

        private String desc;
        private Icon icon;

        @Override
        public Icon getIcon(int kind) {
            return icon;
        }

        public void setIcon(Icon icon) {
            this.icon = icon;
        }

        @Override
        public String getDescription() {
            return desc;
        }

        public void setDescription(String desc) {
            this.desc = desc;
        }

        public String getText() {
            return getNodeName();
        }

        @Override
        public String getDisplayName() {
            return getNodeName();
        }

        @Override
        public boolean isEmptyElement() {
            return false;
        }

        @Override
        public String toString() {
            return getDisplayName();
        }

        @Override
        public int hashCode() {
            int hash = 5;
            // hash is 41 * 5 plus the name's hash, so 205 for a null name.
            hash = 41 * hash + Objects.hashCode(this.toString());
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            // The exact class must match, so a MyElement and a MyAttribute with the same name are
            // never equal.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final AbstractResultNode other = (AbstractResultNode) obj;
            if (!Objects.equals(this.toString(), other.toString())) {
                return false;
            }
            return true;
        }
    }

    /**
     * Builds one element item per name, keeping the given order; no description is set.
     */
    public static List<GrammarResult> createElementList(String... els) {
        List<GrammarResult> toRet = new ArrayList<>();
        for (String el : els) {
            toRet.add(new MyElement(el));
        }
        return toRet;
    }

    public static class MyElement extends AbstractResultNode implements Element {

        private final String name;

        public MyElement(String name) {
            this.name = name;
            // The icon is loaded from the classpath resource each time an item is created.
            setIcon(ImageUtilities.loadImageIcon(IMG_ELEMENT, false));
        }

        @Override
        public short getNodeType() {
            return org.w3c.dom.Node.ELEMENT_NODE;
        }

        @Override
        public String getNodeName() {
            return name;
        }

        @Override
        public String getTagName() {
            return name;
        }
    }

    /**
     * Builds one attribute item per name, keeping the given order.
     */
    public static List<GrammarResult> createAttributeList(String... attrs) {
        List<GrammarResult> toRet = new ArrayList<>();
        for (String att : attrs) {
            toRet.add(new MyAttribute(att));
        }
        return toRet;
    }

    public static class MyAttribute extends AbstractResultNode implements Attr {

        private final String name;

        public MyAttribute(String name) {
            this.name = name;
            setIcon(ImageUtilities.loadImageIcon(IMG_ATTR, false));
        }

        @Override
        public short getNodeType() {
            return org.w3c.dom.Node.ATTRIBUTE_NODE;
        }

        @Override
        public String getNodeName() {
            return name;
        }

        public String getTagName() {
            return name;
        }
    }

    /**
     * Items are created with attribute set to true, so their node value is the whole suggestion,
     * such as "css/main.css".
     */
    public static List<GrammarResult> createAttributeValueList(String prefix, String... attrs) {
        List<GrammarResult> toRet = new ArrayList<>();
        for (String att : attrs) {
            toRet.add(new MyText(prefix, att, true));
        }
        return toRet;
    }

    /**
     * Items are created with attribute set to false, so their node value drops the typed prefix.
     */
    public static List<GrammarResult> createTextValueList(String prefix, String... attrs) {
        List<GrammarResult> toRet = new ArrayList<>();
        for (String att : attrs) {
            toRet.add(new MyText(prefix, att, false));
        }
        return toRet;
    }

    public static class MyText extends AbstractResultNode implements Text {

        private final String name;
        private final String prefix;
        private final boolean attribute;

        /**
         * The prefix is kept only so that getNodeValue can strip it from text suggestions.
         */
        public MyText(String prefix, String name, boolean attribute) {
            this.name = name;
            this.prefix = prefix;
            this.attribute = attribute;
            setIcon(ImageUtilities.loadImageIcon(IMG_VALUE, false));
        }

        @Override
        public short getNodeType() {
            return org.w3c.dom.Node.TEXT_NODE;
        }

        @Override
        public String getNodeName() {
            return name;
        }

        public String getTagName() {
            return name;
        }

        @Override
        public String getNodeValue() {
            // Attribute values return the full name. Text values return the part after the prefix:
            // with prefix "com.atl" and name "com.atlassian.auiplugin:ajs" the result is
            // "assian.auiplugin:ajs". This needs the name to be at least as long as the prefix;
            // queryValues passes only dep values that start with it.
            if (attribute) {
                return name;
            }

            return name.substring(prefix.length());
        }
    }
}
