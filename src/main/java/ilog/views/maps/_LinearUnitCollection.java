/*
 * A registry holding only linear units. It replaces the base list through initUnits, so angular
 * units such as radians and degrees are never added here. Lookups still go through the inherited
 * case-insensitive scan.
 */
package ilog.views.maps;

class _LinearUnitCollection
    extends _UnitCollection
{
    public _LinearUnitCollection() {
    }

    /**
     * Every entry that initUnits adds is an IlvLinearUnit, so the cast succeeds for those. An
     * abbreviation with no match returns null, which casts without error.
     */
    public final IlvLinearUnit getLinearUnit(String abbreviation) {
	return (IlvLinearUnit)getUnit(abbreviation);
    }

    /**
     * The _UnitCollection constructor calls this, so it runs before this class's own constructor
     * body. Entries are searched in the order they are added, so if an abbreviation is added
     * twice, the first one wins.
     */
    final void initUnits() {
	// Units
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

    }

}
