/*
 * Stores an exact integer as a BigInteger, always set, plus a long copy with its bit count when
 * the value fits, so arithmetic can stay on long while results cannot overflow and falls back to
 * BigInteger otherwise. add, subtract, multiply and compareTo choose the long path from isSmall
 * and bitLength, while divide, square, gcd and negate always use bigValue. Results are new
 * instances from one of the two constructors, apart from returns of this, an operand, ZERO or ONE.
 * Many methods read the shared Errors.level and answer differently when it is nonzero.
 */
package app.numeric;

import app.reflect.Numbers;
import java.math.BigInteger;

public class HybridInteger implements ExactNumber {
  private static final BigInteger MAX_LONG = BigInteger.valueOf(Long.MAX_VALUE);
  private static final BigInteger MIN_LONG = BigInteger.valueOf(Long.MIN_VALUE);
  /**
   * Long arithmetic is chosen only while operand bit counts keep the result below 2^61, leaving
   * headroom under Long.MAX_VALUE.
   */
  private static final int BIT_LIMIT = 62;
  public static final HybridInteger ONE = new HybridInteger(1);
  public static final HybridInteger ZERO = new HybridInteger(0);
  private static final BigInteger MINUS_ONE = new BigInteger("-1");
  /**
   * When false, smallValue and bitLength stay 0 and only bigValue holds the number.
   */
  protected boolean isSmall;
  protected long smallValue;
  protected int bitLength;
  protected BigInteger bigValue;
  public static int createdCount;
  /**
   * Every long marks the instance small, Long.MIN_VALUE and Long.MAX_VALUE included.
   */
  public HybridInteger(long value) {
    this.isSmall = false;
    bigValue = BigInteger.valueOf(value);
    isSmall = true;
    smallValue = value;
    // bitLength counts the bits of |value|; for example, 5 gives 3. Math.abs(Long.MIN_VALUE) stays
    // negative, so the shift is unsigned and gives it 64.
    bitLength = 0;
    long diff = Math.abs(smallValue);
    while (diff != 0) {
      diff >>>= 1;
      ++bitLength;
    }
  }
  public HybridInteger(BigInteger bigValue) {
    int level = Errors.level;
    boolean flag = Errors.flag;
    this.isSmall = false;
    this.bigValue = bigValue;
    // values strictly inside the long range also keep a long copy
    int cmp = this.bigValue.compareTo(MAX_LONG);
    // At level 0 a value equal to Long.MAX_VALUE or Long.MIN_VALUE stays big-only, unlike in the
    // long constructor. At other levels only the MAX_LONG comparison runs, so values at or below
    // it return without a long copy.
    if (level == 0) {
      if (cmp >= 0)
        return;
      cmp = this.bigValue.compareTo(MIN_LONG);
    }
    if (cmp <= 0)
      return;
    isSmall = true;
    smallValue = this.bigValue.longValue();
    bitLength = 0;
    long diff = Math.abs(smallValue);
    // The shift is signed here, which suffices because at level 0 Long.MIN_VALUE never gets this
    // far; when Errors.flag is set the loop stops after one step, leaving bitLength 1 for any
    // nonzero value.
    while (diff != 0) {
      diff >>= 1;
      ++bitLength;
      if (flag)
        break;
    }
  }
  @Override
  public ExactNumber zero() {
    return ZERO;
  }

  @Override
  public ExactNumber one() {
    return ONE;
  }

  /**
   * Operands of at most 60 bits each add on long; 2^60 plus 1 (61 bits and 1 bit) fails the test
   * and goes through BigInteger. At a nonzero Errors.level this instance is returned unchanged.
   */
  @Override
  public ExactNumber add(ExactNumber rhs) {
    HybridInteger lng = (HybridInteger) rhs;
    if (Errors.level != 0)
      return this;
    if (isSmall && lng.isSmall && bitLength + 1 < BIT_LIMIT
        && lng.bitLength + 1 < BIT_LIMIT) {
      HybridInteger newLng = new HybridInteger(smallValue + lng.smallValue);
      return newLng;
    } else {
      HybridInteger newLng = new HybridInteger(bigValue.add(lng.bigValue));
      return newLng;
    }
  }

  /**
   * Mirrors add: the 60-bit test keeps |difference| below 2^61.
   */
  @Override
  public ExactNumber subtract(ExactNumber rhs) {
    HybridInteger lng = (HybridInteger) rhs;
    if (Errors.level != 0)
      return this;
    if (isSmall && lng.isSmall && bitLength + 1 < BIT_LIMIT
        && lng.bitLength + 1 < BIT_LIMIT) {
      HybridInteger newLng = new HybridInteger(smallValue - lng.smallValue);
      return newLng;
    } else {
      HybridInteger newLng = new HybridInteger(bigValue.subtract(lng.bigValue));
      return newLng;
    }
  }

