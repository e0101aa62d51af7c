/*
 * Base for deserializers that turn a DOM node into a value and apply it to the context's current
 * object. Subclasses parse in readNode and store in applyValue. deserialize runs both steps for an
 * explicit data node. deserializeChildren reads a core-namespace "default" child and caches it so
 * that deserializeValue can apply it later.
 */
package app.graphml.parse;

import app.io.graphml.Scope;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractDeserializer implements Deserializer
{
    /**
     * Null means unrestricted; getScopes fills it lazily with Scope.DEFAULT, which also accepts
     * every scope.
     */
    private Set scopes;
    
    private Object value;
    /**
     * Stays false until a default has been read, and deserializeValue does nothing until then.
     */
    private boolean initialized;
    
    private Mode mode = Mode.DEFAULT;
    
    private boolean active = true;

    protected AbstractDeserializer()
    {
        this( Mode.DEFAULT );
    }
    
    protected AbstractDeserializer( Mode mode )
    {
        this.mode = mode;
    }
    
    public boolean isActive()
    {
        return active;
    }
    
    public void setActive( boolean active )
    {
        this.active = active;
    }
    
    public Object getValue()
    {
        return value;
    }
    
    public void setValue( Object value )
    {
        this.value = value;
    }
    
    public boolean isInitialized()
    {
        return initialized;
    }
    
    public void setInitialized( boolean initialized )
    {
        this.initialized = initialized;
    }
    
    public Mode getMode()
    {
        return mode;
    }
    
    public void setMode( Mode mode )
    {
        this.mode = mode;
    }
    
    public void deserialize( DeserializationContext context, Node node ) throws ParseException
    {
        if( !isInScope( context ) ) {
            return;
        }
        Object target = context.getCurrentObject();
        applyValue( context, target, readNode( context, node ) );
    }
    
    /**
     * Passes when no scopes are set or DEFAULT is among them; otherwise the context's
     * current-scope property must be in the set, so an absent property (null) fails unless null
     * was added.
     */
    private boolean isInScope( DeserializationContext context )
    {
        //check scope
        if( this.scopes == null ) {
            return true;
        }
        if( this.scopes.contains( Scope.DEFAULT ) ) {
            return true;
        }
        Scope currentScope = (Scope) context.getProperty( "y.io.graphml.input.DeserializationProperties.CURRENT_SCOPE" );
        return this.scopes.contains( currentScope );
    }
    
    /**
     * Returns the live set, so callers can add to it directly, but additions have no effect while
     * DEFAULT remains in it.
     */
    public Set getScopes()
    {
        if( this.scopes == null ) {
            this.scopes = new HashSet();
            this.scopes.add( Scope.DEFAULT );
        }
        return this.scopes;
    }
    
    public void setScopes( Set scopes )
    {
        if( scopes == null ) {
            throw new IllegalArgumentException("value must not be null");
        }
        this.scopes = scopes;
    }

    public void deserializeChildren( DeserializationContext context, Element element ) throws ParseException
    {
        // The active flag gates only default reading here; deserialize and deserializeValue do not
        // check it.
        if( !active ) {
            return;
        }
        Collection defaults = DomUtils.findChildren( element, "default", getNamespace( context ) );
        // Only the first default child is read; without one, the earlier value and flag are kept.
        if( defaults.size() > 0 ) {
            Element defaultChild = (Element) defaults.iterator().next();
            Object value = readNode( context, defaultChild );
            setValue( value );
            setInitialized( true );
        }
    }
    
    /**
     * Null, from an absent or non-String property, makes findChildren match only elements with no
     * namespace.
     */
    private static String getNamespace( DeserializationContext context )
    {
        Object value = context.getProperty( "y.io.graphml.input.DeserializationProperties.GRAPHML_CORE_NAMESPACE" );
        if( value instanceof String ) {
            return (String) value; 
        }
        return null;
    }
    
    protected abstract Object readNode( DeserializationContext context, Node node ) throws ParseException;
    protected abstract void applyValue( DeserializationContext context, Object target, Object value ) throws ParseException;

    public void deserializeValue( DeserializationContext context ) throws ParseException
    {
        if( !isInitialized() ) {
            return;
        }
        if( !isInScope( context ) ) {
            return;
        }
        Object target = context.getCurrentObject();
        applyValue( context, target, getValue() );
    }
}
