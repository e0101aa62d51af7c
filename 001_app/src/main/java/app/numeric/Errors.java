package app.numeric;

/**
 * Shared switches of the numeric classes; the defaults are the normal mode.
 */
public class Errors {
  public static int level;
  public static boolean flag;
}
