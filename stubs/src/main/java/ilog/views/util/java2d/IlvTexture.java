/*
 * Stand-in for the graphics framework's IlvTexture: a paint that tiles an image. It holds only
 * the members the maps library calls.
 */
package ilog.views.util.java2d;

import java.awt.Paint;

public interface IlvTexture extends Paint {
}
