/*
 * Static helpers that scan only the direct children of a DOM node. Two of them select element
 * children by local name and namespace: one returns the first match and the other returns all
 * matches in document order. The third returns the first child that carries content.
 */
package app.graphml.parse;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomUtils
{
    private DomUtils()
    {
    }
    
    public static Node findChild( Node node, String localName, String namespace )
    {
        NodeList children = node.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ )
        {
            Node child = children.item( i );
            String namespaceURI = child.getNamespaceURI();
            // A null namespace matches only children without a namespace URI, not children in any
            // namespace.
            if( child.getNodeType() == Node.ELEMENT_NODE &&
                localName.equals( child.getLocalName() ) &&
                (namespace == null ? namespaceURI == null : namespace.equals( namespaceURI ) ) )
            {
                return child;
            }
        }
        return null;
    }
    
    public static Collection findChildren( Node node, String localName, String namespace )
    {
        NodeList children = node.getChildNodes();
        // Returns an empty list rather than null when nothing matches.
        List results = new LinkedList();
        for( int i = 0; i < children.getLength(); i++ )
        {
            Node child = children.item( i );
            String namespaceURI = child.getNamespaceURI();
            if( child.getNodeType() == Node.ELEMENT_NODE &&
                localName.equals( child.getLocalName() ) &&
                (namespace == null ? namespaceURI == null : namespace.equals( namespaceURI ) ) )
            {
                results.add( child );
            }
        }
        return results;
    }
    
    /**
     * Matches text that consists entirely of whitespace.
     */
    private static final Pattern WHITESPACE = Pattern.compile( "^\\s*$" );
    
    public static Node findContentNode( Node container )
    {
        NodeList children = container.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ )
        {
            Node child = children.item( i );
            // Comments, processing instructions and whitespace-only text are skipped; the first
            // other child is returned, whether element, non-blank text or CDATA, and null when
            // none remains.
            if( child.getNodeType() != Node.COMMENT_NODE &&
                child.getNodeType() != Node.PROCESSING_INSTRUCTION_NODE &&
                !( child.getNodeType() == Node.TEXT_NODE && 
                   WHITESPACE.matcher( child.getNodeValue() ).matches() ) )
            {
                return child;
            }
        }
        return null;
    }
}
