/*
 * A program for the debugger tests to pause: its static fields hold an int array, an empty array,
 * 250 records with age equal to their index, a list containing a null, and a string, and it stops
 * in the empty stop().
 */
package com.intellij.debugger.collections.visualizer.jvm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The debuggee: pauses in stop() with the collections below set. */
public class CollectionsDebuggee {
  record Person(String name, int age) {}

  static int[] INTS = {10, 20, 30};
  static Object[] EMPTY = {};
  static List<Person> PEOPLE = new ArrayList<>();
  static List<String> NAMES = Arrays.asList("a", null, "c");
  static String TEXT = "text";

  static {
    for (int i = 0; i < 250; i++) PEOPLE.add(new Person("p" + i, i));
  }

  public static void main(String[] args) {
    stop();
  }

  static void stop() {
  }
}
