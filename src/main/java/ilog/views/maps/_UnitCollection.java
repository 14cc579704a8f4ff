/*
 * An ordered registry of units kept in a Vector. The constructor fills it by calling the
 * overridable initUnits, and callers then look units up by abbreviation or enumerate them. IlvUnit
 * creates one shared instance lazily, under a lock, and routes its static lookups through it.
 */
package ilog.views.maps;

import java.util.Enumeration;
import java.util.Vector;

/**
 * INTERNAL USE ONLY.
 */
class _UnitCollection {
  /**
   * Keeps insertion order and does not reject duplicates.
   */
  Vector units = new Vector();

  public _UnitCollection() {
    // This calls an overridable method from the constructor, so a subclass's version runs before
    // that subclass's field initializers and constructor body.
    initUnits();
  }

  public final void add(IlvUnit unit) {
    units.addElement(unit);
  }

  /**
   * The enumeration reads the live vector rather than a snapshot.
   */
  public final Enumeration getUnits() {
    return units.elements();
  }

  public final IlvUnit getUnit(String abbreviation) {
    IlvUnit unit;
    Enumeration enumeration = units.elements();
    while (enumeration.hasMoreElements()) {
      unit = (IlvUnit) enumeration.nextElement();
      // Case is ignored, so "KM" finds the kilometer entry. Every registered unit needs a non-null
      // abbreviation, because the call is made on it. A null argument never matches, and the
      // method returns null.
      if (unit.getAbbreviation().equalsIgnoreCase(abbreviation))
	return unit;
    }
    return null;
  }

  void initUnits() {
    // Metric units
    add(IlvLinearUnit.METER);
    add(IlvLinearUnit.KILOMETER);
    add(new IlvLinearUnit(0.1,    "dm",   "Decimeter"));
    add(new IlvLinearUnit(0.01,   "cm",   "Centimeter"));
    add(new IlvLinearUnit(0.001,  "mm",   "Millimeter"));

    add(IlvLinearUnit.KMI);

    // International units
    add(new IlvLinearUnit(0.0254, "in",   "International Inch"));
    add(IlvLinearUnit.FT);
    add(new IlvLinearUnit(0.9144, "yd",   "International Yard"));
    add(IlvLinearUnit.MI);
    add(new IlvLinearUnit(1.8288, "fath", "International Fathom"));
    add(new IlvLinearUnit(20.1168, "ch",  "International Chain"));
    add(new IlvLinearUnit(0.201168, "link","International Link"));

    add(new IlvLinearUnit(0.025400050800101603, 
			  "us-in", "U.S. Surveyor's Inch"));
    add(new IlvLinearUnit(0.304800609601219, 
			  "us-ft", "U.S. Surveyor's Foot"));
    add(new IlvLinearUnit(0.914401828803658,
			  "us-yd", "U.S. Surveyor's Yard"));
    add(new IlvLinearUnit(20.11684023368047, 
			  "us-ch", "U.S. Surveyor's Chain"));
    add(new IlvLinearUnit(1609.347218694437, 
			  "us-mi", "U.S. Surveyor's Statute Mile"));

    add(new IlvLinearUnit(0.91439523, "ind-yd",  "Indian Yard"));
    add(new IlvLinearUnit(0.30479841, "ind-ft",  "Indian Foot"));
    add(new IlvLinearUnit(20.11669506,"ind-ch",  "Indian Chain"));

    // Only this base list adds angular units; _LinearUnitCollection's override leaves them out.
    add(IlvAngularUnit.RADIAN);
    add(IlvAngularUnit.DEGREE);
    add(IlvAngularUnit.GRAD);
  }

}
