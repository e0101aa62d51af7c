/*
 * Wraps a StAX stream writer with chaining calls, turning every XMLStreamException into an
 * unchecked IllegalStateException. Namespaces must be registered with addNamespace before the
 * first startElement, because only that element writes their declarations. The first namespace
 * registered becomes the default namespace, and later ones are looked up by URI for their prefix.
 * An element in an unregistered namespace is bound to prefix x on itself. close must be called to
 * end the document and flush the output.
 */
package app.io.graphml.output;

import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Streams XML. Namespaces added before the first element are declared on it, the first one as
 * the default namespace; elements in other namespaces declare theirs.
 */
public class XmlWriter {
    private final XMLStreamWriter out;
    /**
     * Namespace URI to prefix.
     */
    private final Map prefixes = new HashMap();
    private String defaultNamespace;
    private boolean started;

    public XmlWriter(Writer writer) {
        try {
            out = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
            // The XML declaration is written here, before any namespace can be added.
            out.writeStartDocument("UTF-8", "1.0");
        } catch (XMLStreamException e) {
            throw new IllegalStateException(e);
        }
    }

    public void addNamespace(String prefix, String namespace) {
        // The prefix passed with the first namespace is dropped, since that namespace is written
        // without one.
        if (defaultNamespace == null) {
            defaultNamespace = namespace;
        } else {
            prefixes.put(namespace, prefix);
        }
    }

    public XmlWriter startElement(String localName, String namespace) {
        try {
            if (namespace == null) {
                out.writeStartElement(localName);
            } else if (namespace.equals(defaultNamespace)) {
                out.writeStartElement("", localName, namespace);
            } else if (prefixes.containsKey(namespace)) {
                out.writeStartElement((String) prefixes.get(namespace), localName, namespace);
            } else {
                // Bound on this element only, so every element in such a namespace repeats the
                // declaration.
                out.writeStartElement("x", localName, namespace);
                out.writeNamespace("x", namespace);
            }
            // Runs once, for the root element, writing the default and every prefixed declaration
            // right after its start tag.
            if (!started) {
                started = true;
                if (defaultNamespace != null) {
                    out.writeDefaultNamespace(defaultNamespace);
                }
                for (Iterator it = prefixes.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry e = (Map.Entry) it.next();
                    out.writeNamespace((String) e.getValue(), (String) e.getKey());
                }
            }
        } catch (XMLStreamException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public XmlWriter writeAttribute(String name, String value) {
        try {
            // Attributes are only valid right after startElement, before any text or child
            // element.
            out.writeAttribute(name, value);
        } catch (XMLStreamException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public XmlWriter writeAttribute(String name, boolean value) {
        return writeAttribute(name, String.valueOf(value));
    }

    public XmlWriter writeAttribute(String name, double value) {
        return writeAttribute(name, String.valueOf(value));
    }

    public XmlWriter writeAttribute(String name, int value) {
        return writeAttribute(name, String.valueOf(value));
    }

    public void writeText(String text) {
        try {
            out.writeCharacters(text);
        } catch (XMLStreamException e) {
            throw new IllegalStateException(e);
        }
    }

    public XmlWriter endElement() {
        try {
            out.writeEndElement();
        } catch (XMLStreamException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** Ends the document and flushes it. */
    public void close() {
        try {
            out.writeEndDocument();
            out.flush();
        } catch (XMLStreamException e) {
            throw new IllegalStateException(e);
        }
    }
}
