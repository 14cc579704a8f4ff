package ilog.views.maps.label;

import ilog.views.IlvApplyObject;
import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.event.ManagerLayerEvent;
import ilog.views.event.ManagerLayerInsertedEvent;
import ilog.views.event.ManagerLayerListener;
import ilog.views.event.ManagerLayerMovedEvent;
import ilog.views.event.ManagerLayerRemovedEvent;
import ilog.views.event.TransformerChangedEvent;
import ilog.views.event.TransformerListener;
import ilog.views.graphic.IlvMarker;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapInputStream;
import ilog.views.maps.beans.IlvMapLayer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A manager layer that computes and renders the labels of selected map layers.
 * <p>
 * Labels are computed in a background thread after a refresh delay, unless the
 * manager is synchronous, in which case they are computed while painting.
 * <p>
 * This class provides the following features:
 * -to place labels around points, on lines, or in a surface <br>
 * -to add forbidden areas in which labels will not be placed <br>
 * -to draw the labels through a triple buffer
 */
public class IlvMapLabelManager
    extends     IlvManagerLayer
    implements  ActionListener{

    private static final long serialVersionUID = -8833490324864070900L;

    //  ---------------------------------------------------------------------------
    ManagerLayerListener layerListener = new ManagerLayerListener() {
       
        @Override
         public void layerInserted(ManagerLayerInsertedEvent event) {
            // This listener removes itself once the label layer is inserted, so it fires at most
            // once.
            if (event.getLayer() == IlvMapLabelManager.this) {
                event.getManager().removeManagerLayerListener(layerListener);
            }
        }

        @Override
         public void layerRemoved(ManagerLayerRemovedEvent event) {
        }

        @Override
         public void layerMoved(ManagerLayerMovedEvent event) {
        }
        
        @Override
         public void layerChanged(ManagerLayerEvent event) {
        }
    } ;
 
    ManagerLayerListener skipLayerListener ;

    private boolean          initialized ;
    private Rectangle        bounds ;
    private IlvTransformer   transformer ;

    /**
     * The labels.
     **/
    private ArrayList        labels ;
    /**
     * The list containing the labels being computed.
     **/
    private ArrayList        pendingLabels ;

    private Timer            delayTimer ;

    private boolean          refreshRequested = false ;

    private ComputeThread    computeThread ;

    private IlvMapLabelFactory           labelFactory = null ;
    private IlvLabelingAreas  labelingAreas = null ;
    private Vector         forbiddenAreas = new Vector() ;

    private boolean          allowLabelPointOverlap = true ;
    private boolean          forceLabelAntialiasing = true ;

    private BufferedImage tripleBufferImage = null ;

    private boolean tripleBufferValid = false ;
    private Rectangle tripleBufferBounds = null ;
    private boolean tripleBuffered = false ;
    private Graphics2D tripleBufferGraphics = null ;

    /**
     * The list containing the maplayers for which we want to process labels.
     */
    private ArrayList displayedLayers = new ArrayList();
    private boolean synchronous;
    private IlvManagerView    view ;
    private int               refreshDelay ;

    void clearBounds() {
        bounds = null ;
    }

    ArrayList getLabels() {
        return this.labels ;
    }

    ArrayList getPendingLabels() {
        return this.pendingLabels ;
    }

    ComputeThread getComputeThread() {
        return this.computeThread ;
    }

   IlvLabelingAreas getLabelingAreas() {
      return  labelingAreas ;
   }

   Graphics2D getTripleBufferGraphics(){
       return tripleBufferGraphics;
   }

   /**
    * Creates a label manager.
    * @param view the view associated with the manager's
    * @param factory the label factory
    * @param delay the delay updates in order to compute correctly all labels
    * during a new state
    * 
    */
   public IlvMapLabelManager(IlvManagerView view, IlvMapLabelFactory factory,int delay) {
		initialize(view, factory, delay);
	}

    public IlvMapLabelManager() {
    	super();
	}

    /**
	 * Initialize the label manager.
	 * @param view the view associated with the manager's
	 * @param factory the label factory
	 * @param delay the delay updates in order to compute correctly all labels
	 *            during a new state
	 */
	void initialize(IlvManagerView view, IlvMapLabelFactory factory,
			int delay) {
		// Initialization runs only once. start() sets the flag as well.
		if (initialized) {
			return;
		}
		labelFactory = factory;
		// Setting synchronous mode before initialize means no timer or thread is ever created.
		// stop(), start() and actionPerformed rely on that split.
		if (!this.isSynchronous()) {
			delayTimer = new Timer(delay, this);
			refreshDelay = delay;
			delayTimer.setRepeats(false);

			computeThread = new ComputeThread();
			computeThread.setName("Labeler");
			// The thread runs just below normal priority so label work gives way to the event
			// thread.
			computeThread.setPriority(Thread.NORM_PRIORITY - 1);
			computeThread.start();
		}
		this.view = view;
		if (this.view != null && !this.isSynchronous()) {
			this.view.addTransformerListener(transformerListener);
		}
		initialized = true;
	}

   /**
    * Gets the view associated with the map label manager.
    * @return the view associated with the map label manager.
    */
    IlvManagerView getView(){
        return view ;
    }

    /**
     * Gets the skip layer listener
     */
    ManagerLayerListener getSkipLayerListener() {
        if (skipLayerListener == null)
        {
            skipLayerListener = new ManagerLayerListener() {
            
                @Override
                 public void layerInserted(ManagerLayerInsertedEvent event) {
                    IlvManagerLayer layer = event.getLayer();
                    // Getting an index of -1 means the layer is not actually in a manager yet. The
                    // marker property is set and the listener removed only on a real insertion.
                    if (layer == IlvMapLabelManager.this && layer.getIndex() != -1) {
                        layer.setProperty("SkipMapLayerCreationPropertyName", new Object());
                        getManager().removeManagerLayerListener(skipLayerListener);
                    }
                }

                @Override
                 public void layerRemoved(ManagerLayerRemovedEvent event) {
                }

                @Override
                 public void layerMoved(ManagerLayerMovedEvent event) {
                }
                
                @Override
                 public void layerChanged(ManagerLayerEvent event) {
                }
            };    
             
        }
        
        return skipLayerListener;
    }

    /**
     * Reads an IlvMapLabelManager from an input stream.
     * @param stream the input stream to read from.
     */
    public IlvMapLabelManager(IlvInputStream stream)
        throws IlvReadFileException {
        super(stream) ;
        if (stream instanceof IlvMapInputStream)
        {
            Boolean b = ((IlvMapInputStream)stream).isGeneratingImage();
            if (b != null && b.booleanValue())
                this.setSynchronous(true);
        }
        setName("__IlvMapLabelManager");
    }

    /**
     * Writes a IlvMapLabelManager to an output stream.
     * <p>
     * Currently, this method does nothing.
     * @param stream the output stream to write to.
     */
    public void write(IlvOutputStream stream)
        throws IOException {
        
    }

    /**
     * Stops the labeler.
     * <p>
     * The refresh timer is stopped, and any work being done in the label thread
     * is cancelled before the thread is stopped. To resume rendering,
     * use the {@link #start()} method.
     */
    public void stop() {
        // stop() assumes a matching start or initialize. Calling it twice fails on the null timer.
        if (this.isSynchronous()) return;
        // Stop refresh timer
        delayTimer.stop() ;
        delayTimer = null ;
        // Stop compute thread
        computeThread.stopThread();
        computeThread.cancelWork();
        // If interrupted, computeThread is left set even though it has been told to stop.
        try {
            computeThread.join() ;
            computeThread = null ;
        } catch (InterruptedException e) {
        }
    }

    /**
     * Starts the labeler.
     * <p>The labeler creates a timer and a thread to compute the labels, and
     * starts listening to transformer changes of the view.
     * <p>See {@link #stop()} to stop the labeler, before calling <code>start()</code>.
     */
    public void start() {
        if (this.isSynchronous()) return;
        // start() is meant to follow stop(). It reuses the last delay and adds the transformer
        // listener again without removing any earlier one.
        delayTimer = new Timer(refreshDelay, this) ;
        delayTimer.setRepeats(false);
        
        computeThread = new ComputeThread();
        computeThread.setName("Labeler");
        computeThread.setPriority(Thread.NORM_PRIORITY - 1);
        computeThread.start();
        
        if (view != null)
            view.addTransformerListener(transformerListener);
        initialized = true;
    }

    /**
     * Disposes all resources used by the labeler.
     */
    public void dispose() {
        if (delayTimer != null) {
            delayTimer.stop() ;
            delayTimer = null ;
        }
        if (computeThread != null) {
            computeThread.stopThread();
            try {
                computeThread.join() ;
                computeThread = null ;
            } catch (InterruptedException e) {
            }
        }

        labelFactory = null ;
      if (view != null)
          view.removeTransformerListener(transformerListener);
      displayedLayers.clear();
    }

    /**
     * Sets the refresh delay in milliseconds.
     * @param delay the label refresh delay in milliseconds
     */
    public void setRefreshDelay(int delay) {
        // The new delay is kept for start() and also reaches a timer that already exists.
        refreshDelay = delay;
        if (delayTimer != null) {
            delayTimer.setInitialDelay(delay) ;
            delayTimer.setDelay(delay) ;
        }
    }

    /**
     * Forces labels to be recomputed.
     */
    public void forceLabelRefresh(){
        refreshRequested = true ;
        // The labels are cleared on the caller's thread while the compute thread may be reading
        // them.
        if (labels != null)
            labels.clear() ;
    }

    /**
     * Gets the current label factory.
     * <p>
     * The label factory is a call-back used to create labels located around points
     * on lines and in surfaces.
     * @return the current label factory.
     */
    public IlvMapLabelFactory getLabelFactory() {
        return labelFactory ;
    }

    /**
     * Sets the label factory that will be used to create labelling labels, i.e., labels
     * located around graphic objects.
     * @param factory the new label factory to use.
     */
    public void setLabelFactory(IlvMapLabelFactory factory) {
        labelFactory = factory ;
    }

    /**
     * Timer implementation
     */
    public void actionPerformed(ActionEvent e) {
      // Fired once per timer restart. If the thread is mid-computation the notify has no waiter
      // and is lost.
      synchronized (computeThread) { computeThread.notify();}
    }

    /**
     * Computes the set of labels and fill this.labelingAreas.
     */
    void computeLabels(IlvManagerView view) {
        // Save current bounds
        bounds = view.visibleRect();
           
        labelingAreas = new IlvLabelingAreas(bounds);
        //Add the forbidden area        
        for (int i = 0; i < forbiddenAreas.size(); i++) {
        	labelingAreas.add((Rectangle2D) forbiddenAreas.elementAt(i));
		}
        
        labelCount = 0 ;

		// Create pending labels array
		pendingLabels = new ArrayList();

		IlvTransformer trans = view.getTransformer();
		IlvManager mgr = view.getManager();
		// The rectangle covers the view bounds. The rectangle is
		// then mapped into manager coordinates for the intersection query.
		IlvRect vbbox = new IlvRect(bounds.x, bounds.y, bounds.width,
				bounds.height);
		IlvRect box = new IlvRect(vbbox);
		trans.boundingBox(vbbox, true);

		// Iterate through the displayed map layers
		for (Iterator iter = displayedLayers.iterator(); iter.hasNext();) {
			IlvMapLayer mapLayer = (IlvMapLayer) iter.next();
			IlvManagerLayer mgrLayer = mapLayer.getManagerLayer();
			if (mgrLayer == null)
				continue;
			int layerIndex = mgrLayer.getIndex();
			// Synchronous mode labels every listed layer whether or not it is visible in the view.
			if (this.isSynchronous() || mgr.isVisible(view, layerIndex)) {
				LinkedHashSet areaLabel = new LinkedHashSet();
				LinkedHashSet pointLabel = new LinkedHashSet();
				LinkedHashSet lineLabel = new LinkedHashSet();

				// Apply on graphic objects of current layer
				collector.graphics.clear();
				mgrLayer.mapIntersects(vbbox, box, collector, null, trans);
				int siz = collector.graphics.size();
				for (int i = 0; i < siz; i++) {
					IlvGraphic obj = (IlvGraphic) collector.graphics.get(i);
					//add marker rectangle to forbidden areas
					if (!isAllowLabelPointOverlap()) {
						if (obj instanceof IlvMarker) {
							IlvMarker marker = (IlvMarker) obj;
							IlvPoint pt = marker.getPoint();
							trans.apply(pt);
							int markerSize = marker.getSize();
							markerSize += 1;
							getLabelingAreas().add(
									new Rectangle(pt.xFloor() - markerSize / 2,
											pt.yFloor() - markerSize / 2,
											markerSize, markerSize));
						}
					}
					IlvMapLabelingLabel[] labels = getLabelFactory().getGisLabel(
							obj);
					// the factory may return no labels, and the array may contain null entries
					if (labels != null) {
						// This counts graphics that produced a label array, not labels. A cancel
						// is checked every 20 such graphics and only on the compute thread.
						labelCount++;
						for (int j = 0; j < labels.length; j++) {
							IlvMapLabelingLabel lab = labels[j];
							if (lab == null)
								continue;
							if (lab instanceof IlvMapAreaLabel) {
								areaLabel.add(lab);
							} else if (lab instanceof IlvMapPointLabel) {
								pointLabel.add(lab);
							} else if (lab instanceof IlvMapLineLabel) {
								lineLabel.add(lab);
							} else {
								// Labels of unknown types go straight to the pending list in the
								// order found, with duplicates skipped. Known types are held back
								// per layer and added after the loop.
								if (!getPendingLabels().contains(lab)) {
									getPendingLabels().add(lab);
								}
							}
						}
					}// if labels!=null
					// check if continue
					if (labelCount % 20 == 0
							&& Thread.currentThread() == getComputeThread()) {
						if (!getComputeThread().shouldContinue())
							break;
					}

				}// for each graphic
				// line labels first, then point labels, then area labels
				pendingLabels.addAll(lineLabel);
				pendingLabels.addAll(pointLabel);
				pendingLabels.addAll(areaLabel);
				collector.graphics.clear();
			}
		}
	}

    private static final class CollectObject implements IlvApplyObject {
        ArrayList graphics = new ArrayList(50);
        
        public final void apply(IlvGraphic obj, Object arg) {
            graphics.add(obj);
        }
    }
    private CollectObject collector = new CollectObject();
    int labelCount = 0 ;

   /**
    * Returns whether this IlvMapLayer will have displayed labels.
    * @param mapLayer the mapLayer
    * @return the LayerModel flag.
    */
   public boolean isDisplayLabelsForLayer(IlvMapLayer mapLayer){
      return this.displayedLayers.contains(mapLayer);
   }

   /**
    * Sets the Boolean flag that indicates whether map labeling is displayed.
    * <p>
    * @param mapLayer the mapLayer
    * @param bool the map labeling flag.
    */
   public void setDisplayLabelsForLayer(IlvMapLayer mapLayer, boolean bool){
      if (bool){
         // Removing then adding moves a re-enabled layer to the end, with no duplicates. This
         // changes the order in which its labels are placed.
         this.displayedLayers.remove(mapLayer);
         this.displayedLayers.add(mapLayer);
      } else{
         this.displayedLayers.remove(mapLayer);
      }
   }

   /**
    * Returns whether the IlvMapLayer marked by the layerIndex provided has
    * displayable labels.
    * @param layerIndex the layer's index
    * @return the LayerModel flag.
    */
   public boolean isDisplayLabelsForLayer(int layerIndex){
      // This needs a non-null view.
      IlvManagerLayer mgrLayer = this.getView().getManager().getManagerLayer(layerIndex);
      if (mgrLayer == null){
         return false;
      }
      IlvMapLayer mapLayer = IlvMapLayer.get(mgrLayer);
      if (mapLayer == null){
         return false;
      }
      return this.isDisplayLabelsForLayer(mapLayer);
   }

   /**
    * Gets an iterator on all the Layers with labels.
    * @return an iterator on all the Layers with labels.
    */
   Iterator displayedLayersIterator(){
      return this.displayedLayers.iterator();
   }

  /**
   * Places the pending labels in the labeling areas of the view.
   * <p>
   * @param view the viewMap to render
   */
    void placeLabels(IlvManagerView view) {
      // Placement runs off the event thread against the view's own graphics. The antialias hint is
      // forced here and restored after placing, since it may affect how labels are measured.
      Graphics2D g = (Graphics2D)view.getGraphics();
      Object oldAaHint = null ;
      if (g!=null){
          oldAaHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
          if (isForceLabelAntialiasing()){
              g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
          }
      }

      if (pendingLabels != null) {
        for (int i = 0; i < pendingLabels.size(); i++) {
              if (i % 20 == 0 && Thread.currentThread() == computeThread) {
	        	if (!computeThread.shouldContinue())
	              break;
	        }
            
            IlvMapLabelingLabel lab = (IlvMapLabelingLabel)pendingLabels.get(i) ;
            // Labels that were already committed get false, so they can keep their placement. New
            // labels get true.
            boolean flag = (labels != null && labels.contains(lab)) ? false
               : true;
            lab.placeLabels(view,labelingAreas,flag);
         }
         // The old hint is restored only when pendingLabels was not null.
         if (g!=null && oldAaHint!=null){
             g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAaHint);
         }
      }
   }



   /**
   * Commit the pending labels.
   * @param applyChanges - if true, apply changes, else, clear pending labels.
   */
  void commitPendingLabels(boolean applyChanges) {
     if (applyChanges){
        labels = pendingLabels;
        // Bounds must be non-null here, which computeLabels guarantees by saving the view bounds.
        tripleBufferBounds = bounds.getBounds() ;
     }
     pendingLabels = null;
     tripleBufferValid = false ;
  }

   /**
    * Add a forbidden area rectangle.
    */
    public void addForbiddenArea(Rectangle2D bound) {               
        forbiddenAreas .add(bound);       
    }

    /**
     * Clear forbidden areas.
     */
    public void clearForbiddenAreas() {
        forbiddenAreas.clear();
    }


    /**
     * Set allowLabelPointOverlap.
     */
    public void setAllowLabelPointOverlap(boolean allow) {
        allowLabelPointOverlap = allow;
    }

    /**
     * Check allowLabelPointOverlap.
     */
    public boolean isAllowLabelPointOverlap() {
        return allowLabelPointOverlap;
    }


   /**
     * set forceLabelAntialiasing.
     */
    public void setForceLabelAntialiasing(boolean force){
        this.forceLabelAntialiasing = force;
    }

    /**
     * check forceLabelAntialiasing.
     */
    public boolean isForceLabelAntialiasing(){
        return forceLabelAntialiasing;
    }

    /**
     * Sets whether labels are drawn in a triple buffer.
     * <p>
     * The default is <code>false</code>. Turning triple buffering off flushes
     * the triple buffer.
     * @param buffered the new triple buffered mode.
     */
    public void setTripleBufferedLabels(boolean buffered){
        if (buffered != this.tripleBuffered){
            this.tripleBuffered = buffered;
            // Turning buffering off releases the image. Turning it on forces a recommit before the
            // buffer is used.
            if (!buffered){
                this.flushTripleBuffer();
            } else{
                this.tripleBufferBounds = null;
            }
        }
    }

    /**
     * Checks whether labels are drawn in a triple buffer.
     * @return true is labels are drawn in a triple buffer.
     */
    public boolean isTripleBufferedLabels(){
        return tripleBuffered;
    }


    /**
     * Flushes the image buffer drawn by the labeler.
     * <p>
     * Call this method when you know you will never need the buffer back, to release
     * some memory.
     */
    public void flushTripleBuffer(){
        if (this.tripleBufferImage != null){
            this.tripleBufferImage.flush();
            // tripleBufferGraphics is assumed non-null whenever the image is, since both are
            // always created together.
            this.tripleBufferGraphics.dispose();
        }
        this.tripleBufferImage = null ;
        this.tripleBufferBounds = null ;
        this.tripleBufferGraphics = null ;
        this.tripleBufferValid = false ;
    }

    /**
     * Paints the labels if this layer is visible in the view.
     */
    protected void draw(Graphics g,IlvManagerView view){
        if (this.isVisible()  && this.isVisible(view)){
            this.paintLabels(view, g);
        }
    }

    private boolean hasTransformChanged(IlvTransformer newTransform){
        return !newTransform.equals(transformer);
    }

   double[] offset = new double[2];

   /**
    * Pure pans are not recomputed right away. Their translation is summed in offset so the old
    * labels can be drawn shifted, for example two pans of (10,0) and (5,-3) give an offset of
    * (15,-3).
    */
   TransformerListener transformerListener = new TransformerListener() {
   
     @Override
      public void transformerChanged(TransformerChangedEvent tce) {
        
        double[] temp = new double[2];
        if(computeTranslation(tce.getOldValue(), tce.getNewValue(), temp)){
          offset[0] += temp[0];  // dx
          offset[1] += temp[1];  //dy
        }
         
      }};

   // Returns true if the change between the two transformers is only a translation.
   // temTransform, when not null, receives the translation.
   boolean computeTranslation(IlvTransformer inputOldTransform,
                              IlvTransformer inputNewTransform,
                              double[] temTransform) {

      IlvTransformer tmpNewTransform = inputNewTransform;
      // A null new transformer is read as the identity.
      if (tmpNewTransform == null) {
         tmpNewTransform = new IlvTransformer();
      }
      // -------------------------------------------------------------------------
      // no oldTransform: return true if transform is a translation.
      // -------------------------------------------------------------------------
      if (inputOldTransform == null) {
         if(temTransform != null) {
            temTransform[0] = tmpNewTransform.getx0();
            temTransform[1] = tmpNewTransform.gety0();
         }
         return tmpNewTransform.isTranslation();
      } else {
         // Get the transformations.
         IlvTransformer newTransform = tmpNewTransform;
         IlvTransformer oldTransform = inputOldTransform;

         // Get the transform coefficients
         double ox0 = oldTransform.getx0();
         double oy0 = oldTransform.gety0();
         double ox11 = oldTransform.getx11();
         double ox12 = oldTransform.getx12();
         double ox21 = oldTransform.getx21();
         double ox22 = oldTransform.getx22();

         double nx0 = newTransform.getx0();
         double ny0 = newTransform.gety0();
         double nx11 = newTransform.getx11();
         double nx12 = newTransform.getx12();
         double nx21 = newTransform.getx21();
         double nx22 = newTransform.getx22();
         
         if (temTransform != null) {
            // The translation is written out even when the linear part differs and the method
            // returns false. Callers must check the return value before using it.
            temTransform[0] = nx0 - ox0;
            temTransform[1] = ny0 - oy0;
         }
         // return true if only the translation changes.
         return ox11 == nx11 &&
                ox12 == nx12 &&
                ox21 == nx21 &&
                ox22 == nx22 &&
                (nx0 != ox0 || ny0 != oy0);
      }
   }

  /**
   * Paints the labels to a graphics.
   * @param view the IlvManagerView to paint
   */
   public void paintLabels(IlvManagerView view,Graphics g) {
      paintLabelsOnLayer(view,g,null);
   }

   void paintLabelsOnLayer(IlvManagerView view,Graphics g,
                           IlvManagerLayer layer) {
      
      if(view == null)
        return;
    
      Rectangle visibleBounds = view.visibleRect();
      // An empty view computes and draws nothing, and keeps earlier labels.
      if (visibleBounds.getWidth() == 0 ||
          visibleBounds.getHeight() == 0){
          return; // Nothing to compute labels on...
      }

      Graphics2D g2d = (Graphics2D) g;
      visibleBounds = view.visibleRect();

      IlvTransformer trans = view.getTransformer();

      // compute labels if necessary
      if ( refreshRequested ||
           bounds==null ||
           !bounds.equals(visibleBounds) ||
           hasTransformChanged(trans)
           ) {
         // must recompute
         // label will be either recomputed or moved, toggle of forceRefresh.
         if (!computeTranslation(transformer,trans,null) ||
              refreshRequested){
            labels = null;
            tripleBufferBounds = null;
         }
         // Bounds is set only when null. A resize leaves the old value until computeLabels saves
         // the new one, so the resize check keeps firing until then.
         if (bounds==null){
            bounds = visibleBounds;
         }
         // Storing the new transformer here makes later paints with the same transform skip the
         // recompute branch.
         transformer = trans;
         refreshRequested = false;


         // We are going to recompute the labels.
         // Cancelling the current labelling job if one is currently running.
         {
            final IlvManagerView itsView = view;
            // Any running job is cancelled. Its result is discarded, and the restarted timer wakes
            // the thread for a fresh pass.
            if (computeThread != null)
               {
                computeThread.cancelWork();
               }

            // Synchronous mode runs compute, place and commit inline on the painting thread, with
            // no timer or thread. The constructor that reads a stream turns it on when an image is
            // being generated.
            if (this.isSynchronous()){
                this.computeLabels(itsView);
                this.placeLabels(itsView);
                this.commitPendingLabels(true);
            } else if (delayTimer != null) {
                delayTimer.restart();
            }
         }
      }

      // We paint the labels.
      if (tripleBufferBounds != null && tripleBuffered) {

          boolean computedLabels = true ;
          if (!tripleBufferValid) {

              // The image is only reallocated to grow. A smaller view reuses the larger image and
              // clears all of it.
              if (tripleBufferImage == null ||
                      tripleBufferImage.getWidth() < tripleBufferBounds.getWidth() ||
                      tripleBufferImage.getHeight() < tripleBufferBounds.getHeight()) {
                  if (tripleBufferImage != null) {
                      tripleBufferImage.flush();
                      tripleBufferGraphics.dispose();
                  }
                  
                  tripleBufferImage = new BufferedImage((int) tripleBufferBounds.getWidth(),
                          (int) tripleBufferBounds.getHeight(),
                          BufferedImage.TYPE_INT_ARGB);
                  tripleBufferGraphics = tripleBufferImage.createGraphics();
                  // The background has zero alpha, so clearRect leaves the buffer fully
                  // transparent.
                  tripleBufferGraphics.setBackground(new Color(1f,0f,0f,0f)); // transparent
              }

              tripleBufferGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);



              // Render labels in triple buffer
              tripleBufferGraphics.clearRect(0,0,tripleBufferImage.
                  getWidth(),
                  tripleBufferImage.
                  getHeight());
              if (this.isForceLabelAntialiasing()){
                  tripleBufferGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
              }else{
                tripleBufferGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                  g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING));
              }
              if (this.labels != null) {
                  double dx = 0.0 ;
                  double dy = 0.0 ;
                  AffineTransform atf = this.getTripleBufferGraphics().getTransform() ;
                  dx = atf.getTranslateX() ;
                  dy = atf.getTranslateY() ;
                  // Any translation left on the buffer graphics is undone so labels draw in view
                  // coordinates from the image origin.
                  getTripleBufferGraphics().translate( -dx , -dy);
                  for (int i = 0; i < this.labels.size(); i++) {
                      IlvMapLabelingLabel lab = (IlvMapLabelingLabel)this.labels.get(i);
                      if (layer == null ||
                          lab.getManagerLayer() == layer)
                      {
                          lab.setBufferDrawing( true ) ;
                          lab.drawLabel(tripleBufferGraphics);
                      }
                      // The buffer is marked valid only once every label reports itself computed.
                      // Until then it is redrawn on each paint and the labels stay in buffer
                      // drawing mode.
                      if (!lab.isComputed()) {
                          computedLabels = false;
                      }
                  }
              }
              if (computedLabels) {
                  tripleBufferValid = true ;
                  // This relies on labels being non-null, which holds here because a non-null
                  // tripleBufferBounds means a commit happened. A later refresh, though, sets
                  // labels to null without clearing tripleBufferBounds.
                  for (int i = 0; i < this.labels.size(); i++) {
                      IlvMapLabelingLabel lab = (IlvMapLabelingLabel)
                      this.labels.get(i);
                      lab.setBufferDrawing(false);
                  }
              }
          }
          // Repaint the triple buffer changes
          g2d.drawImage(tripleBufferImage,(int) offset[0],(int) offset[1], null);
      }
      else {
          // No triple buffering for labels, we directly draw them.
          Object oldAaHint = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

          if (this.isForceLabelAntialiasing()){
              g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
          }
          // The same integer offset is undone after drawing, so the caller's graphics keeps its
          // translation.
          g2d.translate((int)offset[0],(int)offset[1]);
          if (this.labels != null) {
              for (int i = 0; i < this.labels.size(); i++) {
                  IlvMapLabelingLabel lab = (IlvMapLabelingLabel)this.labels.get(i);
                  if (layer == null ||
                      lab.getManagerLayer() == layer)
                  {
                      lab.drawLabel(g2d);
                  }
              }
          }
          g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,oldAaHint);
          g2d.translate((int) -offset[0],(int) -offset[1]);
      }
  }

  boolean isInitialized() {
    return initialized ;
  }

  private class ComputeThread extends Thread {
      private boolean cancelled = false ;
      private boolean stopped = false ;

      public void cancelWork() {
         cancelled = true ;
      }

      public void stopThread() {
         stopped = true ;
         cancelWork() ;
         synchronized( this ) { notify() ; }
      }

      public boolean shouldContinue() {
         return !cancelled && !stopped ;
      }

      public void run () {
          // The thread holds its own monitor for its whole life and gives it up only inside
          // wait(). The timer's notify() and stopThread() therefore wake it only while it is idle,
          // and a notify sent during a computation is lost rather than queued.
          synchronized (this) {
            while (!stopped) {
               try {
                  this.wait();
               } catch (InterruptedException ie) {
               } finally {
                  // Clearing the cancel flag after every wake makes a cancelWork() issued before
                  // this run cover only the earlier job. A stop still ends the loop because
                  // stopped is never cleared.
                  cancelled = false;
               }

            // Perform computation work :
            // -------------------------
            if (shouldContinue()) {
                computeLabels(viewOf(IlvMapLabelManager.this));
            }

            if (shouldContinue()) {
                placeLabels(viewOf(IlvMapLabelManager.this));
            }

            // Only a run that was never cancelled publishes its labels. A cancelled run throws
            // away its pending list and clears bounds so that the next paint asks for a full
            // recompute.
            if (shouldContinue()){
                commitPendingLabels(true);
                // Reset translation
                offset = new double[2];
                // The view's triple buffer is invalidated on the event thread, because this thread
                // must not touch Swing components.
                SwingUtilities.invokeLater(new Runnable() {
                    
                    @Override
                     public void run() {
                        viewOf(IlvMapLabelManager.this).invalidateTripleBuffer(true);
                    }
                });
                // After a successful run this skips the discard path below and goes back to
                // waiting.
                continue;
            }
            commitPendingLabels(false);
            clearBounds();
          }
       }
     }
  }

  /**
   * @return whether labels are computed synchronously while painting
   */
  public boolean isSynchronous() {
      return synchronous;
  }

  /**
   * @param synchronous the synchronous to set
   */
  public void setSynchronous(boolean synchronous) {
      this.synchronous = synchronous;
  }

 static IlvManagerView viewOf(IlvMapLabelManager itsIlvMapLabelManager) {
   return itsIlvMapLabelManager.view;
 }
}
