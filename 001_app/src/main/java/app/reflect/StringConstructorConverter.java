/*
 * Turns a string into an instance of the target class by calling that class's public constructor
 * that takes one String, and turns an instance back into text with toString. The second
 * constructor lets the class given to BaseConverter differ from the class that is actually
 * constructed. Any failure while instantiating comes out as an IllegalArgumentException carrying
 * both the input text and the cause.
 */
package app.reflect;

public class StringConstructorConverter extends BaseConverter {
    private Class targetClass;
    /**
     * Cached String class, filled on first use in mode zero.
     */
    static Class stringClass;

    
    public StringConstructorConverter(Class clazz) {
        super(clazz);
        targetClass = clazz;
    }
    
    
    /**
     * Here targetClass is the class built by instantiate, while base is what the superclass
     * receives.
     */
    public StringConstructorConverter(Class clazz, Class base) {
        super(base);
        targetClass = clazz;
    }
    
    
    protected Object instantiate(String data)
        throws IllegalArgumentException {
        // A missing or inaccessible constructor, or an exception thrown inside it, all reach the
        // catch below.
        try {
            // the String class is looked up lazily and cached
            return targetClass.getConstructor(new Class[] { 
                (RuntimeFlags.mode != 0) ? stringClass : ((stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"))) }
                ).newInstance(new Object[] { data });
        } catch (Exception ex) {
            throw new IllegalArgumentException(
                "Could not deserialize " + data + " " + ex);
        }
    }

    protected String stringify(Object value)
        throws IllegalArgumentException {
        // A null value throws NullPointerException here.
        return value.toString();
    }

    static Class loadClass(String name) {
        try {
            // The checked ClassNotFoundException becomes an unchecked NoClassDefFoundError with
            // the same message.
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }


    public static int instanceCount;
}
