package com.tibco.ax.fw.webengine.app;

import com.tibco.security.AXSecurityException;

import java.io.IOException;

/**
 * Listener that encapsulates methods to interact with a web application.
 *
 *
 */
public class AppListener implements IAppListener {
    /**
     * Each instance is bound to one application name, and all operations on it look up that name
     * in the engine.
     */
    private WebEngine engine;
    private String name;

    /**
     * Creates the web application listener.
     *
     * @param engine the web engine
     * @param name the application name
     */
    AppListener(WebEngine engine, String name) {
        this.engine = engine;
        this.name = name;
    }

        /**
         * Activates the application.
         *
         * @throws IOException if failed to complete activation process
         * @throws AXSecurityException if failed to complete an action on an
         *             protected object
         */
        @Override
        public void activate() throws IOException, InterruptedException,
                        AXSecurityException {
            // The argument of activate(String) is ignored, so the empty string has no meaning.
            activate("");

        }

        /**
         * Activates the application. The argument is not used.
         *
         * @param app unused
         * @throws IOException if failed to complete activation process
         * @throws AXSecurityException if failed to complete an action on an
         *             protected object
         */
        @Override
        public void activate(String app) throws IOException, InterruptedException,
                        AXSecurityException {
            try {
                // The lock is this listener instance, so it only serializes calls made through
                // this listener, not engine calls made from elsewhere.
                synchronized (this) {
                    engine.activateApp(name, true, true);
                }
            } catch (Exception e) {

                // Every exception, including InterruptedException, becomes an IOException. Only
                // the cause's message is kept, not the cause itself.
                throw new IOException("Failed to activate application '"
                                + engine.getAppDisplayName(name) + "': " + e.getMessage());

            }
        }

        /**
         * Deactivates the application.
         *
         * @throws IOException if failed to complete deactivation
         */
        @Override
        public void deactivate() throws IOException {
            try {
                synchronized (this) {
                    engine.activateApp(name, false, true);
                }
            } catch (Exception e) {
                throw new IOException("Failed to deactivate application '"
                                + engine.getAppDisplayName(name) + "': " + e.getMessage());
            }
        }

        /**
         * Gets the socket processor.
         *
         * @return the specialized socket processor, can be <code>null</code>
         */
        @Override
        public ISocketProcessor getProcessor() {
            // Any failure in the lookup, such as an unknown name, yields null instead of an
            // exception.
            try {
                synchronized (this) {
                    return engine.getAppProps(name).getProcessor();
                }
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Sets the socket processor.
         *
         * @param proc the specialized socket processor
         */
        @Override
        public void setProcessor(ISocketProcessor proc) {
            // Failures in the lookup are swallowed, so the processor may silently not be set.
            try {
                synchronized (this) {
                    engine.getAppProps(name).setProcessor(proc);
                }
            } catch (Exception e) {

            }
        }

        /**
         * Gets the name.
         *
         * @return the name
         */
        @Override
        public String getName() {
            return name;
        }

        /**
         * Does nothing.
         *
         * @param id the ID of the task
         */
        @Override
        public void cancelSocketById(String id) {
        }

        /**
         * Moves an existing connector of this application from one port to
         * another.
         *
         * @param oldPort the current port of the connector
         * @param newPort the new port to be moved to
         * @throws WebEngineException if improper port
         */
        @Override
        public void moveAppConnector(int oldPort, int newPort)
                        throws WebEngineException {
            moveAppConnector(oldPort, newPort, false);
        }

        /**
         * Moves an existing connector of this application from one port to
         * another.
         *
         * @param oldPort the current port of the connector
         * @param newPort the new port to be moved to
         * @param forceNonExclusive {@code true} to force the move of a
         * non-exclusive connector, {@code false} for normal checking
         * @throws WebEngineException if improper port
         */
        @Override
        public void moveAppConnector(int oldPort, int newPort, boolean forceNonExclusive)
                        throws WebEngineException {
            synchronized (this) {
                engine.moveConnector(name, oldPort, newPort, forceNonExclusive);
            }
        }

        /**
         * Moves the SSL/TLS enabled connector on the preferred secure port to
         * another port.
         *
         * @param newPort the new port to be moved to
         * @throws WebEngineException if improper port
         */
        @Override
        public void moveSecureConnector(int newPort) throws WebEngineException {
            // If the port lookup fails, -1 is passed on as the old port.
            moveAppConnector(getSecurePort(), newPort, false);
        }

        /**
         * Moves the non-SSL/TLS connector on the preferred plain port to
         * another port.
         *
         * @param newPort the new port to be moved to
         * @throws WebEngineException if improper port
         */
        @Override
        public void movePlainConnector(int newPort) throws WebEngineException { 
            moveAppConnector(getPlainPort(), newPort, false);
        }

        /**
         * Moves the SSL/TLS enabled connector on the preferred secure port to
         * another port.
         *
         * @param newPort the new port to be moved to
         * @param forceNonExclusive {@code true} to force the move of a
         * non-exclusive connector, {@code false} for normal checking
         * @throws WebEngineException if improper port
         */
        @Override
        public void moveSecureConnector(int newPort, boolean forceNonExclusive) throws WebEngineException {
            moveAppConnector(getSecurePort(), newPort, forceNonExclusive);
        }

        /**
         * Moves the non-SSL/TLS connector on the preferred plain port to
         * another port.
         *
         * @param newPort the new port to be moved to
         * @param forceNonExclusive {@code true} to force the move of a
         * non-exclusive connector, {@code false} for normal checking
         * @throws WebEngineException if improper port
         */
        @Override
        public void movePlainConnector(int newPort, boolean forceNonExclusive) throws WebEngineException {   
            moveAppConnector(getPlainPort(), newPort, forceNonExclusive);
        }

        /**
         * Overrides the connector enabled status with the specified flag.
         *
         * @param port the port to evaluate
         * @param enable true if to be enabled
         * @throws WebEngineException if cannot be found
         */
        @Override
        public void enableAppConnector(int port, boolean enable)
                        throws WebEngineException {
            synchronized (this) {
                engine.enableAppConnector(name, port, enable);
            }
        }

        /**
         * Gets the prefered non-SSL/non-TLS port number.
         *
         * @return the port number, or -1 if none supplied
         */
        @Override
        public int getPlainPort() {
            // This read is not synchronized. -1 is returned both when the lookup fails and when no
            // preferred port was set, since AppProp defaults to -1.
            try {
                return engine.getAppProps(name).getPrefPlainPort();
            } catch (Exception e) {
                return -1;
            }

        }

        /**
         * Gets the prefered SSL port number.
         *
         * @return the port number, or -1 if none supplied
         */
        @Override
        public int getSecurePort() {
            try {
                return engine.getAppProps(name).getPrefSecurePort();
            } catch (Exception e) {
                return -1;
            }
        }

        /**
         * Gets the prefered SSL-CA port number.
         *
         * @return the port number, or -1 if none supplied
         */
        @Override
        public int getSecureCaPort() {
            try {
                return engine.getAppProps(name).getPrefSecureCaPort();
            } catch (Exception e) {
                return -1;
            }
        }

        /**
         * Sets the engine.
         *
         * @param engine the {@code WebEngine} instance
         */
        void setEngine(WebEngine engine) {
            // The engine is swapped under the same lock as the synchronized engine calls above, so
            // it cannot change partway through one of them.
            synchronized (this) {
                this.engine = engine;
            }
        }
}
