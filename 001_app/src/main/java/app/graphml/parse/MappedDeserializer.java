/*
 * Stores each deserialized value in an ObjectMap keyed by the target object, leaving parsing to
 * subclasses.
 */
package app.graphml.parse;

import app.graph.ObjectMap;
import app.reflect.MapUtil;

import java.util.HashMap;

public abstract class MappedDeserializer extends AbstractDeserializer
{
    /**
     * Starts as a HashMap-backed map so getMap never returns null; setMap keeps this by rejecting
     * null.
     */
    private ObjectMap map = MapUtil.createMap( new HashMap() );

    protected MappedDeserializer()
    {
    }
    
    protected MappedDeserializer( Mode mode )
    {
        super( mode );
    }
    
    public ObjectMap getMap()
    {
        return map;
    }
    
    public void setMap( ObjectMap map )
    {
        if( map == null ) {
            throw new IllegalArgumentException("value must not be null");
        }
        this.map = map;
    }

    protected void applyValue( DeserializationContext context, Object target, Object value )
    {
        getMap().set( target, value );
    }
}
