/*
 * Returns the localized texts for the hint's display name, description, error message and fix
 * label, each looked up by key in this package's NbBundle resources.
 */
package org.netbeans.atlassian.maven.modules.hints;

import org.openide.util.NbBundle;

class Bundle {
    static String DESC_AtlassianHint() {
        return NbBundle.getMessage(Bundle.class, "DESC_AtlassianHint");
    }
    static String DN_AtlassianHint() {
        return NbBundle.getMessage(Bundle.class, "DN_AtlassianHint");
    }
    static String ERR_AtlassianHint() {
        return NbBundle.getMessage(Bundle.class, "ERR_AtlassianHint");
    }
    static String FIX_AtlassianHint() {
        return NbBundle.getMessage(Bundle.class, "FIX_AtlassianHint");
    }
    private Bundle() {}
}
