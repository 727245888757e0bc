/*
 * Wraps any non-root element of the descriptor and gives string access to its attributes, text and
 * children. findAttributeEndPosition scans the editor's text from the attribute's start to find
 * where its quoted value ends.
 */
package org.netbeans.atlassian.maven.modules.model;

import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.netbeans.modules.xml.xam.dom.Attribute;
import org.w3c.dom.Element;

/**
 * Any element below the descriptor's root, at any depth.
 */
public class APExtensibilityElement extends APComponent {

    public APExtensibilityElement(APModel model, Element e) {
        super(model, e);
    }

    /**
     * A new element, not yet in the document; add it with addExtElement.
     */
    public APExtensibilityElement(APModel model, String name) {
        // The element is made by the model's DOM document, so it can later be appended to that
        // document's tree.
        this(model, model.getDocument().createElement(name));
    }

    public String getAttribute(String attribute) {
        // A throwaway attribute descriptor is made per call, since attributes here are known only
        // by name.
        return getAttribute(new StringAttribute(attribute));
    }

    public void setAttribute(String attribute, String value) {
        setAttribute(attribute, new StringAttribute(attribute), value);
    }

    public List<APExtensibilityElement> getAnyElements() {
        return getExtElements();
    }

    public String getElementText() {
        return getText();
    }

    public void setElementText(String text) {
        // The element's own local name serves as the property name of the change event.
        setText(getQName().getLocalPart(), text);
    }

    /**
     * The offset just past the closing quote of the attribute's value, or -1 when the element has
     * no such attribute.
     */
    public int findAttributeEndPosition(String attributeName) {
        int start = findAttributePosition(attributeName);
        if (start < 0) {
            return -1;
        }
        Document doc = getModel().getBaseDocument();
        try {
            // Example: for key = "a" starting at offset s, '=' is at 4, whitespace is skipped to
            // the quote at 6, and the matching quote at 8 gives s + 9. Either quote character
            // works, because the closing one must match the opening.
            String text = doc.getText(start, doc.getLength() - start);
            int eq = text.indexOf('=');
            int open = eq + 1;
            while (Character.isWhitespace(text.charAt(open))) {
                open++;
            }
            return start + text.indexOf(text.charAt(open), open + 1) + 1;
        } catch (BadLocationException ex) {
            // An offset outside the document gives -1, the same as a missing attribute.
            return -1;
        }
    }

    /**
     * Minimal attribute whose value type is String and which has no member type, since no
     * attribute here is a collection.
     */
    private static final class StringAttribute implements Attribute {

        private final String name;

        StringAttribute(String name) {
            this.name = name;
        }

        @Override
        public Class getType() {
            return String.class;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Class getMemberType() {
            return null;
        }
    }
}
