/*
 * Base of all components of the descriptor model. It builds children from the DOM peer through the
 * model's factory, keeps attribute values as plain strings, and routes each add, insert and remove
 * through one property name so that listeners and the model's updater see the same events.
 */
package org.netbeans.atlassian.maven.modules.model;

import java.util.List;

import org.netbeans.modules.xml.xam.dom.AbstractDocumentComponent;
import org.netbeans.modules.xml.xam.dom.Attribute;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Common type of the descriptor's components: every child element becomes an
 * APExtensibilityElement.
 */
public abstract class APComponent extends AbstractDocumentComponent<APComponent> {

    /**
     * Property name fired for every child change, and also used by the model's ComponentUpdater.
     */
    static final String CHILDREN = "children"; //NOI18N

    protected APComponent(APModel model, Element e) {
        super(model, e);
    }

    @Override
    public APModel getModel() {
        return (APModel) super.getModel();
    }

    @Override
    protected void populateChildren(List<APComponent> children) {
        // Text, comment and other non-element nodes are skipped; every element child becomes
        // whatever the model's createComponent returns.
        NodeList nl = getPeer().getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element) {
                children.add(getModel().createComponent(this, (Element) n));
            }
        }
    }

    @Override
    protected Object getAttributeValueOf(Attribute attribute, String stringValue) {
        // No conversion: each attribute is kept as its raw text.
        return stringValue;
    }

    /**
     * The child elements, in document order.
     */
    public List<APExtensibilityElement> getExtElements() {
        return getChildren(APExtensibilityElement.class);
    }

    public void addExtElement(APExtensibilityElement element) {
        appendChild(CHILDREN, element);
    }

    public void insertExtElement(int index, APExtensibilityElement element) {
        insertAtIndex(CHILDREN, element, index);
    }

    public void removeExtElement(APExtensibilityElement element) {
        removeChild(CHILDREN, element);
    }
}
