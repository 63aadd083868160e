package com.zalberio.dp;

/**
 * Locates the data provider that a helper describes.
 */
public interface DataProviderRef
{
    DataProvider locateDataProvider(String linkBaseUrl) throws Exception;

    DataProviderHelper getDataProviderHelper();

    /** null for a local ref; the server URL for a remote one. */
    String getURLString();
}