  /**
   * For 3 (2 bits) times 5 (3 bits) the bit sum 5 is under 62 and the long product 15 is used;
   * 2^30 times 2^30 (31 bits each) sums to 62 and takes BigInteger. A factor of 1 returns the
   * other operand instance itself.
   */
  @Override
  public ExactNumber multiply(ExactNumber rhs) {
    HybridInteger lng = (HybridInteger) rhs;
    if (Errors.level != 0)
      return this;
    if (isSmall && lng.isSmall) {
      if (bitLength + lng.bitLength < BIT_LIMIT) {
        if (smallValue == 1)
          return lng;
        if (lng.smallValue == 1)
          return this;
        HybridInteger newLng = new HybridInteger(smallValue * lng.smallValue);
        return newLng;
      } else {
        HybridInteger newLng = new HybridInteger(bigValue.multiply(lng.bigValue));
        return newLng;
      }
    } else {
      HybridInteger newLng = new HybridInteger(bigValue.multiply(lng.bigValue));
      return newLng;
    }
  }

  /**
   * BigInteger.divide truncates toward zero and throws ArithmeticException for a zero divisor.
   */
  @Override
  public ExactNumber divide(ExactNumber rhs) {
    HybridInteger lng = (HybridInteger) rhs;
    HybridInteger newLng = new HybridInteger(bigValue.divide(lng.bigValue));
    return newLng;
  }

  public ExactNumber square() {
    HybridInteger newLng = new HybridInteger(bigValue.multiply(bigValue));
    return newLng;
  }

  /**
   * BigInteger.gcd is never negative, and is 0 only when both values are 0.
   */
  @Override
  public ExactNumber gcd(ExactNumber rhs) {
    HybridInteger that = (HybridInteger) rhs;
    HybridInteger newLng = new HybridInteger(bigValue.gcd(that.bigValue));
    return newLng;
  }
  public int signum() {
    return bigValue.signum();
  }
  public ExactNumber abs() {
    // At level 0 non-negative values return themselves; negative small values take Math.abs on the
    // long, and big ones and Long.MIN_VALUE, whose Math.abs overflows, use BigInteger.abs.
    int cmp = compareTo(ZERO);
    if (Errors.level == 0) {
      if (cmp >= 0)
        return this;
      cmp = isSmall && smallValue != Long.MIN_VALUE ? 1 : 0;
    }
    if (cmp != 0) {
      HybridInteger newLng = new HybridInteger(Math.abs(smallValue));
      return newLng;
    }
    HybridInteger newLng = new HybridInteger(bigValue.abs());
    return newLng;
  }
  @Override
  public ExactNumber negate() {
    HybridInteger newLng = new HybridInteger(bigValue.negate());
    return newLng;
  }
  /**
   * Uses the long comparison under the same 60-bit test as add, otherwise bigValue decides. At a
   * nonzero level it returns 1 for small values and 0 otherwise, without reading rhs.
   */
  public int compareTo(ExactNumber rhs) {
    HybridInteger that = (HybridInteger) rhs;
    if (Errors.level != 0)
      return isSmall ? 1 : 0;
    if (isSmall && that.isSmall && bitLength + 1 < BIT_LIMIT
        && that.bitLength + 1 < BIT_LIMIT)
      return Numbers.compare(smallValue, that.smallValue);
    return bigValue.compareTo(that.bigValue);
  }

  @Override
  public double doubleValue() {
    // doubleValue, floatValue, intValue and toString read the long copy at level 0 when there is
    // one; intValue keeps only its low 32 bits by the cast.
    if (Errors.level == 0)
      if (isSmall)
        return smallValue;
    return bigValue.doubleValue();
  }

  public float floatValue() {
    if (Errors.level == 0)
      if (isSmall)
        return smallValue;
    return bigValue.floatValue();
  }

  public int intValue() {
    if (Errors.level != 0)
      return isSmall ? 1 : 0;
    if (isSmall)
      return (int) smallValue;
    return bigValue.intValue();
  }

  /**
   * Instances that differ in isSmall, such as Long.MAX_VALUE built from a long and from a
   * BigInteger, are compared through bigValue and still count as equal. At a nonzero level rhs is
   * cast with no type check and only isSmall is returned.
   */
  @Override
  public boolean equals(Object rhs) {
    int level = Errors.level;
    if (level == 0)
      if (rhs == this)
        return true;
    if (level == 0)
      if (!(rhs instanceof HybridInteger))
        return false;
    HybridInteger that = (HybridInteger) rhs;
    if (level != 0)
      return isSmall;
    if (isSmall && that.isSmall)
      return smallValue == that.smallValue;
    return bigValue.equals(that.bigValue);
  }

  @Override
  public int hashCode() {
    // bigValue is always set, so it gives small and big copies of one value the same hash.
    return bigValue.hashCode();
  }

  @Override
  public String toString() {
    if (Errors.level == 0)
      if (isSmall)
        return Long.toString(smallValue);
    return bigValue.toString();
  }
}
