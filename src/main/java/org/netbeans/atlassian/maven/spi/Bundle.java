/*
 * Static accessors that return localized labels from this package's resource bundle, one accessor
 * per key used by the node factories.
 */
package org.netbeans.atlassian.maven.spi;

import org.openide.util.NbBundle;

class Bundle {

    static String LBL_atlassian_name() {
        return NbBundle.getMessage(Bundle.class, "LBL_atlassian_name");
    }

    static String LBL_plugin_definition() {
        return NbBundle.getMessage(Bundle.class, "LBL_plugin_definition");
    }

    static String LBL_plugin_modules() {
        return NbBundle.getMessage(Bundle.class, "LBL_plugin_modules");
    }

    private Bundle() {
    }

}
