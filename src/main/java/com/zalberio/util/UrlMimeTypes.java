package com.zalberio.util;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * The <code>UrlMimeTypes</code> class provides static method together in order to
 * check if the URL is valid and the ability to get the mime type associated with 
 * the data located at a URL.
 */
public class UrlMimeTypes  {
  /**
   * validate the URL passed in..
   * @param  urlStr url as string.
   * @return return true in case URL is valid otherwise false.
   */
  public static boolean validateURL(String urlStr) {
    return getMimeType(urlStr) != null;
  }
  
  /**
   * Returns a String representing the MimeType associated with the data located at 
   * the URL.
   * 
   * @param urlStr the url for which you want the mime type
   * @return a String representing the mime type.
  */
  public static String getMimeType(String urlStr) {
    if (urlStr.startsWith("data:")) {
      int end = urlStr.indexOf(',');
      int semi = urlStr.indexOf(';');
      if (semi >= 0 && (end < 0 || semi < end)) {
        end = semi;
      }
      if (end < 0) {
        return null;
      }
      return urlStr.substring(5, end);
    }

    URLConnection c = null;
    URL url;
    String mt = null;

    try {
      url = new URL(urlStr);
      boolean isFile = url.getProtocol().equalsIgnoreCase("file");
      if (isFile && VMInfo.isInsideApplet()) {
        return mt;
      }
      c = url.openConnection();
      c.connect();
      if (c instanceof HttpURLConnection) {
        int code = ((HttpURLConnection) c).getResponseCode();
        if (code / 100 == 2) {
          return c.getContentType();
        }
        return mt;
      }
      else {
        if (isFile) {
          if (new File(url.getFile()).exists()) {
            return c.getContentType();
          }
          return mt;
        }
      }
    }
    catch (Exception ex) {
      return mt;
    }
    finally {
      if (c instanceof HttpURLConnection) {
        ((HttpURLConnection) c).disconnect();
      }
      else if (c != null) {
        try {
          c.getInputStream().close();
        }
        catch (Exception e) {
        }
      }
    }
    return mt;
  }
}
