/*
 * Saves and restores a Paint in the stream under a field named from the given prefix and a suffix
 * chosen by the paint's type, so the read side can find which kind was written.
 */
package ilog.views.maps.internalutil;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.util.java2d.IlvPattern;
import ilog.views.util.java2d.IlvTexture;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.io.IOException;

public class IlvMapGraphicUtility {
public static void WritePaint(String name, IlvOutputStream out, Paint paint) throws IOException {
    // A null paint, or one of none of the listed types, writes no field.
    if (paint == null) return;
    // Order matters: a Color is written as Color, and any other persistent object as Paint before
    // gradient, pattern or texture are tried.
    if (paint instanceof Color)
	out.write(name + "Color", (Color)paint);
    else if (paint instanceof IlvPersistentObject)
	out.write(name + "Paint", (IlvPersistentObject)paint);
    else if (paint instanceof GradientPaint)
	out.write(name+ "Gradient", (GradientPaint)paint);
    else if (paint instanceof IlvPattern)
	out.write(name+ "Pattern", (IlvPattern)paint);
    else if (paint instanceof IlvTexture)
	out.write(name + "Texture", (IlvTexture)paint);
}

public static Paint ReadPaint(String name, IlvInputStream in) throws IlvReadFileException {
    // Each missing field falls through to the next kind in turn; if none is found the result is
    // null.
    Object paint = null;
    try {
	paint = in.readColor(name + "Color");
    } catch (IlvFieldNotFoundException exc1) {
	try {
	    paint = in.readGradient(name + "Gradient");
	} catch (IlvFieldNotFoundException exc2) {
	    try {
		paint = in.readPattern(name + "Pattern");
	    } catch (IlvFieldNotFoundException exc3) {
		try {
		    paint = in.readTexture(name + "Texture");
		} catch (IlvFieldNotFoundException exc4) {
		    try {
			paint = (Paint)in.readPersistentObject(name + "Paint");
		    } catch (IlvFieldNotFoundException exc5) {}
		}
	    }
	}
    }
    return (Paint)paint;
}	
}
