package app.graphml.parse;

import java.util.HashMap;
import java.util.Map;

/**
 * Creation properties the reader leaves for the NodeFactory while it creates a node or an edge.
 */
public class PropertyMap
{
    public static final String REALIZER = "y.io.graphml.input.CreationPropertyKeys.REALIZER";
    public static final String NODE_LAYOUT = "y.io.graphml.input.CreationPropertyKeys.NODE_LAYOUT";
    public static final String IS_GROUP_NODE = "y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE";

    private final Map values = new HashMap();

    public Object get( String key )
    {
        return values.get( key );
    }

    /** False when the key is absent. */
    public boolean getBoolean( String key )
    {
        return Boolean.TRUE.equals( values.get( key ) );
    }

    public void put( String key, Object value )
    {
        values.put( key, value );
    }

    public void clear()
    {
        values.clear();
    }
}
