/*
 * Defines package-private int codes, each one more than the one before, so VERSION is 0 and NONE
 * is 55, with no gaps or repeats and all 56 values distinct.
 */
package ilog.views.maps.format.midmif;

/**
 * Interface fields are implicitly public, static and final, while the interface itself has package
 * access, so only classes in this package can implement it or use these codes by simple name.
 */
interface MIF {
    /**
     * Every later value is derived from its predecessor, so inserting a constant shifts all values
     * after it by one; compare against the names rather than stored numbers.
     */
    final static int VERSION 	 = 0;
    final static int CHARSET 	 = VERSION + 1;	
    final static int DELIMITER 	 = CHARSET + 1;
    final static int UNIQUE 	 = DELIMITER + 1;
    final static int INDEX 	 = UNIQUE + 1;
    final static int COORDSYS 	 = INDEX + 1;	
    final static int TRANSFORM 	 = COORDSYS +1;
    final static int COLUMNS 	 = TRANSFORM + 1;	
    final static int DATA 	 = COLUMNS + 1;
    /**
     * Worked example: DATA is 8, so T_STRING is 9, T_INT_NUMBER 10 and T_NUMBER 11.
     */
    final static int T_STRING 	 = DATA + 1;
    final static int T_INT_NUMBER = T_STRING +1;
    final static int T_NUMBER     = T_INT_NUMBER +1;	
    final static int EARTH 	 = T_NUMBER+1;
    final static int PROJECTION  = EARTH+1;
    final static int NONEARTH 	 = PROJECTION +1;
    final static int AFFINE      = NONEARTH +1;
    final static int UNITS 	 = AFFINE +1;
    final static int BOUNDS 	 = UNITS +1;
    final static int LAYOUT 	 = BOUNDS +1;
    final static int TABLE 	 = LAYOUT +1;
    final static int WINDOW 	 = TABLE +1; 
    final static int TYPE_CHAR 	 = WINDOW +1; 
    final static int TYPE_INTEGER = TYPE_CHAR +1; 
    final static int TYPE_SMALLINT = TYPE_INTEGER +1; 
    final static int TYPE_DECIMAL = TYPE_SMALLINT +1;
    final static int TYPE_FLOAT   = TYPE_DECIMAL+1;
    final static int TYPE_DATE 	 = TYPE_FLOAT+1;
    final static int TYPE_LOGICAL = TYPE_DATE+1;
    /**
     * TYPE_LOGICAL is 27, so POINT is 28.
     */
    final static int POINT        = TYPE_LOGICAL+1;
    final static int SYMBOL       = POINT +1;
    final static int LEFT_PAR     = SYMBOL +1;
    final static int RIGHT_PAR    = LEFT_PAR +1;      
    final static int COMMA        = RIGHT_PAR+1;
    final static int PEN          = COMMA +1;
    final static int PLINE        = PEN +1;
    final static int MULTIPLE     = PLINE +1;
    final static int SMOOTH       = MULTIPLE+1;
    final static int REGION       = SMOOTH +1;
    final static int BRUSH        = REGION +1;
    final static int CENTER       = BRUSH +1;  
    final static int ARC          = CENTER +1;
    final static int TEXT         = ARC +1;  
    final static int SPACING      = TEXT +1; 
    final static int JUSTIFY      = SPACING +1; 
    final static int LEFT         = JUSTIFY +1; 
    final static int RIGHT        = LEFT +1; 
    final static int ANGLE        = RIGHT +1; 
    final static int LABEL        = ANGLE +1; 
    final static int LINE         = LABEL +1;  
    final static int SIMPLE       = LINE +1; 
    final static int ARROW        = SIMPLE +1; 
    final static int RECT         = ARROW +1; 
    final static int ROUNDRECT    = RECT +1; 
    final static int ELLIPSE      = ROUNDRECT+1; 
    final static int FONT         = ELLIPSE +1; 
    /**
     * NONE is the highest code, so an array indexed by these codes needs length NONE + 1, which is
     * 56.
     */
    final static int NONE         = FONT +1;
}
