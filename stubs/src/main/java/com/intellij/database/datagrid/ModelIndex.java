// Stand-in for the host IDE's index of a data grid row or column; holds only what this project calls.
package com.intellij.database.datagrid;

public final class ModelIndex<T> {
  public final int value;

  private ModelIndex(int value) {
    this.value = value;
  }

  public static <T> ModelIndex<T> forRow(int value) {
    return new ModelIndex<>(value);
  }

  public static <T> ModelIndex<T> forColumn(int value) {
    return new ModelIndex<>(value);
  }
}
