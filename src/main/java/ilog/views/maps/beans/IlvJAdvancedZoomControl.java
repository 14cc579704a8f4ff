package ilog.views.maps.beans;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.swing.IlvJManagerViewControlBar;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** 
    Swing component that implements continuous zoom/unzoom. 
    This component is a {@link JSlider}: while the slider is held
    away from its center, the view is zoomed repeatedly at a rate
    given by the slider position.
 */
public class IlvJAdvancedZoomControl extends JSlider {

    private double maxZoomingRatio = 1.06; //speed of zoom
    public void setMaxZoomingRatio(double value) {
	maxZoomingRatio = value;
    }
    /** returns the parameter that controls the zoom/unzoom speed */
    public double getMaxZoomingRatio(){
	return maxZoomingRatio;
    }

    private IlvManagerView view;
    /** 
	sets the <code>{@link IlvManagerView}</code>
	on which the zoom actions will be made 
    */
    public void setView(IlvManagerView value) {
	view = value;
    }
    public IlvManagerView getView(){
	return view;
    }

    /** number of slider steps on each side of the center */
    private static final int MAX_ZOOM_STEPS = 3;


    private ActionListener timerListener = new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		applyZoom(getValue());
	    }
	};

    /**
     * Every 40 ms tick applies one zoom step while the slider is dragged, so the speed depends on
     * both the delay and the ratio.
     */
    private final Timer zoomTimer = new Timer(40, timerListener);
	

    private ChangeListener sliderListener = new ChangeListener() {
	    public void stateChanged(ChangeEvent e) {
		// While dragging, the timer keeps zooming at a rate set by the position; on release the
		// slider snaps back to 0 and the timer stops.
		if (getValueIsAdjusting()==true) {
		    // zooms at given rate... 
		    getTimer().start();
		} else {
		    // back  to initial value
		    setValue(0);
		    // as soon as released: restore value to 0
		    // which is the regimen you have
		    // when you do not apply zoom...
		    getTimer().stop();
		}
	    }
	};

    void applyZoom(double d) {
	if (getView()==null) {
	    return;
	}
	Dimension dim = getView().getSize();
	if (dim == null) {
	    return;
	}

	// The center position means no zoom, so the view is not touched.
	if (d == 0) {
	    return; 
	}
	// Slider position d in [-3,3] scales the extra ratio: with 1.06 and d=3, z=0.06 so the zoom is
	// 1.06 per tick. Negative d uses 1/(1+|z|), for example d=-3 gives 1/1.06, so zooming out
	// mirrors zooming in.
	double z = ((getMaxZoomingRatio() - 1) * (d / MAX_ZOOM_STEPS));
	if (z < 0) {
	    z = -1/(z-1);
	} else {
	    z =  z+1;
	}
	// now zoom on screen as indicated
	IlvPoint p = new IlvPoint	(((float)dim.width)/2.0f, ((float)dim.height)/2.0f);

	// Zooms at given rate while the slider is
	// held. If it is released
	// just stop.
	getView().zoom(p, z, z, true);
    }

    /**
     * Creates the <code>{@link IlvJAdvancedZoomControl}</code>
     * object.
     */
    public IlvJAdvancedZoomControl(){
	super(-MAX_ZOOM_STEPS, MAX_ZOOM_STEPS, 0);
	this.setPaintTrack(true);
	this.setMinorTickSpacing(1);
	this.setMajorTickSpacing(MAX_ZOOM_STEPS);
	this.setPaintTicks(true);
	this.setPaintLabels(true);
	this.addChangeListener(sliderListener);
	Hashtable labels = new Hashtable();
	labels.put(new Integer(MAX_ZOOM_STEPS), 
		   new JLabel(loadIcon("zoom.png")));
	labels.put(new Integer(-MAX_ZOOM_STEPS), 
		   new JLabel(loadIcon("unzoom.png")));
	setLabelTable(labels);
	setSnapToTicks(true);
	setOrientation(JSlider.HORIZONTAL);
    }


    private static final ImageIcon loadIcon(String fileName)
    {
	// Icons are looked up next to IlvJManagerViewControlBar; a missing icon gives a null label
	// icon.
	final URL iconURL = IlvJManagerViewControlBar.class.getResource(fileName);
	if (iconURL != null){
	    return new ImageIcon(iconURL);
	}
	return null;
    }

    /**
     * Gets the zoom timer delay to drive the zoom animation.
     * @return delay The <code>Timer</code> class delay.
     * @see javax.swing.Timer#getDelay()
     */ 
    public int getZoomDelay(){
	return zoomTimer.getDelay();
    }

    /**
     * Sets the zoom timer delay to drive the zoom animation.
     * @param delay The <code>Timer</code> class delay.
     * @see javax.swing.Timer#setDelay(int)
     */  
    public void setZoomDelay(int delay){
	zoomTimer.setDelay(delay);
    }

    /**
     * Returns the <code>Timer</code> that drives the zoom animation.
     */  
    public Timer getTimer(){
	return zoomTimer;
    }
}
