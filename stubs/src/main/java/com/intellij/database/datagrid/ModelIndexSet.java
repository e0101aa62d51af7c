// Stand-in for the host IDE's set of data grid indices; holds only what this project calls.
package com.intellij.database.datagrid;

import java.util.ArrayList;
import java.util.List;

public final class ModelIndexSet<T> {
  private final int[] values;

  private ModelIndexSet(int[] values) {
    this.values = values;
  }

  public static <T> ModelIndexSet<T> forRows(int... values) {
    return new ModelIndexSet<>(values);
  }

  public static <T> ModelIndexSet<T> forColumns(int... values) {
    return new ModelIndexSet<>(values);
  }

  public List<ModelIndex<T>> asList() {
    List<ModelIndex<T>> result = new ArrayList<>();
    for (int value : values) result.add(ModelIndex.forRow(value));
    return result;
  }
}
