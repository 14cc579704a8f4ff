/*
 * Stand-in for the graphics framework's IlvGrapher: a manager of nodes and links. The maps
 * library only meets it as the manager of a diagrammer (layers, named properties), so it holds
 * no member of its own.
 */
package ilog.views;

public class IlvGrapher extends IlvManager {
}
