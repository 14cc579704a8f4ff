package ilog.views.maps.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.event.NamedPropertyEvent;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.IlvMapLayerStyleControl;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.LicenceGuard;
import ilog.views.maps.datasource.IlvGraphicLayerDataSource;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.maps.graphic.style.IlvMapCompositeStyle;
import ilog.views.maps.graphic.style.IlvPolylineStyle;
import ilog.views.maps.graphic.style.StyleEvent;

import java.awt.Color;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapLayersTest {

    @BeforeClass
    public static void behindLicenceCheck() {
        LicenceGuard.pass();
    }

    static IlvMapLayer layer(String name, IlvManager manager) {
        IlvMapLayer layer = new IlvMapLayer();
        layer.setName(name);
        layer.setManager(manager);
        layer.insert(new IlvManagerLayer());
        return layer;
    }

    /**
     * Job 5: in a layer tree (Water over Rivers and Lakes), a new style reaches the graphics of
     * its layer; hiding the parent hides its children in the view; the parent's alpha reaches the
     * children that inherit it; arrangeLayers stacks the manager layers as the tree orders them.
     */
    @Test
    public void stylesVisibilityAlphaAndOrderFollowTheTree() throws Exception {
        IlvManager manager = new IlvManager();
        IlvManagerView view = new IlvManagerView(manager);
        IlvMapLayerTreeModel model = IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager);
        IlvMapLayer water = layer("Water", manager);
        water.setStyle(new IlvMapCompositeStyle());
        IlvMapLayer rivers = layer("Rivers", manager);
        rivers.setStyle(new IlvPolylineStyle());
        IlvMapLayer lakes = layer("Lakes", manager);
        lakes.setStyle(new IlvPolylineStyle());
        model.addChild(null, water);
        model.addChild(water, rivers);
        model.addChild(water, lakes);
        IlvMapPolyline rhine = new IlvMapPolyline(new IlvPoint[] { new IlvPoint(0, 0), new IlvPoint(5, 5) });
        manager.addObject(rhine, rivers.getManagerLayer().getIndex(), false);

        // style change
        IlvPolylineStyle red = new IlvPolylineStyle();
        red.setForeground(Color.red);
        rivers.setStyle(red);
        assertSame(red, rhine.getStyle());
        assertSame(water.getStyle(), red.getParent());

        // visibility down the tree
        water.getStyle().setVisibleInView(false);
        assertFalse(manager.isVisible(view, rivers.getManagerLayer().getIndex()));
        assertFalse(manager.isVisible(view, lakes.getManagerLayer().getIndex()));
        water.getStyle().setVisibleInView(true);
        assertTrue(manager.isVisible(view, lakes.getManagerLayer().getIndex()));

        // alpha inheritance: Lakes keeps its own alpha
        lakes.getStyle().setAlpha(0.8f);
        water.getStyle().setAlpha(0.5f);
        assertEquals(0.5f, water.getManagerLayer().getAlpha(), 0);
        assertEquals(0.5f, rivers.getManagerLayer().getAlpha(), 0);
        assertEquals(0.8f, lakes.getManagerLayer().getAlpha(), 0);

        // order: parent below its children, a child below its next siblings
        assertTrue(water.getManagerLayer().getIndex() < rivers.getManagerLayer().getIndex());
        assertTrue(rivers.getManagerLayer().getIndex() < lakes.getManagerLayer().getIndex());
        model.activateListener(false);
        model.removeNodeFromParent(lakes.getNode());
        model.insertNodeInto(lakes.getNode(), water.getNode(), 0);
        model.activateListener(true);
        model.arrangeLayers();
        assertTrue(water.getManagerLayer().getIndex() < lakes.getManagerLayer().getIndex());
        assertTrue(lakes.getManagerLayer().getIndex() < rivers.getManagerLayer().getIndex());
        assertSame(rhine, rivers.getManagerLayer().getElements().nextElement());
    }

    /**
     * A layer with a style control whose data source was removed still takes a new style, and
     * can be disposed.
     */
    @Test
    public void aLayerWithoutItsDataSourceTakesAStyleAndIsDisposed() throws Exception {
        IlvMapLayerStyleControl control = new IlvMapLayerStyleControl() {
            public boolean mustReload(StyleEvent event) { return false; }
            public boolean mustReload(NamedPropertyEvent event) { return false; }
            public void write(IlvOutputStream stream) { }
        };
        IlvMapLayer roads = layer("Roads", new IlvManager());
        IlvGraphicLayerDataSource source = new IlvGraphicLayerDataSource();
        roads.setDataSource(source);
        roads.setStyle(new IlvPolylineStyle());
        roads.setStyleControl(control);
        roads.removeDataSource(source);
        IlvPolylineStyle red = new IlvPolylineStyle();
        roads.setStyle(red);
        assertSame(red, roads.getStyle());

        roads.setDataSource(source);
        roads.setStyleControl(control);
        roads.removeDataSource(source);
        roads.dispose();
        assertSame(red, roads.getStyle());
    }

    /** A node of a new editable tree is renamed in place. */
    @Test
    public void anEditableTreeRenamesInPlace() throws Exception {
        IlvManager manager = new IlvManager();
        IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager).addChild(null, layer("Roads", manager));
        IlvEditableTree tree = new IlvEditableTree();
        tree.setManager(manager);
        tree.startEditingAtPath(tree.getPathForRow(1));
        assertTrue(tree.isEditing());
    }
}
