/*
 * One node of a module type's definition tree: a name, the attribute names allowed on it and its
 * child elements, built once in the constructor and queried through the definition interface.
 */
package org.netbeans.atlassian.maven.modules.types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.netbeans.atlassian.maven.spi.model.DefinitionAttribute;
import org.netbeans.atlassian.maven.spi.model.DefinitionElement;

/**
 * One element of a module type's definition tree: its attributes and child elements.
 */
final class ModuleDefinition implements DefinitionElement {

    private final String name;
    private final List<DefinitionAttribute> attributes = new ArrayList<>();
    private final List<DefinitionElement> children;

    ModuleDefinition(String name, String[] attributes, DefinitionElement... children) {
        this.name = name;
        // Each name becomes its own anonymous attribute that only reports that name.
        for (final String attribute : attributes) {
            this.attributes.add(new DefinitionAttribute() {
                @Override
                public String getName() {
                    return attribute;
                }
            });
        }
        // A fixed-size view of the varargs array: children cannot be added or removed later.
        this.children = Arrays.asList(children);
    }

    ModuleDefinition(String name) {
        // A leaf with no attributes and no children.
        this(name, new String[0]);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<DefinitionElement> getChildren() {
        return children;
    }

    @Override
    public DefinitionElement getChildByName(String elementName) {
        // Linear search; with duplicate names the first wins, and null means no child has that
        // name.
        for (DefinitionElement child : children) {
            if (child.getName().equals(elementName)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public List<DefinitionAttribute> getAttributes() {
        return attributes;
    }
}
