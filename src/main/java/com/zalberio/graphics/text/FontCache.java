/*
 * Resolves AWT fonts from text-attribute maps and keeps each result under a copy of the map.
 * Families in a fixed, lowercased table are first tried through the system. When the system
 * returns a different family, the matching TrueType file is loaded from the classpath root, cached
 * once per family, and sized with deriveFont. Any other family, or a failed file load, falls back
 * to Font.getFont. clear empties only the per-map cache, so loaded font files stay in memory.
 */
package com.zalberio.graphics.text;

import com.zalberio.concurrent.ConcurrentHashMap;
import com.zalberio.mapj.LogProvider;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class caches fonts, keyed by their attribute maps.
 */
public class FontCache
{
   private static Map m_cache;
   private static Map m_miFontCache;
   private static Map m_mapInfoUnicodeFontMap;

   static {
      m_cache = new com.zalberio.concurrent.ConcurrentHashMap(53);
      m_miFontCache = new com.zalberio.concurrent.ConcurrentHashMap(11);
      // Filled only here and read afterwards; keys must be lowercase to match getFont's lookup.
      m_mapInfoUnicodeFontMap = new HashMap(11);
      m_mapInfoUnicodeFontMap.put("map symbols unicode", "mapsymu.ttf");
      m_mapInfoUnicodeFontMap.put("mapinfo arrows unicode", "mapiau__.ttf");
      m_mapInfoUnicodeFontMap.put("mapinfo cartographic unicode", "mapicuc_.ttf");
      m_mapInfoUnicodeFontMap.put("mapinfo miscellaneous unicode", "mapimu__.ttf");
      m_mapInfoUnicodeFontMap.put("mapinfo oil&gas unicode", "mapiogu_.ttf");
      m_mapInfoUnicodeFontMap.put("mapinfo real estate unicode", "mapireu_.ttf");
      m_mapInfoUnicodeFontMap.put("mapinfo shields unicode", "mapisu__.ttf");
      m_mapInfoUnicodeFontMap.put("mapinfo streetpro unicode", "mapispu_.ttf");
      m_mapInfoUnicodeFontMap.put("mapinfo symbols unicode", "mapsu___.ttf");
      m_mapInfoUnicodeFontMap.put("mapinfo transportation unicode", "mapitu__.ttf");
      m_mapInfoUnicodeFontMap.put("mapinfo weather unicode", "mapiwu__.ttf");
   }

   public static Font getFont(Map attrMap) {
      Font f = (Font) m_cache.get(attrMap);
      if (f==null) {
         // The map must hold a String FAMILY; a missing family makes the toLowerCase call below
         // throw NullPointerException.
         String fontFamily = (String) attrMap.get(TextAttribute.FAMILY);
         String fontFile = (String) m_mapInfoUnicodeFontMap.get(fontFamily.toLowerCase());
         if (fontFile != null) {
            Font derivedFont = Font.getFont(attrMap);
            String derivedFontFamily = derivedFont.getFamily(Locale.US);
            // This is an exact, case-sensitive match against the requested name. A substitute font
            // reports another family and triggers the file load.
            if (derivedFontFamily.equals(fontFamily)) {
               f = derivedFont;
            } else {
               // not installed on the system: load the font file from the classpath
               Font miFont = (Font) m_miFontCache.get(fontFamily);
               if (miFont == null) {
                  InputStream fontStream = null;
                  try {
                     fontStream = FontCache.class.getResourceAsStream("/"+fontFile);
                     miFont = Font.createFont(Font.TRUETYPE_FONT, fontStream);
                     m_miFontCache.put(fontFamily, miFont);
                     f = miFont.deriveFont(attrMap);
                  } catch (Exception e) {
                     LogProvider.getLog().info("Unable to find font in classpath: " + fontFile);
                     f = Font.getFont(attrMap);
                  } finally {
                     if (fontStream != null) {
                        try {
                           fontStream.close();
                        } catch (IOException e) {
                           // nothing further to release
                        }
                     }
                  }
               } else {
                  f = miFont.deriveFont(attrMap);
               }
            }
         } else {
            f = Font.getFont(attrMap);
         }
         // Storing a copy keeps the key stable if the caller later changes its map.
         m_cache.put(new HashMap(attrMap), f);
      }
      return f;
   }

   public static void clear() {
      synchronized (m_cache) {
         m_cache.clear();
      }
   }
}
