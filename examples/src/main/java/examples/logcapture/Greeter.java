package examples.logcapture;

/** The debuggee of {@link LogCaptureExample}: prints from two call sites and to stderr. */
public class Greeter {
  public static void main(String[] args) throws Exception {
    for (String name : new String[]{"Ada", "Alan"}) {
      greet(name);
    }
    System.out.println("Done greeting");
    Thread.sleep(300);
    System.err.println("No more names");
  }

  static void greet(String name) {
    System.out.println("Hello, " + name);
  }
}
