/*
 * Wraps a single long as an immutable exact number: arithmetic returns a new instance with Java
 * long semantics, so add, subtract, multiply, negate and abs wrap silently on overflow. Only gcd
 * and equals consult the shared Errors.level and Errors.flag.
 */
package app.numeric;

import app.reflect.Numbers;

public class LongNumber implements ExactNumber {
  public static final LongNumber ONE = new LongNumber(1);
  public static final LongNumber ZERO = new LongNumber(0);
  private long value;
  public static int operationCount;
  public LongNumber(long value) {
    this.value = value;
  }

  @Override
  public ExactNumber zero() {
    return ZERO;
  }

  @Override
  public ExactNumber one() {
    return ONE;
  }

  @Override
  public ExactNumber add(ExactNumber rhs) {
    LongNumber lng = (LongNumber) rhs;
    LongNumber newLng = new LongNumber(value + lng.longValue());
    return newLng;
  }

  @Override
  public ExactNumber subtract(ExactNumber rhs) {
    LongNumber lng = (LongNumber) rhs;
    LongNumber newLng = new LongNumber(value - lng.longValue());
    return newLng;
  }

  @Override
  public ExactNumber multiply(ExactNumber rhs) {
    LongNumber lng = (LongNumber) rhs;
    LongNumber newLng = new LongNumber(value * lng.longValue());
    return newLng;
  }

  /**
   * Division truncates toward zero; a zero divisor throws ArithmeticException.
   */
  @Override
  public ExactNumber divide(ExactNumber rhs) {
    LongNumber lng = (LongNumber) rhs;
    LongNumber newLng = new LongNumber(value / lng.longValue());
    return newLng;
  }

  /**
   * Euclid's algorithm by remainder. At level 0 the larger operand goes first, so gcd(12, 18) runs
   * (18,12), (12,6), (6,0) and returns 6. Remainders keep the dividend's sign, so results can be
   * negative: gcd(4, -6) returns -2, and gcd(0, 0) returns 0. If Errors.flag is set the loop stops
   * after one step.
   */
  @Override
  public ExactNumber gcd(ExactNumber rhs) {
    int level = Errors.level;
    boolean flag = Errors.flag;
    LongNumber that = (LongNumber) rhs;
    long a, b;
    // start from the larger value
    int larger = value < that.longValue() ? -1 : (value == that.longValue() ? 0 : 1);
    if (level == 0)
      larger = (larger > 0) ? 1 : 0;
    if (larger != 0) {
      a = value;
      b = that.longValue();
    } else {
      a = that.longValue();
      b = value;
    }
    while (b != 0) {
      long _a = a;
      a = b;
      b = _a % b;
      if (flag)
        break;
    }
    return new LongNumber(a);
  }
  @Override
  public int signum() {
    return value < 0 ? -1 : (value == 0 ? 0 : 1);
  }
  /**
   * Negating Long.MIN_VALUE overflows back to itself, so abs and negate return that value
   * unchanged.
   */
  public ExactNumber abs() {
    return new LongNumber(value < 0 ? -value : value);
  }
  @Override
  public ExactNumber negate() {
    return new LongNumber(-value);
  }

  @Override
  public int compareTo(ExactNumber rhs) {
    LongNumber lng = (LongNumber) rhs;
    return Numbers.compare(value, lng.longValue());
  }

  @Override
  public double doubleValue() {
    return value;
  }

  public float floatValue() {
    return (float) value;
  }

  public int intValue() {
    return (int) value;
  }

  public long longValue() {
    return value;
  }

  /**
   * At level 0 this is true for the same value; at other levels the low bit of the raw -1/0/1
   * comparison is returned, so equal values give false and unequal ones true.
   */
  @Override
  public boolean equals(Object rhs) {
    int level = Errors.level;
    if (level == 0)
      if (rhs == this)
        return true;
    if (!(rhs instanceof LongNumber))
      return false;
    LongNumber lng = (LongNumber) rhs;
    int result = lng.longValue() < value ? -1 : (lng.longValue() == value ? 0 : 1);
    if (level == 0)
      result = (result == 0) ? 1 : 0;
    return (result & 1) != 0;
  }

  @Override
  public int hashCode() {
    // Mixes the high and low words the same way as Long.hashCode, so equal values hash alike.
    return (int) (value ^ (value >>> 32));
  }

  @Override
  public String toString() {
    return "" + value;
  }
}
