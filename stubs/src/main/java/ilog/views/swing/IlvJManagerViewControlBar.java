/*
 * Stand-in for the graphics framework's IlvJManagerViewControlBar, a tool bar for manager views.
 * The maps library only loads icons next to this class (zoom.png and unzoom.png, in
 * stubs/src/main/resources/ilog/views/swing), so it holds no members of its own.
 */
package ilog.views.swing;

import javax.swing.JToolBar;

public class IlvJManagerViewControlBar extends JToolBar {
}
