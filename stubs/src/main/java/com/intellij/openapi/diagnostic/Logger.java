// Stand-in for the host IDE's logger; holds only what this project calls.
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

/** Writes through java.util.logging under the category's name. */
public class Logger {
  private final java.util.logging.Logger myLogger;

  protected Logger(String category) {
    myLogger = java.util.logging.Logger.getLogger(category);
  }

  public static Logger getInstance(Class<?> cl) {
    // The category is the bare class name. The IDE's logger puts a # before the class name.
    return new Logger(cl.getName());
  }

  public static Logger getInstance(String category) {
    return new Logger(category);
  }

  public boolean isDebugEnabled() {
    return myLogger.isLoggable(Level.FINE);
  }

  public void debug(String message) {
    myLogger.fine(message);
  }

  public void debug(String message, Throwable t) {
    myLogger.log(Level.FINE, message, t);
  }

  public void info(String message) {
    myLogger.info(message);
  }

  public void warn(String message) {
    myLogger.warning(message);
  }

  public void warn(String message, Throwable t) {
    myLogger.log(Level.WARNING, message, t);
  }

  public void warn(Throwable t) {
    myLogger.log(Level.WARNING, String.valueOf(t), t);
  }

  public void error(String message) {
    myLogger.severe(message);
  }

  public void error(Throwable t) {
    myLogger.log(Level.SEVERE, String.valueOf(t), t);
  }

  public void error(String message, Throwable t) {
    myLogger.log(Level.SEVERE, message, t);
  }

  public void error(String message, Attachment... attachments) {
    error(message, null, attachments);
  }

  public void error(String message, Throwable t, Attachment... attachments) {
    StringBuilder text = new StringBuilder(message);
    for (Attachment attachment : attachments) {
      text.append("\n[").append(attachment.getPath()).append("]\n").append(attachment.getDisplayText());
    }
    myLogger.log(Level.SEVERE, text.toString(), t);
  }

  public boolean assertTrue(boolean value) {
    return assertTrue(value, "Assertion failed");
  }

  public boolean assertTrue(boolean value, Object message) {
    if (!value) error(String.valueOf(message), new Throwable());
    return value;
  }
}
