/*
 * Describes one named attribute of an element definition.
 */
package org.netbeans.atlassian.maven.spi.model;

public interface DefinitionAttribute {

    String getName();
    
}
