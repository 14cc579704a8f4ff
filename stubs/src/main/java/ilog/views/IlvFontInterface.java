/*
 * Stand-in for the graphics framework's IlvFontInterface: a graphic whose text font can be read
 * and changed. It holds only the members the maps library calls.
 */
package ilog.views;

import java.awt.Font;

public interface IlvFontInterface {

    Font getFont();

    void setFont(Font font);
}
