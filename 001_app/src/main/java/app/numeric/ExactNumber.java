package app.numeric;

/**
 * Number with exact arithmetic; operands of one operation are of the same class.
 */
public interface ExactNumber {
  ExactNumber zero();

  ExactNumber one();

  ExactNumber add(ExactNumber rhs);

  ExactNumber subtract(ExactNumber rhs);

  ExactNumber multiply(ExactNumber rhs);

  ExactNumber divide(ExactNumber rhs);

  ExactNumber gcd(ExactNumber rhs);

  ExactNumber negate();

  int signum();

  int compareTo(ExactNumber rhs);

  double doubleValue();
}
