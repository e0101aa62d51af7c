// Stand-in for the host IDE's data grid columns and rows; holds only what this project calls.
package com.intellij.database.datagrid;

public interface DataConsumer {
  class Column implements GridColumn {
    public final int columnIndex;
    public final String name;
    public final int type;
    public final String typeName;
    public final String clazz;

    public Column(int columnIndex, String name, int type, String typeName, String clazz) {
      this.columnIndex = columnIndex;
      this.name = name;
      this.type = type;
      this.typeName = typeName;
      this.clazz = clazz;
    }

    @Override
    public String getName() {
      return name;
    }
  }

  final class Row implements GridRow {
    private final int rowNum;
    private final Object[] values;

    private Row(int rowNum, Object[] values) {
      this.rowNum = rowNum;
      this.values = values;
    }

    public static Row create(int rowNum, Object[] values) {
      return new Row(rowNum, values);
    }

    @Override
    public int getRowNum() {
      return rowNum;
    }

    @Override
    public Object getValue(int columnIndex) {
      return columnIndex < values.length ? values[columnIndex] : null;
    }
  }
}
