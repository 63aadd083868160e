package com.zalberio.xmlprot;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides functionality for handling request type version
 * numbers.
 */
public class RequestVersionHandler
{
    /**
     * Inclusive range of supported integer versions, from min up to max.
     */
    private class VersionRange
    {
        private int min;
        private int max;

        private VersionRange(int min, int max)
        {
            this.min = min;
            this.max = max;
        }

        boolean contains(int version)
        {
            return min <= version && version <= max;
        }

        public String toString()
        {
            return "[VersionRange: min=" + min + ", max=" + max + "]";
        }
    }


    private Map supportedRequests;
    /**
     * Count of trailing digits of an integer version that form the minor part.
     */
    private static final int versionDigits = 2;


    /**
     * Constructs a new RequestVersionHandler with an initial capacity of the
     * number of supported request types.
     * @param numSupportedReqs Number of supported request types.
     */
    public RequestVersionHandler(int numSupportedReqs)
    {
        supportedRequests = new HashMap(numSupportedReqs);
    } // end of constructor


    /**
     * Adds a supported request type by placing it and its range of supported
     * versions as a key/value pair in the supported requests map.
     */
    public void addSupportedRequest(ProtocolRequestType reqType,
                                    int minVersion)
    {
        // Keyed by type header, so adding the same type again replaces its range. The upper bound
        // is always the type's current version.
        supportedRequests.put(reqType.getTypeHeader(),
                              new VersionRange(minVersion,
                                               reqType.getCurrentVersion()));
    } // end of addSupportedRequest


    // -------------------------------------------------------------- ACCESSORS


    /**
     * Gets a map of the supported requests held by this object.
     */
    public Map getSupportedRequests()
    {
        // This is the live map, so changes made through it affect isRequestSupported.
        return supportedRequests;
    }


    /**
     * Indicates if the request specified by the given request type and
     * its version is supported.
     */
    public boolean isRequestSupported(String  requestType,
                                      String  versionHeader)
    {
        boolean supported = false;

        // A null argument or an unknown type yields false.
        if (requestType != null && versionHeader != null) {

            VersionRange supportedVersions = (VersionRange)supportedRequests.get
                                                          (requestType);
            if (supportedVersions != null) {
                try {
                    supported = supportedVersions.contains
                                (extractVersion(versionHeader));
                } catch (NumberFormatException e) {
                    supported = false;
                }
            }
        }

        return supported;
    }


    // ---------------------------------------------------------- STATIC METHODS


    /**
     * Appends a version onto a request type to indicate the version in a
     * response type.
     */
    public static final String appendVersion(String reqType,
                                             int    version)
    {
        StringBuffer sb = new StringBuffer(reqType);
        String strVersion = Integer.toString(version);
        // Worked example: 110 gives reqType_1_1, 115 gives reqType_1_1_5, 2300 gives reqType_23_0.
        // Any version under 10 makes substring throw.
        int lastIndex = strVersion.length() - versionDigits;

        // major number, then minor digits; a trailing zero digit is omitted
        sb.append('_'); sb.append(strVersion.substring(0, lastIndex));
        char[] chars = strVersion.substring(lastIndex).toCharArray();
        sb.append('_'); sb.append(chars[0]);
        if (chars[1] != '0') {
            sb.append('_'); sb.append(chars[1]);
        }

        return sb.toString();
    }


    /**
     * Extracts the numeric version from a given response header string.
     * If the minor number is a single digit, a trailing zero is assumed.
     */
    public static final int extractVersion(String header)
    {
        // Every digit in the header is concatenated, including digits inside the type name.
        // Underscores are counted only after the first digit, so "T_1_1" gives 11 with one
        // underscore.
        char[] chars = header.toCharArray();
        StringBuffer sb = new StringBuffer();
        boolean foundVersion = false;
        int underscoreCount = 0;

        for (int i = 0; i < chars.length; i++) {
            if (Character.isDigit(chars[i])) {
                foundVersion = true;
                sb.append(chars[i]);
            } else {
                if (foundVersion && chars[i] == '_') {
                    underscoreCount++;
                }
            }
        }

        // A header with no digits throws NumberFormatException.
        int versionNum = Integer.parseInt(sb.toString());

        // pad 0 if only a single digit for minor version
        if (underscoreCount == 1) {
            // This reverses appendVersion's dropped trailing zero: "_1_1" becomes 110, "_1_1_5"
            // stays 115.
            versionNum = versionNum * 10;
        }

        return versionNum;
    }
} // end of RequestVersionHandler
