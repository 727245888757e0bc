/*
 * Describes an element definition as a named tree node that holds child elements and named
 * attributes.
 */
package org.netbeans.atlassian.maven.spi.model;

import java.util.List;

public interface DefinitionElement {

    String getName();
    List<DefinitionElement> getChildren();
    DefinitionElement getChildByName(String elementName);
    List<DefinitionAttribute> getAttributes();
    
}
