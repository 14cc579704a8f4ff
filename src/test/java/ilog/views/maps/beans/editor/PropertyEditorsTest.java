package ilog.views.maps.beans.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.rendering.IlvIntervalColorModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.geom.Rectangle2D;
import java.awt.image.IndexColorModel;
import java.beans.PropertyEditor;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 10: the property editors of the map beans turn values into text and back, and through
 * their custom editors; a malformed text is refused.
 */
public class PropertyEditorsTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    /**
     * The text must be rejected with IllegalArgumentException, and the editor's value must be
     * unchanged afterwards.
     */
    static void refused(PropertyEditor editor, String text) {
        Object before = editor.getValue();
        try {
            editor.setAsText(text);
            fail(editor.getClass().getName() + " took " + text);
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(before, editor.getValue());
    }

    /**
     * Collects every component of the type, depth-first in component order, so get(0) is the first
     * in that order. It also looks inside components that match.
     */
    static java.util.List all(Container c, Class type, java.util.List found) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component child = c.getComponent(i);
            if (type.isInstance(child))
                found.add(child);
            if (child instanceof Container)
                all((Container) child, type, found);
        }
        return found;
    }

    @Test
    public void editorsTurnValuesIntoTextAndBack() throws Exception {
        // latitude and longitude, in radians, as DMS text
        IlvLatitudeEditor lat = new IlvLatitudeEditor();
        // Values are radians: 48.5 degrees shows as 48°30'N.
        lat.setValue(Double.valueOf(Math.toRadians(48.5)));
        assertEquals("48\u00b030'N", lat.getAsText());
        IlvLongitudeEditor lon = new IlvLongitudeEditor();
        // A negative longitude shows as W without a sign; 2.25 degrees is 2°15'.
        lon.setValue(Double.valueOf(Math.toRadians(-2.25)));
        assertEquals("2\u00b015'W", lon.getAsText());
        // 3°45'E parses back to 3.75 degrees, in radians.
        lon.setAsText("3\u00b045'E");
        assertEquals(Math.toRadians(3.75), ((Double) lon.getValue()).doubleValue(), 1e-9);
        refused(lat, "north");

        // alpha (shown as a transparency), percent
        IlvAlphaPropertyEditor alpha = new IlvAlphaPropertyEditor();
        // The text shows transparency, 1 - alpha: 0.25 gives 75%.
        alpha.setValue(Float.valueOf(0.25f));
        assertEquals("75%", alpha.getAsText());
        // Plain text is read as the alpha itself, not as a transparency or a percent.
        alpha.setAsText("0.5");
        assertEquals(0.5f, ((Float) alpha.getValue()).floatValue(), 0);
        refused(alpha, "half");
        IlvPercentPropertyEditor percent = new IlvPercentPropertyEditor();
        percent.setValue(Double.valueOf(0.75));
        assertEquals("75%", percent.getAsText());
        ((JSlider) all((Container) percent.getCustomEditor(), JSlider.class, new java.util.ArrayList()).get(0)).setValue(120);
        assertEquals(1.2, ((Double) percent.getValue()).doubleValue(), 1e-9);

        // linear unit
        LinearUnitEditor unit = new LinearUnitEditor();
        unit.setAsText(IlvLinearUnit.KILOMETER.getName());
        assertSame(IlvLinearUnit.KILOMETER, unit.getValue());
        assertEquals(IlvLinearUnit.KILOMETER.getName(), unit.getAsText());

        // marker types
        MarkerTypeEditor markers = new MarkerTypeEditor();
        // Spaces around the separator are accepted. The text given back has none and its own
        // order.
        markers.setAsText("Square | Circle");
        assertEquals(Integer.valueOf(5), markers.getValue());
        assertEquals("Circle|Square", markers.getAsText());
        IlvMarkerEditor marker = new IlvMarkerEditor();
        // A tag's value is not its index: the third tag gives 4.
        marker.setAsText(marker.getTags()[2]);
        assertEquals(Integer.valueOf(4), marker.getValue());

        // tagged ints
        ScaleStyleEditor scale = new ScaleStyleEditor();
        // A two-word tag still names one value.
        scale.setAsText("Dash Odd");
        assertEquals(Integer.valueOf(3), scale.getValue());
        refused(scale, "Wavy");
        CoordinateDisplayModeEditor mode = new CoordinateDisplayModeEditor();
        mode.setValue(Integer.valueOf(1));
        assertEquals("DMS", mode.getAsText());
        AlignmentPropertyEditor align = new AlignmentPropertyEditor();
        align.setAsText("Center");
        assertEquals("Center", align.getAsText());

        // bounds, in radians, shown as DMS text, edited in its corner fields
        IlvBoundsPropertyEditor bounds = new IlvBoundsPropertyEditor();
        // x and y are the west and south edges. A width of 13 and a height of 9 degrees put east
        // at 8 E and north at 51 N.
        bounds.setValue(new Rectangle2D.Double(Math.toRadians(-5), Math.toRadians(42), Math.toRadians(13), Math.toRadians(9)));
        // The text runs from the south-west corner to the north-east one.
        assertEquals("N42\u00b000'00.00\" W005\u00b000'00.00\" -> N51\u00b000'00.00\" E008\u00b000'00.00\"",
                     bounds.getAsText());
        // the north field, at the top of the corner fields
        JTextField north = (JTextField) all((Container) bounds.getCustomEditor(), JTextField.class,
                                            new java.util.ArrayList()).get(0);
        assertEquals("N51\u00b000'00.00\"", north.getText());
        // Editing north to 50.5 degrees must move only maxY; the south edge stays at 42.
        north.setText("N50\u00b030'00.00\"");
        north.postActionEvent();
        Rectangle2D edited = (Rectangle2D) bounds.getValue();
        assertEquals(Math.toRadians(50.5), edited.getMaxY(), 1e-9);
        assertEquals(Math.toRadians(42), edited.getMinY(), 1e-9);
        // A malformed field leaves the very same value object in place.
        north.setText("N5x");
        north.postActionEvent();
        assertSame(edited, bounds.getValue());
    }

    /** A string array gives code that builds it, and an emptied list gives empty text. */
    @Test
    public void stringArrayEditorWritesCodeAndEmptyText() throws Exception {
        StringArrayEditor strings = new StringArrayEditor();
        strings.setAsText("a,b");
        // "a,b" splits on the comma into two strings.
        assertEquals("new java.lang.String[]{\"a\",\"b\"}", strings.getJavaInitializationString());
        // Emptying the text gives empty text back.
        strings.setAsText("");
        assertEquals("", strings.getAsText());
    }

    @Test
    public void colourModelEditorsChangeTheModel() throws Exception {
        IlvColorModelPropertyEditor editor = new IlvColorModelPropertyEditor();
        // Five colours and three limits, the limits in descending order.
        IlvIntervalColorModel relief = new IlvIntervalColorModel(
            new Color[] { Color.white, Color.white, Color.green, Color.blue, Color.blue },
            new short[] { 1000, 200, 0 });
        editor.setValue(relief);
        // The text names only the model class.
        assertEquals("IlvIntervalColorModel", editor.getAsText());
        Container c = (Container) editor.getCustomEditor();
        // the list of limits is titled from the bundle of the model's package
        java.util.List titles = new java.util.ArrayList();
        java.util.List panels = all(c, JComponent.class, new java.util.ArrayList());
        for (int i = 0; i < panels.size(); i++)
            if (((JComponent) panels.get(i)).getBorder() instanceof TitledBorder)
                titles.add(((TitledBorder) ((JComponent) panels.get(i)).getBorder()).getTitle());
        assertTrue(titles.toString(), titles.contains("Altitudes"));
        JList rows = (JList) all(c, JList.class, new java.util.ArrayList()).get(0);
        JTextField altitude = null;
        java.util.List fields = all(c, JTextField.class, new java.util.ArrayList());
        // The altitude field is the editable text field outside the colour chooser; the last one
        // found is used.
        for (int i = 0; i < fields.size(); i++)
            if (((JTextField) fields.get(i)).isEditable()
                && SwingUtilities.getAncestorOfClass(JColorChooser.class, (Component) fields.get(i)) == null)
                altitude = (JTextField) fields.get(i);
        // Row 1 edits limits[1].
        rows.setSelectedIndex(1);
        altitude.setText("300");
        altitude.postActionEvent();
        short[] limits = ((IlvIntervalColorModel) editor.getValue()).getLimits();
        assertEquals(300, limits[1]);
        // "3oo" is not a number, so the limit stays 300 and the field shows 300 again.
        altitude.setText("3oo");
        altitude.postActionEvent();
        assertEquals(300, ((IlvIntervalColorModel) editor.getValue()).getLimits()[1]);
        assertEquals("300", altitude.getText());

        IlvColorModelPropertyEditor indexEditor = new IlvColorModelPropertyEditor();
        // Two entries of 8 bits each.
        indexEditor.setValue(new IndexColorModel(8, 2, new byte[] { 0, (byte) 255 }, new byte[] { 0, 0 }, new byte[] { 0, 0 }));
        assertEquals("IndexColorModel", indexEditor.getAsText());
        IlvIndexColorModelEditor swatches = (IlvIndexColorModelEditor) indexEditor.getCustomEditor();
        ((JRadioButton) all(swatches, JRadioButton.class, new java.util.ArrayList()).get(1)).doClick();
        swatches.colorChooser.setColor(Color.yellow);
        IndexColorModel changed = (IndexColorModel) indexEditor.getValue();
        assertEquals(Color.yellow.getRGB(), changed.getRGB(1));
        // Entry 0 is left as it was.
        assertEquals(Color.black.getRGB(), changed.getRGB(0));
    }
}
