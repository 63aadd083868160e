package com.zalberio.util;

import com.zalberio.coordsys.CoordSys;

/**
 * MIPrjCoordSys is simply a subclass of CoordSys that can also be constructed with the
 * string within a MapInfo .prj/E0 string that corresponds to the CoordSys.  
 * 
 */
public class MIPrjCoordSys 
extends CoordSys
{
    String prjString; 
    String category; 
    
    /**
     * create a new MIPrjCoordSys from a prj string contained in E0 section
     * of .tab files.  (Note:  this is NOT the same style of string used by
     * Esri tools)
     * 
     * @param prjString -- a string representing a coordsys according to the MapInfo .prj DLL's
     * 
     * @param category -- a category, as used by mapinfo DLL's to help select coordsyses
     * 
     * @throws Exception
     */
    public MIPrjCoordSys(String prjString, String category)
    throws Exception
    {
        // Parse the prj string first, then copy the parsed parts through the private constructor;
        // the original string and category are kept only for getPrjString, getCategory and
        // toString.
        this(CoordSys.createFromPRJ(prjString));
        this.prjString = prjString; 
        this.category = category; 
    }

    /**
     * private constructor, copying the parts of an existing coordsys;
     * use MIPrjCoordSys(String prjString, String category) from outside.
     * @param cs
     * @throws Exception
     */
    private MIPrjCoordSys(CoordSys cs)
    throws Exception
    {
        super(cs.getReferenceSystem(), 
                cs.getAffineTransform(), 
                cs.getCode(), 
                cs.getCodeSpace());
    }
    
    /**
     * equals, except you decide if affine units matter in the comparison
     * 
     * @param other 
     * @param matchAffineUnits -- if true, the affine unit on each coordsys has to match
     * @return true if the coordsyses are "the same" (ie. same under map-basic conditions)
     */
    public boolean equals(CoordSys other, boolean matchAffineUnits)
    {
    	// Unless affine units are to match, both strings have their affine units removed before
    	// they are compared.
    	String otherString = null;
    	if (matchAffineUnits)
    		otherString = other.createMapBasicString();
    	else
    		otherString = toMapBasicStringNoAffineUnits(other);
        return (matchAffineUnits ? createMapBasicString() : toMapBasicStringNoAffineUnits(this)).equals(otherString);
    }
    
    /**
     * equals, ignoring the affine units of both coordsyses
     * 
     * @param other 
     * @return true if the coordsyses are "the same" (ie. same under map-basic conditions)
     */
    public boolean equals(CoordSys other)
    {
    	return equals(other, false);
    }
    
    /**
     * get the prj string that was used to create this 
     * @return should be the same as the PRJ string that was passed into the constructor 
     */
    public String getPrjString() {
        return prjString;
    }
    
    /**
     * get the category of this MIPrjCoordSys
     * 
     * @return get the category of this MIPrjCoordSys, or null if none set
     */
    public String getCategory()
    {
        return category;
    }
    
    /**
     * toString, returns the portion of prjString that simply names the prjString
     * @return the name part of the prj string
     */
    public String toString() {
        // The name starts after the first character and ends at a "\p" marker or, failing that, at
        // the next double quote. For "\"Name\", 8, ..." this returns Name. If neither is found,
        // substring throws.
        int idx = prjString.indexOf("\\p"); 
        if (idx == -1) {
            idx = prjString.indexOf('"', 1); 
        }
        
        return prjString.substring(1, idx); 
    }
    
    /**
     * returns the value of <code>createMapBasicString</code> with the affine units
     * element (and anything after it) omitted.
     * 
     * @param cs a coordsys
     * @return a map-basic string representing the coordys, but w/o the affine units from MapBasic
     */
    protected static String toMapBasicStringNoAffineUnits(CoordSys cs)
    {
        String mapBasicString = cs.createMapBasicString(); 
        // Everything from the first " Affine Units" onward is dropped; a string without it is
        // returned unchanged.
        int affineUnitsLoc = mapBasicString.indexOf(" Affine Units"); 
        if (affineUnitsLoc != -1)
        {
            mapBasicString = mapBasicString.substring(0, affineUnitsLoc); 
        }
        return mapBasicString; 
    }

}
