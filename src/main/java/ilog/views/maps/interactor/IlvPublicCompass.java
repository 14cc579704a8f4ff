package ilog.views.maps.interactor;

import ilog.views.maps.beans.IlvJCompass;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Provides a simple way to access protected methods of
 * {@link IlvJCompass} and to redefine certain methods.
 *
 */
public class IlvPublicCompass extends IlvJCompass{

	private static final long serialVersionUID  = 8445738171770479744L;
	
	Image backgroundImage;
	
	private Double geographicNorthOverride;
	private Double cartographicNorthOverride;
	
	// Paints the background, the decorations and both needles
	public void paint(Graphics g){
		Dimension dim = getSize();
		g.setColor(getBackground());
		// The fill leaves the last row and column unpainted because of the width - 1 and height -
		// 1.
		g.fillRect(0, 0, dim.width - 1, dim.height - 1);
		drawDecorations(g);
		// The cartographic needle is drawn before the geographic one, so the geographic needle is
		// on top.
		drawCartographicNorth(g);
		drawGeographicNorth(g);	
	}
	
	// Make superclass method public
	public void drawDecorations(Graphics g){
		super.drawDecorations(g);
	}
	
	// Returns the override value if one is set
	public double getCartographicNorth(){
		// A Double field so that null can mean no override is set.
		if (cartographicNorthOverride != null)
			return cartographicNorthOverride;
		else
			return super.getCartographicNorth();
	}

	// Returns the override value if one is set
	public double getGeographicNorth(){
		if (geographicNorthOverride != null)
			return geographicNorthOverride;
		else
			return super.getGeographicNorth();
	}

	// Sets a value that overrides the geographic north; null restores 
	// the superclass value.
	public void setGeographicNorth(Double geoNorth){
		geographicNorthOverride = geoNorth;
	}
	
	// Sets a value that overrides the cartographic north; null restores 
	// the superclass value.
	public void setCartographicNorth(Double cartoNorth){
		cartographicNorthOverride = cartoNorth;
	}
	
	public void drawCartographicNorth(Graphics g){
		Dimension size = getSize();
		// Both needles are centered on the component; integer division rounds odd sizes down, e.g.
		// width 101 gives 50.
		drawNeedle(getCartographicNeedleStyle()
				, getCartographicNorth()
				, getCartographicForeground()
				, getCartographicBackground()
				, size.width / 2
				, size.height / 2
				, g);

	}
	public void drawGeographicNorth(Graphics g){
		Dimension size = getSize();
		drawNeedle(getGeographicNeedleStyle()
				, getGeographicNorth()
				, getGeographicForeground()
				, getGeographicBackground()
				, size.width / 2
				, size.height / 2
				, g);
	}
	public void drawNeedle(int style
			, double angle
			, Color fg, Color bg
			, int cx, int cy
			, Graphics g){
		super.drawNeedle(style, angle, fg, bg, cx, cy, g);
	}
	
}
