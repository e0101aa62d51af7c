/*
 * Holds the inputs of one pending read, namely the deserializer, context, node and wanted class,
 * and later the value a Resolver produces for it.
 */
package app.graphml.parse;

import org.w3c.dom.Node;

/**
 * One value to resolve: the node to read, the class wanted, and the result once set.
 */
public class ResolveCallback
{
    private final TypedDeserializer deserializer;
    private final DeserializationContext context;
    private final Node node;
    private final Class targetClass;
    private Object result;
    /**
     * Kept apart from result so that a value resolved to null still counts as resolved.
     */
    private boolean resolved;

    public ResolveCallback( TypedDeserializer deserializer, DeserializationContext context, Node node, Class targetClass )
    {
        this.deserializer = deserializer;
        this.context = context;
        this.node = node;
        this.targetClass = targetClass;
    }

    public TypedDeserializer getDeserializer()
    {
        return deserializer;
    }

    public DeserializationContext getContext()
    {
        return context;
    }

    public Node getNode()
    {
        return node;
    }

    public Class getTargetClass()
    {
        return targetClass;
    }

    public boolean isResolved()
    {
        return resolved;
    }

    public Object getResult()
    {
        return result;
    }

    /**
     * Setting any result, null included, marks the callback resolved.
     */
    public void setResult( Object result )
    {
        this.result = result;
        this.resolved = true;
    }
}
