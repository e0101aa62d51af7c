/*
 * Parses a data element's content into a value of an optional target class, through a Resolver
 * when one is set or else through the context's own deserialize, and stores the result through the
 * inherited map.
 */
package app.graphml.parse;

import org.w3c.dom.Node;

public class TypedDeserializer extends MappedDeserializer
{
    private Resolver resolver;
    private Class    targetClass;
    
    /**
     * When true the data element itself is handed on; when false only its first content child is,
     * skipping comments and blank text.
     */
    private boolean preserveNodes;
    
    public boolean isPreserveNodes()
    {
        return preserveNodes;
    }
    
    public void setPreserveNodes( boolean preserveNodes )
    {
        this.preserveNodes = preserveNodes;
    }

    public TypedDeserializer()
    {
        this( null );
    }
        
    public TypedDeserializer( Resolver resolver )
    {
        this.resolver = resolver;
    }

    public Resolver getResolver()
    {
        return this.resolver;
    }
    
    public void setResolver( Resolver resolver )
    {
        this.resolver = resolver;
    }
    
    public Class getTargetClass()
    {
        return this.targetClass;
    }
    
    public void setTargetClass( Class targetClass )
    {
        this.targetClass = targetClass; 
    }
    
    protected Object readNode( DeserializationContext context, Node node ) throws ParseException
    {
        Node contentNode = selectNode( context, node );
        // The resolver is used only when content was found; an element with no content goes to the
        // context with a null node.
        if( this.resolver != null && contentNode != null ) {
            ResolveCallback callback = new ResolveCallback( this, context, contentNode, this.targetClass );
            this.resolver.resolve( callback );
            if( callback.isResolved() ) {
                return callback.getResult();
            } else {
                // A resolver that leaves the callback unresolved makes the read fail instead of
                // falling back to the context.
                throw new DeserializationError("Could not deserialize " + node);
            }
        } else {
            return context.deserialize( context, contentNode, this.targetClass );
        }
    }
    
    protected Node selectNode( DeserializationContext context, Node defaultNode ) throws ParseException
    {
        if( this.preserveNodes ) {
            return defaultNode;
        } else {
            return DomUtils.findContentNode( defaultNode );
        }
    }
   
}
