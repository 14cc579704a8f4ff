package ilog.views.maps.propertysheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ilog.views.maps.LicenceGuard;
import ilog.views.maps.graphic.style.IlvPolylineStyle;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 10: the style property sheet edits a style through its value column, and its inheritance
 * column switches a property between the style's own value and its parent's; a malformed value
 * is refused.
 */
public class IlvMapStylePropertySheetTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    @Test
    public void editsAStyleWithItsInheritanceColumn() throws Exception {
        IlvPolylineStyle parent = new IlvPolylineStyle();
        parent.setForeground(Color.red);
        IlvPolylineStyle style = new IlvPolylineStyle();
        style.setParent(parent);
        IlvMapStylePropertySheet sheet = new IlvMapStylePropertySheet(style);
        sheet.setInheritEnabled(true);
        final List events = new ArrayList();
        sheet.addInheritedListener(new InheritListener() {
            public void inherit(InheritEvent e) {
                events.add(e.getProperty());
            }
        });
        JTable table = sheet.getTable();
        int row = -1;
        for (int i = 0; i < table.getRowCount(); i++)
            if ("foreground".equals(sheet.getPropertyDescriptors()[i].getName()))
                row = i;
        assertTrue(row >= 0);
        assertEquals(Color.red, style.getForeground());
        assertTrue(style.isInherited("foreground"));

        // a value typed in the value column becomes the style's own
        table.setValueAt("blue", row, 2);
        assertEquals(Color.blue, style.getForeground());
        assertFalse(style.isInherited("foreground"));
        assertEquals("#0000ff", table.getValueAt(row, 2));

        // a malformed colour is refused
        table.setValueAt("bleu", row, 2);
        assertEquals(Color.blue, style.getForeground());

        // a click in the inheritance column: the parent's value again
        table.editCellAt(row, 0);
        assertTrue(style.isInherited("foreground"));
        assertEquals(Color.red, style.getForeground());
        assertEquals("[foreground]", events.toString());
        assertEquals("#ff0000", table.getValueAt(row, 2));
    }
}
