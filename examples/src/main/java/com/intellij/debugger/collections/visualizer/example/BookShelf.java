package com.intellij.debugger.collections.visualizer.example;

import java.util.ArrayList;
import java.util.List;

/** The debuggee of the collections viewer example: pauses in pause() with its list of books set. */
public class BookShelf {
  record Book(String title, String author, int year) {}

  public static void main(String[] args) {
    List<Book> books = new ArrayList<>();
    for (int i = 0; i < 1000; i++) books.add(new Book("Volume " + (i + 1), i % 2 == 0 ? "Ann" : "Bo", 1900 + i % 120));
    pause(books);
  }

  static void pause(List<Book> books) {
  }
}
