// Stand-in: the servlet container that IntraServletContainerRenderer runs in: its ServletContext
// (getNamedDispatcher), a RequestDispatcher that forwards to a named servlet, and an incoming
// HttpServletRequest holding attributes. Test use only; other container calls are unsupported.
package com.zalberio.stubs;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ServletContainerStandIn
{
  private final Map servlets = new HashMap();

  /** Registers a servlet under its name. */
  public void addServlet(String name, Servlet servlet)
  {
    servlets.put(name, servlet);
  }

  public ServletContext getServletContext()
  {
    return (ServletContext) proxy(ServletContext.class);
  }

  /** A new incoming request, holding only attributes. */
  public HttpServletRequest createRequest()
  {
    return (HttpServletRequest) proxy(HttpServletRequest.class);
  }

  private RequestDispatcher getNamedDispatcher(String name)
  {
    final Servlet servlet = (Servlet) servlets.get(name);
    if (servlet == null)
      return null;
    return new RequestDispatcher() {
      public void forward(ServletRequest req, ServletResponse resp) throws ServletException, IOException
      {
        resp.resetBuffer();
        servlet.service(req, resp);
      }

      public void include(ServletRequest req, ServletResponse resp) throws ServletException, IOException
      {
        servlet.service(req, resp);
      }
    };
  }

  /** An object of the interface whose attribute calls (and getNamedDispatcher) are served. */
  private Object proxy(Class type)
  {
    final Map attributes = new HashMap();
    return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
      public Object invoke(Object self, Method m, Object[] a)
      {
        String n = m.getName();
        if (n.equals("getAttribute"))
          return attributes.get(a[0]);
        if (n.equals("setAttribute"))
          return attributes.put(a[0], a[1]);
        if (n.equals("removeAttribute"))
          return attributes.remove(a[0]);
        if (n.equals("getAttributeNames"))
          return Collections.enumeration(attributes.keySet());
        if (n.equals("getNamedDispatcher"))
          return getNamedDispatcher((String) a[0]);
        if (n.equals("hashCode"))
          return Integer.valueOf(System.identityHashCode(self));
        if (n.equals("equals"))
          return Boolean.valueOf(self == a[0]);
        if (n.equals("toString"))
          return "stand-in " + m.getDeclaringClass().getName();
        throw new UnsupportedOperationException(n);
      }
    });
  }
}
