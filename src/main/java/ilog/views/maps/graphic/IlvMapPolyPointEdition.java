package ilog.views.maps.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvObjectInteractorContext;
import ilog.views.IlvPoint;
import ilog.views.IlvPolyPointsEdition;
import ilog.views.IlvPolyPointsInterface;
import ilog.views.IlvPolyPointsSelection;
import ilog.views.IlvTransformer;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * A PolyPoint Edition interactor that changes the cursor to indicate the possible user actions.
 */
public class IlvMapPolyPointEdition
    extends IlvPolyPointsEdition
{
    /**
     * Property to indicate the minimum number of points a poly points object
     * can hold. When not set, no minimum applies.
     */
    public static final String MINIMUM_POINTS =
            "_IlvMapsPolyPointEditionMinimumPoints";
    /**
     * Property to indicate the maximum number of points a poly points object
     * can hold. When not set, no maximum applies.
     */
    public static final String MAXIMUM_POINTS =
            "_IlvMapsPolyPointEditionMaximumPoints";
    
    private Cursor addCursor       = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

    private Cursor removeCursor    = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

    private Cursor moveHandleCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    private Cursor moveObjectCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    
    private Cursor originalCursor;
    private CursorRestorer cursorRestorer;
 
    @Override
    protected void insertPoint(IlvPolyPointsInterface point, IlvPoint p,
                   IlvObjectInteractorContext context)
    {
        Integer maxPoints = (Integer) ((IlvGraphic) point).getProperty(MAXIMUM_POINTS);
        // With no maximum property, inserting is never limited. Otherwise a point is added only
        // while the count is below the maximum.
        if(maxPoints == null || point.getPointsCardinal() < maxPoints.intValue()){
            super.insertPoint(point, p, context);
        }
    }
    
    @Override
    protected void removePoint(IlvPolyPointsInterface point, IlvObjectInteractorContext context)
    {
        Integer nPoints = (Integer) ((IlvGraphic) point).getProperty(MINIMUM_POINTS);
        // With no minimum property, removing is never limited. Otherwise a point is removed only
        // while the count is above the minimum.
        if(nPoints == null || point.getPointsCardinal() > nPoints.intValue()){
            super.removePoint(point, context);
        }
    }
    
    /**
     * Modifies the cursor to indicate the possible user actions.
     * Delegates functionality to superclass.
     */
    @Override
    public boolean processEvent(IlvGraphic obj, AWTEvent e, IlvObjectInteractorContext context) {
        Component src = (Component)e.getSource();

        // One restorer is installed per component. After a mouse move that this interactor did not
        // see, it restores the original cursor.
        if (cursorRestorer == null) {
            cursorRestorer = new CursorRestorer(src);
            src.addMouseMotionListener(cursorRestorer);
        }
        // The restorer is armed on every event so it ignores the move this interactor is handling
        // and reacts only to the move after it.
        cursorRestorer.armSkipNextMove();
        // The cursor is recorded once, before any change, so restoring brings back the component's
        // own cursor rather than an edit cursor.
        if (originalCursor == null)
            originalCursor = src.getCursor();

        // The restorer is still armed even when the object is not a selection, and such events are
        // not passed to the superclass.
        if (!(obj instanceof IlvPolyPointsSelection))
            return false;
        IlvPolyPointsSelection sel = (IlvPolyPointsSelection)obj;

        if (e.getID() == MouseEvent.MOUSE_MOVED) {
            MouseEvent me = (MouseEvent)e;
            boolean modifier = me.isControlDown();
            IlvTransformer t = context.getTransformer();   

            // retrieve the handle number at this position
            int h = sel.getHandle(new IlvPoint(me.getX(),me.getY()), t); 
            // With Ctrl held, a move over a handle shows the remove cursor and a move elsewhere
            // shows the add cursor.
            if(modifier) {
                if(h == -1) src.setCursor(addCursor);
                else src.setCursor(removeCursor);
            } else {
                // if the point corresponds to a handle, use the "move handle cursor"
                if(h != -1) src.setCursor(moveHandleCursor);
                // if the point corresponds to the object, use the "move object cursor"
                else src.setCursor(moveObjectCursor);
            }
        }
        return super.processEvent(obj, e, context);
    }

    /**
     * Returns the following cursor while adding a point.
     */
    public Cursor getAddCursor() { return addCursor; }

    /**
     * Sets the following cursor while adding a point.
     * <br>Default value is Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR)
     */
    public void setAddCursor(Cursor crs) {
        addCursor = crs;
    }

    /**
     * Returns the following cursor while moving a handle.
     */
    public Cursor getMoveHandleCursor() { return moveHandleCursor; }

    /**
     * Sets the following cursor while moving a handle.
     * <br>Default value is Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)
     */
    public void setMoveHandleCursor(Cursor crs) {
        moveHandleCursor = crs;
    }

    /**
     * Returns the following cursor while moving the object.
     */
    public Cursor getMoveObjectCursor() { return moveObjectCursor; }

    /**
     * Sets the following cursor while moving the object.
     * <br>Default value is Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)
     */
    public void setMoveObjectCursor(Cursor crs) {
        moveObjectCursor = crs;
    }

    /**
     * Returns the following cursor while removing a point.
     */
    public Cursor getRemoveCursor() { return removeCursor; }

    /**
     * Sets the following cursor while removing a point.
     * <br>Default value is Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
     */
    public void setRemoveCursor(Cursor crs) {
        removeCursor = crs;
    }

    class CursorRestorer implements MouseMotionListener {
        Component component;
        boolean skipNextMove = false;

        CursorRestorer(Component component) {
            this.component = component;
        }

        void armSkipNextMove() { 
            skipNextMove = true;
        }

        public void mouseDragged(MouseEvent e) {}
        /**
         * A move right after an armed event is ignored. The next one means this interactor no
         * longer receives events, so the cursor is restored and the listener removes itself.
         */
        public void mouseMoved(MouseEvent e) {
            if (skipNextMove)
                skipNextMove = false;
            else {
                component.setCursor(originalCursor);
                component.removeMouseMotionListener(cursorRestorer);
                // Clearing the field lets the next processEvent install a new restorer.
                // originalCursor is kept, so later restores reuse the first cursor that was
                // recorded.
                cursorRestorer = null;
            }
   
        }
    };
}
