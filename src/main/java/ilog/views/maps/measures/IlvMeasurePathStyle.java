/*
 * A general path style for measure paths whose default constructor sets the stroke paint to red.
 * The stream and copy constructors take their values from the source instead, and copy returns a
 * new instance built from this one.
 */
package ilog.views.maps.measures;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.graphic.style.IlvGeneralPathStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;

import java.awt.Color;

/**
 * A style that is applied on a <code>IlvMapOrthodromyPath</code>.
 *
 * @see IlvMapOrthodromyPath
 */
public class IlvMeasurePathStyle extends IlvGeneralPathStyle {

	public IlvMeasurePathStyle() {
		setAttribute("strokePaint", Color.red);
	}

	public IlvMeasurePathStyle(IlvInputStream input) throws IlvReadFileException {
		super(input);
	}

	public IlvMeasurePathStyle(IlvMeasurePathStyle s) {
		super(s);
	}

	public IlvMapStyle copy() {
		return new IlvMeasurePathStyle(this);
	}
}
