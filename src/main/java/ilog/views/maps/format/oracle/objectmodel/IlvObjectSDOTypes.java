package ilog.views.maps.format.oracle.objectmodel;

/**
 * List of Oracle types code defined in the Object model. These
 * types are defined in the interpretation field of the SDO_ELEM_INFO
 * array and can be an unknown type (IGNORED) or one of the following types :
 * POINT, LINE, POLYGON, COLLECTION, MULTIPOINT, MULTILINE, MULTIPOLYGON.
 */
interface IlvObjectSDOTypes {
	/**
	 * POLYGON is sent as the query window type by GetRequestFromRect when the server is 8.1.6 or
	 * later.
	 */
	final int IGNORED = 2000;
	final int POINT = 2001;
	final int LINESTRING = 2002;
	final int POLYGON = 2003;
	final int COLLECTION = 2004;
	final int MULTIPOINT = 2005;
	final int MULTILINESTRING = 2006;
	final int MULTIPOLYGON = 2007;
}
