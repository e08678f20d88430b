package com.tibco.ax.fw.webengine.app;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.servlets.DefaultServlet;

/**
 * Provides static resource service to engine-hosted applications
 * 
 */

public class DefaultResourceApp
    extends DefaultServlet {

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws IOException, ServletException {
    // Static content is served here only when no real context is set on the request.
    if (!maybeForward(req, resp)) {
      super.doGet(req, resp);
    }
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws IOException, ServletException {
    if (!maybeForward(req, resp)) {
      super.doPost(req, resp);
    }
  }

  /**
   * Forward to the engine-hosting app's real context if one is set on the request
   * 
   * @return true if the request was forwarded
   */
  private boolean maybeForward(HttpServletRequest req, HttpServletResponse resp)
      throws IOException, ServletException {
    // Same key as WebConstants.COYOTE_REALCTX. Both literals must stay equal.
    ServletContext sx = (ServletContext) req.getAttribute("bc.realctx");
    if (sx != null) {
      // Cleared before forwarding, so a forwarded request that comes back to this servlet is
      // served directly instead of being forwarded again.
      req.setAttribute("bc.realctx", null);
      sx.getRequestDispatcher(req.getRequestURI()).forward(req, resp);
      return true;
    }
    return false;
  }
}
