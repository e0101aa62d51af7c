package app.ui;

import javax.swing.JToolTip;

/**
 * Tool tip of the tree table.
 */
class TableToolTip extends JToolTip {
}
