package com.tibco.ax.fw.webengine.app;

import com.tibco.ax.fw.runtime.auth.IAuthenticator;
import com.tibco.ax.fw.runtime.outbound.transport.http.HttpConstants;
import com.tibco.ax.fw.runtime.transport.recovery.IConstants;
import com.tibco.ax.fw.webengine.monitor.MonitoredWebStream;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class that all AppX implementation classes must derive from.
 *
 * <b>WRITING AN APPLICATION</b><BR>
 * If developing an application, the <i>body</i> of all
 * {@link HttpServlet#doGet(HttpServletRequest,HttpServletResponse)} and
 * {@link HttpServlet#doPost(HttpServletRequest,HttpServletResponse)} must invoke the
 * equivalent methods in {@link AppBase}. In other words, the body of <i>all</i>
 * the event handlers is defined by {@link AppBase#doGet}
 * and {@link AppBase#doPost}.
 *
 * <p>This {@code AppBase} class provides the default handler methods
 * {@link #evalGet} and {@link #evalPost} to be overriden.</p>
 *
 */
public class AppBase extends HttpServlet implements ICustomizable,
        WebConstants, IConstants, HttpConstants {
    /**
     * The engine is used without null checks in every request path, so setEngine must run before
     * the first request arrives.
     */
    protected Object configObj;
    protected WebEngine engine;
    protected WebListener listener;
    private String appName;
    private boolean deferAuth = false;
    private boolean clientAuth = false;

    /**
     * Evaluates a GET request after preparing the session attributes.
     *
     * @param req
     * @param resp
     * @throws ServletException Thrown if an error occurred while processing
     * the request.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        // The session is set up before processing so the auth flags and the authenticator are
        // already session attributes. Every exception, including IOException, is logged by message
        // only and rethrown wrapped in a ServletException.
        try {
            setupSession(req);
            processGet(req, resp);
        } catch (Exception e) {
            engine.getEnvironment()
                    .getTrace()
                    .error("Error in GET: "
                            + e.getMessage());
            throw new ServletException(e);
        }
    }

    /**
     * Evaluates a POST request after preparing the session attributes.
     *
     * @param req
     * @param resp
     * @throws ServletException Thrown if an error occurred while processing
     * the request.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        try {
            setupSession(req);
            processPost(req, resp);
        } catch (Exception e) {
            engine.getEnvironment()
                    .getTrace()
                    .error("Error in POST: "
                            + e.getMessage());
            throw new ServletException(e);
        }

    }

    /**
     * Sets the custom object.
     *
     * @param obj the custom object
     */
    @Override
    public void setCustomObject(Object obj) throws Exception {
        configObj = obj;
    }

    /**
     * Sets the engine.
     *
     * @param e the {@code WebEngine} instance
     * @throws WebEngineException
     */
    public void setEngine(WebEngine e) throws WebEngineException {
        // Order matters here: engine must be assigned first, and appName must be set before
        // createWebListener, which calls getAppName to look up the app properties.
        engine = e;
        appName = engine.getAppName(this);

        deferAuth = engine.getEnvironment().isDeferAuth();
        clientAuth = engine.getEnvironment().isClientAuth();

        listener = createWebListener();
        listener.setCfg(e.getEnvironment().getConfigInstance());
    }

    /**
     * Processes a {@code GET} request. This method creates a {@code WebRequest}
     * using the given parameters, and sends it for evaluation by calling
     * {@link #evalGet}.
     *
     * @param req the servlet request object
     * @param resp the servlet response object
     * @throws java.lang.Exception if an error occurred while processing the
     * request
     */
    protected final void processGet(HttpServletRequest req,
            HttpServletResponse resp) throws Exception {

        // Any override of createWebRequest must return a WebRequest, or this cast throws
        // ClassCastException.
        WebRequest wr = (WebRequest) createWebRequest(req, resp);
        evalGet(wr);
    }

    /**
     * Processes a {@code POST} request. This method creates a {@link WebRequest}
     * using the given parameters, and sends it for evaluation by calling
     * {@link #evalPost}.
     *
     * <p>If the request needs acknowledged headers, the header is obtained
     * first and the request must then be acknowledged ({@link WebRequest#isAcked()});
     * a failed request is not evaluated further.</p>
     *
     * <p>The input stream of the request is registered as a monitored stream
     * with the engine while {@link #evalPost} runs.</p>
     *
     * @param req the servlet request object
     * @param resp the servlet response object
     * @throws java.lang.Exception if an error occurred while processing the
     * request
     */
    protected final void processPost(HttpServletRequest req,
            HttpServletResponse resp) throws Exception {

        WebRequest appreq = (WebRequest) createWebRequest(req,
                resp);
        // The trace is attached before getHeader so the listener can log through it.
        appreq.setTrace(engine.getEnvironment().getTrace());

        // Both branches call getHeader. The ack branch adds attribute cleanup and ack/failure
        // checks after it.
        if (appreq.needAckHeaders()) {
            listener.getHeader(appreq);

            // Clear the coyote request and root socket attributes once the
            // header has been obtained
            req.removeAttribute("bc.coyote.req");

            req.removeAttribute("bc.coyote.rootsock");

            // The ack check runs before the failure check. An unacknowledged request throws, while
            // an acknowledged but failed one returns quietly without calling evalPost.
            if (!appreq.isAcked()) {
                throw new Exception("Header must be acknowledged");
            }

            if (appreq.isFailed()) {
                // Failed ack/auth: stop processing
                return;
            }
        } else {
            // Processes regular POST request
            listener.getHeader(appreq);
        }

        // keep track of this monitored stream
        MonitoredWebStream mws = null;

        try {
            appreq.setCanAddAppId(false);
            // Obtain monitored stream from request. Register this stream with
            // the web engine.
            mws = (MonitoredWebStream) appreq.getInputStream();
            engine.registerMonitoredStream(mws);
            evalPost(appreq);
        } catch (Exception e) {
            // The exception is rethrown unchanged. The finally block unregisters the stream
            // whether evalPost returns or throws.
            throw e;
        } finally {
            // unregister this monitored stream
            engine.unregisterMonitoredStream(mws);
        }
    }

    /**
     * Evaluates a {@code WebRequest} of type {@code GET}. This implementation
     * simply extracts the header by invoking
     * {@link WebListener#getHeader} using the given {@link WebRequest}.
     * Overload as required.
     *
     * @param request the {@code WebRequest}
     * @throws java.lang.Exception when an error occurred in the processing of
     * the request.
     */
    protected void evalGet(WebRequest request) throws Exception {
        listener.getHeader(request);
    }

    /**
     * Evaluates a {@code WebRequest} of type {@code POST}. This implementation
     * simply extracts the data by invoking {@link WebListener#getData}
     * using the given {@link WebRequest}. Overload as required.
     *
     * @param request the {@code WebRequest}
     * @throws java.lang.Exception when an error occurred in the processing of
     * the request.
     */
    protected void evalPost(WebRequest request) throws Exception {
        listener.getData(request);
    }

    /**
     * Creates a {@code WebRequest} to encapsulate the {@code HttpServletRequest}
     * and {@code HttpServletResponse}.
     *
     * @param req the servlet request, cannot be null
     * @param resp the servlet response, cannot be null
     * @return the newly created {@code WebRequest}
     * @throws com.tibco.ax.fw.webengine.app.WebEngineException an error occurred in the
     * creation
     */
    protected IWebRequest createWebRequest(HttpServletRequest req,
            HttpServletResponse resp) throws WebEngineException {
        try {
            return new com.tibco.ax.fw.webengine.app.WebRequest(req, resp,
                    engine.getEnvironment());
        } catch (Exception e) {
            throw new WebEngineException(e);
        }
    }

    /**
     * Creates a {@code WebListener}.
     *
     * @return the created {@code WebListener}
     * @throws com.tibco.ax.fw.webengine.app.WebEngineException if the web
     * listener cannot be created
     */
    protected WebListener createWebListener() throws WebEngineException {
        return new WebListener(engine.getEnvironment().getWorkDir(), engine
                .getEnvironment().getTrace(),
                engine.getAppProps(getAppName()));
    }

    /**
     * Creates the authenticator. This implementation returns {@code null}.
     *
     * @param cfg the config instance
     * @return the newly instantiated authenticator
     * @throws com.tibco.ax.fw.webengine.app.WebEngineException if the web server
     * fails to create the authenticator
     */
    protected IAuthenticator createAuthenticator(IConfigInstance cfg)
            throws WebEngineException {
        // Returning null means no authenticator; setupSession stores that null as the session
        // attribute.
        return null;
    }

    /**
     * Gets the name of this running application.
     *
     * @return the app name
     */
    public String getAppName() {
        return appName;
    }

    /**
     * Prepare and set the session attributes for use by other applications. In
     * addition, as part of the session preparation, this method will also set
     * the {@link IAuthenticator} as an session attribute.
     *
     * @throws WebEngineException when cannot obtain an instance of the
     * Authenticator
     */
    private void setupSession(HttpServletRequest request)
            throws WebEngineException {
        // getSession() creates a session when none exists. Both flags were copied from the
        // environment in setEngine.
        request.getSession().setAttribute("bc.deferAuth", deferAuth);
        request.getSession().setAttribute("bc.clientAuth", clientAuth);

        // It can return null to indicate that there is no plugin specified
        request.getSession().setAttribute("bc.authInstance",
                createAuthenticator(engine.getEnvironment().getConfigInstance()));
    }
}
