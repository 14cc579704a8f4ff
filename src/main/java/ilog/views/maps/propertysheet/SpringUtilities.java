package ilog.views.maps.propertysheet;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Helpers for containers laid out by a <code>SpringLayout</code>.
 */
public class SpringUtilities {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private SpringUtilities() {
    }

    /**
     * Lays out the first <code>rows * cols</code> components of
     * <code>parent</code> in a grid, row by row. Each column is as wide as its
     * widest component and each row as high as its highest component; the
     * parent is sized to hold the grid.
     * @param parent   The container, whose layout must be a <code>SpringLayout</code>.
     * @param rows     The number of rows.
     * @param cols     The number of columns.
     * @param initialX The x location of the grid.
     * @param initialY The y location of the grid.
     * @param xPad     The horizontal gap between columns.
     * @param yPad     The vertical gap between rows.
     */
    public static void makeCompactGrid(Container parent,
                                       int rows, int cols,
                                       int initialX, int initialY,
                                       int xPad, int yPad) {
        // Checked before any cast, so a wrong layout fails here instead of inside the loops.
        if (!(parent.getLayout() instanceof SpringLayout)) {
            throw new IllegalArgumentException("The layout of the container is not a SpringLayout");
        }
        SpringLayout layout = (SpringLayout) parent.getLayout();
        // When the parent has fewer components than the grid, the last row is partial and the "r *
        // cols + c < count" tests skip its empty cells. Example: 7 components in a 3 x 3 grid
        // leave cells 7 and 8 without constraints.
        int count = Math.min(rows * cols, parent.getComponentCount());

        // columns: same x and width for the cells of a column
        Spring x = Spring.constant(initialX);
        for (int c = 0; c < cols; c++) {
            Spring width = Spring.constant(0);
            // The widest cell is found before any width is set, since setting a width changes the
            // spring that getWidth returns.
            for (int r = 0; r < rows && r * cols + c < count; r++) {
                width = Spring.max(width, cell(parent, layout, r, c, cols).getWidth());
            }
            for (int r = 0; r < rows && r * cols + c < count; r++) {
                SpringLayout.Constraints cell = cell(parent, layout, r, c, cols);
                cell.setX(x);
                cell.setWidth(width);
            }
            // After the last column x lies one xPad beyond it, and the parent's east edge is
            // placed there.
            x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
        }

        // rows: same y and height for the cells of a row
        Spring y = Spring.constant(initialY);
        for (int r = 0; r < rows; r++) {
            Spring height = Spring.constant(0);
            for (int c = 0; c < cols && r * cols + c < count; c++) {
                height = Spring.max(height, cell(parent, layout, r, c, cols).getHeight());
            }
            for (int c = 0; c < cols && r * cols + c < count; c++) {
                SpringLayout.Constraints cell = cell(parent, layout, r, c, cols);
                cell.setY(y);
                cell.setHeight(height);
            }
            y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
        }

        // the parent ends one pad after the last column and row
        SpringLayout.Constraints pc = layout.getConstraints(parent);
        pc.setConstraint(SpringLayout.SOUTH, y);
        pc.setConstraint(SpringLayout.EAST, x);
    }

    private static SpringLayout.Constraints cell(Container parent, SpringLayout layout,
                                                 int row, int col, int cols) {
        // Components are taken row by row: row 1, column 2 of a 3-column grid is component 5.
        Component c = parent.getComponent(row * cols + col);
        return layout.getConstraints(c);
    }
}
