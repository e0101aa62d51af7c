// Stand-in for the host IDE's origin of a data grid request; holds only what this project calls.
package com.intellij.database.datagrid;

public class GridRequestSource {
}
