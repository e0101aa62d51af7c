/*
 * Checks the exact-number types and the geometry predicates built on them. HybridInteger must keep
 * results exact once they leave the long range, and it must compare, hash and divide consistently
 * across its long and BigInteger forms. LongNumber follows plain long arithmetic. ExactPredicates
 * must give correct signs for orientation and in-circle tests on points lying almost exactly on a
 * line or circle, and it must order points by x and then y.
 */
package app.numeric;

import static org.junit.jupiter.api.Assertions.*;

import app.geom.Point;
import java.math.BigInteger;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class NumericTest {

    @Test
    void hybridIntegersStayExactPastTheLongRange() {
        HybridInteger max = new HybridInteger(Long.MAX_VALUE);
        // Long.MAX_VALUE + 1 is 2^63, which no long holds, so the sum must come back as an exact
        // 9223372036854775808 that still compares above the operand and subtracts back to it.
        ExactNumber past = max.add(HybridInteger.ONE);
        assertEquals("9223372036854775808", past.toString());
        assertEquals(1, past.compareTo(max));
        assertEquals(-1, max.compareTo(past));
        assertEquals(max, past.subtract(HybridInteger.ONE));

        // 2^62 squared is 2^124, far past the long range; dividing it by 2^62 and taking its gcd
        // with 2^62 must both give 2^62 back.
        HybridInteger big = new HybridInteger(1L << 62);
        ExactNumber square = big.multiply(big);
        assertEquals("21267647932558653966460912964485513216", square.toString());
        assertEquals(big, square.divide(big));
        assertEquals(big, square.gcd(big));
        assertEquals(-1, square.negate().signum());

        final HybridInteger[] min = new HybridInteger[1];
        // Long.MIN_VALUE has no positive long counterpart, so its abs must be 2^63 in the wide
        // form; the timeout makes a constructor that never returns fail the test instead of
        // stalling it.
        assertTimeoutPreemptively(Duration.ofSeconds(5), new Executable() {
            public void execute() {
                min[0] = new HybridInteger(Long.MIN_VALUE);
            }
        });
        assertEquals("9223372036854775808", min[0].abs().toString());
        assertEquals("-9223372036854775809", min[0].subtract(HybridInteger.ONE).toString());

        assertEquals("6", new LongNumber(12).gcd(new LongNumber(18)).toString());
        // LongNumber wraps like a Java long: MAX_VALUE + 1 yields MIN_VALUE.
        assertEquals(Long.MIN_VALUE, ((LongNumber) new LongNumber(Long.MAX_VALUE).add(LongNumber.ONE)).longValue());
    }

    @Test
    void equalNumbersMeetInHashSets() {
        // Six numbers hold only three distinct values. HybridInteger 7 is one. HybridInteger
        // MAX_VALUE built from a long and from a BigInteger must be equal and hash alike.
        // LongNumber 7 is the third, and it never equals a HybridInteger of the same value.
        HashSet set = new HashSet(Arrays.asList(new Object[] {
            new HybridInteger(7), new HybridInteger(7),
            new HybridInteger(Long.MAX_VALUE), new HybridInteger(BigInteger.valueOf(Long.MAX_VALUE)),
            new LongNumber(7), new LongNumber(7)}));
        assertEquals(3, set.size());
        assertTrue(set.contains(new LongNumber(7)));
        assertFalse(new LongNumber(7).equals(null));
        assertFalse(new LongNumber(7).equals(new HybridInteger(7)));
    }

    @Test
    void orientationAndInCircleSignsNearCollinearPoints() {
        final ExactPredicates p = new ExactPredicates();
        Point o = new Point(0, 0);
        // A positive sign means a counterclockwise turn: going from (1,0) to (0,1) about the
        // origin is a left turn, and swapping the two points flips the sign.
        assertEquals(1, p.orientation(o, new Point(1, 0), new Point(0, 1)));
        assertEquals(-1, p.orientation(o, new Point(0, 1), new Point(1, 0)));
        // All these coordinates are exact doubles on the line y = x, so the answer must be exactly
        // 0.
        assertEquals(0, p.orientation(new Point(0.5, 0.5), new Point(12, 12), new Point(24, 24)));
        // a hair above and below the diagonal
        assertEquals(1, p.orientation(o, new Point(1, 1), new Point(2, 2 + 1e-15)));
        assertEquals(-1, p.orientation(o, new Point(1, 1), new Point(2, 2 - 1e-15)));
        assertTrue(p.isPositive(o, new Point(1, 1), new Point(2, 2 + 1e-15)));
        assertTrue(p.isZero(o, new Point(1, 1), new Point(2, 2)));
        // past the filter's reach the sign cannot be told
        assertThrows(RuntimeException.class, new Executable() {
            public void execute() {
                p.orientation(new Point(1e9, 1e9), new Point(2e9, 2e9), new Point(3e9, 3e9));
            }
        });

        Point a = new Point(1, 0), b = new Point(0, 1);
        // The circle through (0,0), (1,0) and (0,1) has centre (0.5,0.5) and radius sqrt(0.5). So
        // (0.25,0.25) lies inside (1), (2,2) lies outside (-1), and (1,1) is exactly on it (0).
        // Nudges of 1e-12 move (1,1) in or out.
        assertEquals(1, p.inCircle(o, a, b, new Point(0.25, 0.25)));
        assertEquals(-1, p.inCircle(o, a, b, new Point(2, 2)));
        assertEquals(0, p.inCircle(o, a, b, new Point(1, 1)));
        assertEquals(1, p.inCircle(o, a, b, new Point(1, 1 - 1e-12)));
        assertEquals(-1, p.inCircle(o, a, b, new Point(1, 1 + 1e-12)));

        Comparator byXThenY = p.comparator();
        assertEquals(-1, byXThenY.compare(new Point(1, 5), new Point(2, 0)));
        assertEquals(1, byXThenY.compare(new Point(1, 1), new Point(1, 0)));
        assertEquals(0, byXThenY.compare(new Point(1, 1), new Point(1, 1)));
    }
}
