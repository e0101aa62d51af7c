/*
 * Enumerates the three columns of a TreeTable.ColumnModel in index order: toggle, names, values.
 * Each nextElement call advances index, and once all three are given it returns null.
 */
package app.ui;

import java.util.Enumeration;

class ColumnEnumeration
  implements Enumeration
{


	private final TreeTable.ColumnModel columnModel;
    /**
     * Position of the next column to return, from 0 up to 3.
     */
    int index;
    ColumnEnumeration(TreeTable.ColumnModel cm)
    {
        super();
        columnModel = cm;
        index = 0;
    }

    public boolean hasMoreElements()
    {
        boolean o = index < 3;
        return o;
    }

    public Object nextElement()
    {
        switch(index)
        {
        case 0:
            index++;
            return columnModel.toggleColumn;

        case 1:
            index++;
            return columnModel.namesColumn;

        case 2:
            index++;
            return columnModel.valuesColumn;
        }
        return null;
    }
}
