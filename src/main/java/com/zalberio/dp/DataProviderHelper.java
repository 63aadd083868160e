package com.zalberio.dp;

import java.io.Serializable;

/**
 * The common type of the per-provider connection-parameter holders.
 */
public abstract class DataProviderHelper implements Serializable
{
}
