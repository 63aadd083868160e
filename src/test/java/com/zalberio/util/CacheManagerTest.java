package com.zalberio.util;

import static org.junit.Assert.*;

import com.zalberio.graphics.analysis.AnalysisCache;
import com.zalberio.stubs.RenderServerStandIn;

import java.util.Arrays;

import org.junit.Test;

/** Local caches emptied in this process; the render server (stand-in in stubs/) asked to empty its own. */
public class CacheManagerTest {

    @Test
    public void localAndServerCachesAreCleared() throws Exception {
        AnalysisCache cache = AnalysisCache.getInstance();
        cache.put("layer", "draw info");
        CacheManager.clearLocalCache(CacheType.ANALYSIS_LAYER_DRAW_CACHE);
        assertNull(cache.get("layer"));

        RenderServerStandIn server = new RenderServerStandIn();
        try {
            cache.put("layer", "draw info"); // the server runs in this process: its cache is this one
            CacheManager.clearServerCache(CacheType.ANALYSIS_LAYER_DRAW_CACHE, server.getURL());
            CacheManager.clearServerCache(CacheType.TABFILE_CACHE, server.getURL());
            assertNull(cache.get("layer"));
            assertEquals(Arrays.asList(new CacheType[] {CacheType.ANALYSIS_LAYER_DRAW_CACHE, CacheType.TABFILE_CACHE}),
                         server.servlet.clearedCaches);
        } finally {
            server.stop();
        }
    }
}
