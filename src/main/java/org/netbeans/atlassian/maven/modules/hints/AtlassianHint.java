/*
 * Offers an editor hint on a Java class when its implements clause names an interface tied to a
 * plugin module type that the project's plugin descriptor does not yet list for this class.
 * computeRegistrationHint collects every module type registered under
 * "Atlassian/PluginModuleTypes". It drops the types already registered with this class as their
 * implementation, then matches the remaining types against the implemented interfaces, and each
 * match becomes one fix. Applying a fix calls generateSnippet to add the module entry to the
 * descriptor through its model, then opens the descriptor in the editor.
 */
package org.netbeans.atlassian.maven.modules.hints;

import com.sun.source.tree.ClassTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.TreePath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.netbeans.api.java.source.CompilationInfo;
import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.atlassian.maven.api.model.AtlassianPluginInfo;
import org.netbeans.atlassian.maven.api.model.AtlassianProject;
import org.netbeans.atlassian.maven.api.model.PluginModuleValue;
import org.netbeans.atlassian.maven.modules.model.APModel;
import org.netbeans.atlassian.maven.spi.model.PluginModuleType;
import org.netbeans.modules.maven.model.ModelOperation;
import org.netbeans.modules.maven.model.Utilities;
import org.netbeans.modules.xml.xam.ModelSource;
import org.netbeans.spi.editor.hints.ErrorDescription;
import org.netbeans.spi.editor.hints.Fix;
import org.netbeans.spi.java.hints.ErrorDescriptionFactory;
import org.netbeans.spi.java.hints.Hint;
import org.netbeans.spi.java.hints.TriggerTreeKind;
import org.netbeans.spi.java.hints.HintContext;
import org.netbeans.spi.java.hints.JavaFix;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.util.Exceptions;
import org.openide.util.lookup.Lookups;

@Hint(displayName = "#DN_AtlassianHint", description = "#DESC_AtlassianHint", category = "general")
public class AtlassianHint {

