/*
 * Fixed-capacity stack over an array, with topIndex at -1 when empty and size one more than
 * topIndex; the array never grows.
 */
package app.reflect;

public class ObjectStack {
    private Object[] items;
    private int topIndex;

    public ObjectStack(int initialCapacity) {
        items = new Object[initialCapacity];
        topIndex = -1;
    }

    public Object peek() {
        // Calling peek or pop on an empty stack throws ArrayIndexOutOfBoundsException.
        return items[topIndex];
    }

    public Object pop() {
        return items[topIndex--];
    }

    public void push(Object obj) {
        // Pushing past the capacity given to the constructor throws
        // ArrayIndexOutOfBoundsException.
        items[++topIndex] = obj;
    }

    public void clear() {
        // Only the index resets, so old references stay in the array until they are overwritten.
        topIndex = -1;
    }

    public int size() {
        return topIndex + 1;
    }

    public int capacity() {
        return items.length;
    }

    public boolean isEmpty() {
        int nl = RuntimeFlags.mode;
        // In mode zero this is simply topIndex < 0, turned into 1 or 0 before the low-bit test.
        boolean result = (((nl == 0) ? ((topIndex < 0) ? 1 : 0) : topIndex) & 1) != 0;
        return result;
    }

    public static boolean debugEnabled;
}
