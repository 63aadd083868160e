package com.zalberio.dp;

import java.io.Serializable;

/**
 * The spatial test of a search. mbr: the bounding rectangle of a feature meets the search area.
 * SEARCH_AT_POINT: the feature lies at the point (within the tolerance box). The values are the
 * ones GeoUtilities tests.
 */
public final class SearchType implements Serializable
{
    public static final int MBR = 0;
    public static final int AT_POINT = 1;

    public static final SearchType mbr = new SearchType(MBR);
    public static final SearchType SEARCH_AT_POINT = new SearchType(AT_POINT);

    private final int value;

    private SearchType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    private Object readResolve()
    {
        return value == AT_POINT ? SEARCH_AT_POINT : mbr;
    }
}
