package examples.instrumentation;

/** Waits for a line on its input, then takes five steps through the line that the example's breakpoint watches. */
public class Steps {
  public static void main(String[] args) throws Exception {
    System.in.read();
    for (int x = 0; x < 5; x++) {
      step(x);
    }
  }

  static void step(int x) {
    int y = x * 2;
    System.out.println("step " + x + ": y = " + y);
  }
}
