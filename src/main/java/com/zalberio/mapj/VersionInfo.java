package com.zalberio.mapj;

/**
 * Provides access to the version of MapJ being used. MapJ versions follow
 * the simple naming convention of:
 *  MajorVersion.MinorVersion.BuildNumber
 * 
 * Major version represents a significant release of new functionality and 
 * typically indicates significant upgrades to MapJ. The minor version used 
 * in combination with a major version to indicate a functionality 
 * change. Build number corresponds
 * to slight enhancements and bug fixes during that major/minor releases life
 * span.
 * 
 */

public final class VersionInfo
{
    private static final int MAJOR_VERSION = 4;
    /**
     * getVersion only orders correctly while the minor version stays below 100.
     */
    private static final int MINOR_VERSION = 80;
    private static final String BUILD_NUMBER = "24";

    /** Disabled constructor. This class has only static methods
     * 
     */
	private VersionInfo()
	{
	}

    /** Gets the major version number of MapJ being utilized.
     * @return the major version number of MapJ.
     */
	public final static int getMajorVersion()
	{
		return MAJOR_VERSION;
	}
	
    /** Gets the minor version number of MapJ being utilized.
     * @return the minor version number of MapJ.
     */
	public final static int getMinorVersion()
	{
		return MINOR_VERSION;
	}
	
    /** Gets the version number of MapJ being utilized.
     * 
     * The version number of MapJ is a two part number comprising of a major
     * and minor number. The version is computed as
     * (majorVersion * 100) + minorVersion. This allows easier comparison of 
     * MapJ versions. For example, MapJ 4.80 would be version 480. This makes
     * doing if (versionNbr >= 400) type comparisons easy. 
     * 
     * @return an int reprenting the MapJ version. 
     */
	public final static int getVersion()
	{
		// 4 * 100 + 80 = 480.
		return (MAJOR_VERSION * 100) + MINOR_VERSION;
	}
	
    /** Gets the build number of this version of MapJ.
     * @return build number of this version of MapJ.
     */
	public final static String getBuildNumber()
	{
		return BUILD_NUMBER;
	}
	
    /** Gets the full version number of MapJ being utilized.
     * @return the full version number for MapJ.
     */
	public final static String getFullVersion()
	{
	    // Starting with "" makes the whole expression string concatenation, giving "4.80.24".
	    return "" + MAJOR_VERSION + "." + MINOR_VERSION + "." + BUILD_NUMBER;
	}
}
