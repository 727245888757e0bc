package org.netbeans.atlassian.maven.modules.model;

import javax.xml.namespace.QName;

/**
 * Names of descriptor elements and attributes; the descriptor declares no namespace.
 */
public final class APQName {

    private APQName() {
    }

    public static QName createQName(String localName) {
        return new QName(localName);
    }
}