    /**
     * Runs for each class tree. It returns null, so no hint is shown, when the file has no owning
     * project, the project has no Atlassian descriptor or plugin info, or no implemented interface
     * matches an unregistered module type.
     */
    @TriggerTreeKind(Tree.Kind.CLASS)
    public static ErrorDescription computeRegistrationHint(HintContext ctx) {
        // An empty implements clause leaves the fix list empty, so no hint is produced.
        List<? extends Tree> implmnts = ((ClassTree) ctx.getPath().getLeaf()).getImplementsClause();
        FileObject fo = ctx.getInfo().getFileObject();
        Project p = FileOwnerQuery.getOwner(fo);
        if (p == null) {
            return null;
        }
        AtlassianProject ap = p.getLookup().lookup(AtlassianProject.class);
        if (ap != null && ap.getPluginDefinitionFileObject() != null) {
            final FileObject xmlFo = ap.getPluginDefinitionFileObject();
            AtlassianPluginInfo info = ap.getAtlassianPluginInfo();
            if (info == null) {
                return null;
            }
            // The types are copied into a mutable set so that the types already registered can be
            // removed below.
            Set<PluginModuleType> res = new HashSet<PluginModuleType>(Lookups.forPath("Atlassian/PluginModuleTypes").lookupAll(PluginModuleType.class));
            // Built from the package name and the simple name, e.g. package com.example with class
            // MyAction gives "com.example.MyAction", and the simple name alone in the default
            // package. It must match getImplementationClass() exactly to count as registered.
            Tree pkg = ctx.getInfo().getCompilationUnit().getPackageName();
            final String implementor = (pkg != null ? pkg.toString() + "." : "") + ((ClassTree) ctx.getPath().getLeaf()).getSimpleName().toString();
            for (PluginModuleValue mod : info.getModules()) {
                if (implementor.equals(mod.getImplementationClass())) {
                    // A type is dropped only when this exact class is registered under it; other
                    // classes registered under the same type do not remove it from the offer.
                    res.remove(mod.getType());
                }
            }
            List<Fix> fixes = new ArrayList<Fix>();
            for (Tree t : implmnts) {
                if (Tree.Kind.MEMBER_SELECT.equals(t.getKind())) {
                    MemberSelectTree mst = (MemberSelectTree) t;
                    // A qualified interface is compared by its exact source text, e.g.
                    // "com.example.Api" must equal the type's interface FQN.
                    final String s = mst.getExpression().toString() + "." + mst.getIdentifier().toString();
                    for (final PluginModuleType pmt : res) {
                        if (pmt.getJavaInterfaceFQN()!= null && pmt.getJavaInterfaceFQN().equals(s)) {
                            // Several module types may match one interface, and each one adds its
                            // own fix.
                            fixes.add(new FixImpl(ctx.getInfo(), ctx.getPath(), pmt, xmlFo, implementor).toEditorFix());
                        }
                    }
                }
                if (Tree.Kind.IDENTIFIER.equals(t.getKind())) {
                    IdentifierTree it = (IdentifierTree) t;
                    for (final PluginModuleType pmt : res) {
                        // A simple-name interface matches by suffix only, so "Api" matches both
                        // "a.Api" and "b.Api" but not "x.MyApi", because the leading dot is
                        // required; types whose FQN is null are skipped.
                        if (pmt.getJavaInterfaceFQN()!= null && pmt.getJavaInterfaceFQN().endsWith("." + it.getName().toString())) {
                            fixes.add(new FixImpl(ctx.getInfo(), ctx.getPath(), pmt, xmlFo, implementor).toEditorFix());
                        }
                    }
                }
            }

            if (fixes.size() > 0) {
                // One hint on the class name carries all the collected fixes.
                return ErrorDescriptionFactory.forName(ctx, ctx.getPath(), Bundle.ERR_AtlassianHint(), fixes.toArray(new Fix[0]));
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * A fix that registers the class under one module type in the given descriptor file; its label
     * is the bundle prefix followed by the module type's name.
     */
    private static final class FixImpl extends JavaFix {

        private final PluginModuleType pmt;
        private final FileObject pluginXml;
        private final String implementor;

        public FixImpl(CompilationInfo info, TreePath tp, PluginModuleType pmt, FileObject pluginXml, String implementor) {
            super(info, tp);
            this.pmt = pmt;
            this.pluginXml = pluginXml;
            this.implementor = implementor;
        }

        @Override
        protected String getText() {
            return Bundle.FIX_AtlassianHint() + pmt.getName();
        }

        @Override
        protected void performRewrite(TransformationContext ctx) {
            // The entry is written first and the descriptor is opened afterwards to show it. If
            // the data object cannot be found, the exception is only logged and the written entry
            // stays in place.
            generateSnippet(pluginXml, pmt, implementor);
            try {
                DataObject.find(pluginXml).getLookup().lookup(OpenCookie.class).open();
            } catch (DataObjectNotFoundException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
    }

    /**
     * Does nothing when the descriptor's model source is not editable. For implementor
     * "com.example.MyAction", name and key become "MyAction", clazz is the full name and
     * description is empty; a name without a dot is used whole, since lastIndexOf gives -1 and -1
     * + 1 = 0.
     */
    public static void generateSnippet(FileObject pluginXml, final PluginModuleType pmt, final String implementor) {
        ModelSource ms = Utilities.createModelSource(pluginXml);
        if (ms.isEditable()) {
            final Map<String, String> vals = new HashMap<String, String>();
            String sn = implementor.substring(implementor.lastIndexOf(".") + 1);
            vals.put("name", sn);
            vals.put("clazz", implementor);
            vals.put("key", sn);
            vals.put("description", "");

            APModel.performModelOperations(ms, new ModelOperation<APModel>() {
                @Override
                public void performOperation(APModel model) {
                    // The module type decides which of these values it uses and what XML it adds.
                    pmt.generatePluginXmlSnippet(model, vals);
                }
            });
        }
    }

}
