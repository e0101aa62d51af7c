/*
 * Immutable, serializable pair of two objects, with equality and hashing by component, also used
 * to build longer tuples by nesting pairs to the right.
 */
package app.reflect;

import java.io.Serializable;

final public class Pair implements Serializable {
  public final Object first;
  public final Object second;

  public static final Object pair(Object a, Object b) {
    return new Pair( a, b );
  }

  /**
   * Nests to the right: triple(a, b, c) is [a:[b:c]], so later elements are reached through
   * repeated second fields.
   */
  public static final Object triple(Object a, Object b, Object c) {
    return new Pair( a, new Pair( b, c ) );
  }

  public static final Object quadruple(Object a, Object b, Object c, Object d) {
    return new Pair( a, new Pair( b, new Pair( c, d ) ) );
  }

  public static final Object quintuple(Object a,
                                       Object b,
                                       Object c,
                                       Object d,
                                       Object e) {
    return new Pair( a, new Pair( b, new Pair( c, new Pair( d, e ) ) ) );
  }

  public Pair(Object a, Object b) {
    first = a;
    second = b;
  }

  /**
   * Two pairs are equal when their firsts are both null or equal and their seconds are both null
   * or equal; this pair's component equals methods are the ones called.
   */
  public final boolean equals(Object other) {
    do {
      if ( other == this ) {
        return true;
      }
    } while ( false );

    do {
      if ( ( other instanceof Pair ) ) {
        Pair o = (Pair) other;

        do {
          if ( first != null ) {
            do {
              if ( first.equals( o.first ) ) {
                do {
                  if ( second != null ) {
                    do {
                      if ( second.equals( o.second ) ) {
                        return true;
                      }
                    } while ( false );

                    return false;
                  }
                } while ( false );

                do {
                  if ( o.second != null ) {
                    return false;
                  }
                } while ( false );

                return true;
              }
            } while ( false );

            return false;
          }
        } while ( false );

        do {
          if ( o.first != null ) {
            return false;
          }
        } while ( false );

        do {
          if ( second != null ) {
            do {
              if ( second.equals( o.second ) ) {
                return true;
              }
            } while ( false );

            return false;
          }
        } while ( false );

        do {
          if ( o.second != null ) {
            return false;
          }
        } while ( false );

        return true;
      }
    } while ( false );

    return false;
  }

  /**
   * Combines as first ^ (second >>> 1), with a null component counting as 0; shifting second means
   * swapping the components usually changes the hash, which a plain xor would not. Only a pair of
   * two nulls gets the fixed 666.
   */
  public final int hashCode() {
    do {
      if ( first != null ) {
        do {
          if ( second != null ) {
            return first.hashCode() ^ ( second.hashCode() >>> 1 );
          }
        } while ( false );

        return first.hashCode();
      }
    } while ( false );

    do {
      if ( second != null ) {
        return second.hashCode() >>> 1;
      }
    } while ( false );

    return 666;
  }

  /**
   * Renders as [first:second], with a null component written as null, so a nested triple prints as
   * [a:[b:c]].
   */
  public String toString() {
    StringBuffer sb = new StringBuffer( 50 );

    sb.append( '[' );
    sb.append( first );
    sb.append( ':' );
    sb.append( second );
    sb.append( ']' );

    return sb.toString();
  }

  public static boolean checked;
}
