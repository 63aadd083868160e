// Stand-in: a servlet container's HttpServletResponse (servlet-api 2.5), for the render servlet
// stand-in and ProtocolUtils.outputResponseDoc. Test use only.
package com.zalberio.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/** Keeps the status, headers and body that a servlet writes. */
public class ServletResponseStandIn implements HttpServletResponse
{
  private final ByteArrayOutputStream body = new ByteArrayOutputStream();
  private final Map headers = new LinkedHashMap();
  private int status = SC_OK;
  private String encoding = "UTF-8";
  private Locale locale = Locale.getDefault();

  public int getStatus() { return status; }
  public Map getHeaders() { return headers; }
  public byte[] getBody() { return body.toByteArray(); }

  public String getCharacterEncoding() { return encoding; }
  public String getContentType() { return (String) headers.get("Content-Type"); }
  public ServletOutputStream getOutputStream()
  {
    return new ServletOutputStream() {
      public void write(int b) { body.write(b); }
      public void write(byte[] b, int off, int len) { body.write(b, off, len); }
    };
  }
  /**
   * Gives a new writer on each call and can be mixed with getOutputStream, whereas a servlet
   * container returns the same writer and throws IllegalStateException once the other method has
   * been used.
   */
  public PrintWriter getWriter() throws IOException { return new PrintWriter(new OutputStreamWriter(getOutputStream(), encoding), true); }
  public void setCharacterEncoding(String enc) { encoding = enc; }
  public void setContentLength(int len) {}
  public void setContentType(String type) { setHeader("Content-Type", type); }
  public void setBufferSize(int size) {}
  public int getBufferSize() { return 0; }
  public void flushBuffer() {}
  public void resetBuffer() { body.reset(); }
  /**
   * Always false, so reset and resetBuffer always succeed here; a container commits the response
   * once its buffer is flushed or full and then rejects them.
   */
  public boolean isCommitted() { return false; }
  public void reset() { body.reset(); headers.clear(); status = SC_OK; }
  public void setLocale(Locale l) { locale = l; }
  public Locale getLocale() { return locale; }

  public void addCookie(Cookie c) { throw new UnsupportedOperationException(); }
  public boolean containsHeader(String name) { return headers.containsKey(name); }
  public String encodeURL(String url) { return url; }
  public String encodeRedirectURL(String url) { return url; }
  public String encodeUrl(String url) { return url; }
  public String encodeRedirectUrl(String url) { return url; }
  public void sendError(int sc, String msg) throws IOException { reset(); status = sc; setContentType("text/plain"); body.write(msg.getBytes(encoding)); }
  public void sendError(int sc) throws IOException { sendError(sc, ""); }
  public void sendRedirect(String location) { throw new UnsupportedOperationException(); }
  public void setDateHeader(String name, long date) { setHeader(name, Long.toString(date)); }
  public void addDateHeader(String name, long date) { setDateHeader(name, date); }
  public void setHeader(String name, String value) { headers.put(name, value); }
  /**
   * Replaces any earlier value, whereas the servlet API adds a second value under the same name.
   */
  public void addHeader(String name, String value) { setHeader(name, value); }
  public void setIntHeader(String name, int value) { setHeader(name, Integer.toString(value)); }
  public void addIntHeader(String name, int value) { setIntHeader(name, value); }
  public void setStatus(int sc) { status = sc; }
  public void setStatus(int sc, String msg) { status = sc; }
}
