/*
 * Declares, through the Yenta base class, the NetBeans modules whose friend-only APIs this module
 * needs, by returning their code names from friends().
 */
package org.netbeans.atlassian.maven.modules.yenta;

import java.util.HashSet;
import java.util.Set;

import org.netbeans.contrib.yenta.Yenta;

public class APModuleInstall extends Yenta {
    @Override
    protected Set<String> friends() {
        // A new set is built on each call; the order of the names does not matter.
        Set<String> toRet = new HashSet<String>();
        toRet.add("org.netbeans.modules.maven");
        toRet.add("org.netbeans.modules.maven.model");
        toRet.add("org.netbeans.modules.maven.embedder");
        toRet.add("org.netbeans.modules.java.api.common");
        toRet.add("org.netbeans.modules.web.browser.api");
        toRet.add("org.netbeans.modules.web.common");
        toRet.add("org.netbeans.modules.parsing.lucene");
        return toRet;
    }
}
