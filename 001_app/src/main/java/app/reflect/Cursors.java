/*
 * Adapts NameIterator cursors to and from standard Java iteration. The adapters keep no position
 * of their own. The forward and reverse Iterator views move the cursor they wrap, the collection
 * cursor reads a java.util.Iterator one element ahead, and the concatenating cursor walks one
 * cursor and then another. fillArray drains any cursor into an array.
 */
package app.reflect;

import app.graph.NameIterator;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class Cursors {
  private Cursors() {}

  private static final class CursorIterator implements Iterator {
    private final app.graph.NameIterator cursor;

    public CursorIterator(NameIterator c) {
      cursor = c;
    }

    public boolean hasNext() {
      return cursor.isValid();
    }

    /**
     * Reads the value before advancing, so it returns the element the cursor pointed at when next
     * was called; an invalid cursor gives NoSuchElementException, as the Iterator contract
     * requires.
     */
    public Object next() {
      Object o;

      do {
        if ( !cursor.isValid() ) {
          throw new NoSuchElementException();
        }

        o = cursor.value();
      } while ( false );

      Object result = o;

      cursor.advance();

      return result;
    }

    public void remove() {
      throw new UnsupportedOperationException("Removal not supported in Cursors!");
    }
  }

  private static final class ReverseCursorIterator implements Iterator {
    private final app.graph.NameIterator cursor;

    /**
     * Moves the cursor to its end first, so a cursor whose toEnd is unsupported, such as one from
     * fromCollection, fails here with UnsupportedOperationException.
     */
    public ReverseCursorIterator(NameIterator c) {
      cursor = c;
      cursor.toEnd();
    }

    public boolean hasNext() {
      return cursor.isValid();
    }

    public Object next() {
      Object o;

      do {
        if ( !cursor.isValid() ) {
          throw new NoSuchElementException();
        }

        o = cursor.value();
      } while ( false );

      Object result = o;

      cursor.retreat();

      return result;
    }

    public void remove() {
      throw new UnsupportedOperationException("Removal not supported in Cursors!");
    }
  }

  /**
   * Cursor over a collection that holds at most one element taken from the iterator but not yet
   * passed, so value can be read many times without consuming more.
   */
  private static final class CollectionCursor implements NameIterator {
    private Collection collection;
    private Iterator   iterator;
    private Object     peekedValue;
    private boolean    hasPeeked;

    public CollectionCursor(Collection t) {
      collection = t;

      rewind();
    }

    public void rewind() {
      iterator = collection.iterator();
      hasPeeked = false;
    }

    public void toEnd() {
      throw new UnsupportedOperationException("Not supported (Iterator-backed)!");
    }

    public void retreat() {
      throw new UnsupportedOperationException("Not supported (Iterator-backed!)");
    }

    /**
     * Makes sure the current element has been taken from the iterator, then forgets it, so the
     * next peek fetches the following one; at the end the underlying next throws
     * NoSuchElementException.
     */
    public void advance() {
      peek();

      hasPeeked = false;
    }

    public boolean isValid() {
      do {
        if ( hasPeeked ) {
          return true;
        }

        if ( !iterator.hasNext() ) {
          return false;
        }
      } while ( false );

      return true;
    }

    public int size() {
      return collection.size();
    }

    public Object value() {
      return peek();
    }

    // Caches the next element so value() can be called repeatedly.
    private Object peek() {
      do {
        if ( hasPeeked ) {
          return peekedValue;
        }

        hasPeeked = true;
      } while ( false );

      return peekedValue = iterator.next();
    }
  }

  /**
   * Cursor that visits every position of first and then every position of second, with current
   * marking which one is in use.
   */
  private static final class ConcatCursor implements NameIterator {
    private final NameIterator first;
    private final NameIterator second;
    private NameIterator       current;

    public ConcatCursor(NameIterator a, NameIterator b) {
      first = a;
      second = b;

      rewind();
    }

    /**
     * Both halves are rewound, and first is skipped when it is empty; with first [a] and second
     * [b, c], current starts on first at a.
     */
    public void rewind() {
      first.rewind();
      second.rewind();

      do {
        if ( first.isValid() ) {
          current = first;

          if ( true ) {
            return;
          }
        }
      } while ( false );

      do {
        current = second;
      } while ( false );
    }

    public void toEnd() {
      first.toEnd();
      second.toEnd();

      do {
        if ( second.isValid() ) {
          current = second;

          if ( true ) {
            return;
          }
        }
      } while ( false );

      do {
        current = first;
      } while ( false );
    }

    /**
     * Only running off the end of first switches to second, which rewind already placed; from a,
     * advance gives b, then c, then leaves current on an invalid second.
     */
    public void advance() {
      current.advance();

      do {
        if ( current.isValid() ) {
          return;
        }

        if ( current != first ) {
          return;
        }
      } while ( false );

      do {
        current = second;
      } while ( false );
    }

    /**
     * Mirror of advance: running off the start of second falls back to first, which toEnd placed
     * on its last element.
     */
    public void retreat() {
      current.retreat();

      do {
        if ( current.isValid() ) {
          return;
        }

        if ( current != second ) {
          return;
        }
      } while ( false );

      do {
        current = first;
      } while ( false );
    }

    public boolean isValid() {
      return current.isValid();
    }

    public void advanceToValid() {
      advance();

      do {
        if ( isValid() ) {
          return;
        }
      } while ( false );

      rewind();
    }

    public void retreatToValid() {
      retreat();

      do {
        if ( isValid() ) {
          return;
        }
      } while ( false );

      toEnd();
    }

    public Object value() {
      return current.value();
    }

    public int size() {
      return first.size() + second.size();
    }
  }

  /**
   * Copies from the cursor's current position onward and leaves the cursor invalid; a null array
   * is sized by size(), and a given array must have room for every remaining element.
   */
  public static Object[] fillArray(NameIterator iterator, Object[] result) {
    do {
      if ( result == null ) {
        result = new Object[ iterator.size() ];
      }
    } while ( false );

    int i = 0;

    while ( iterator.isValid() ) {
      result[ i ] = iterator.value();

      i++;

      iterator.advance();
    }

    return result;
  }

  public static NameIterator fromCollection(Collection t) {
    return new CollectionCursor( t );
  }

  public static Iterator asIterator(NameIterator iterator) {
    Iterator iter = new CursorIterator( iterator );

    return iter;
  }

  public static Iterator asReverseIterator(NameIterator iterator) {
    Iterator iter = new ReverseCursorIterator( iterator );

    return iter;
  }

  public static NameIterator concat(NameIterator a, NameIterator b) {
    NameIterator result = new ConcatCursor( a, b );

    return result;
  }

  public static int mode;
}
