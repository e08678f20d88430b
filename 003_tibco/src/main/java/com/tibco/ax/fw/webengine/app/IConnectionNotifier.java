package com.tibco.ax.fw.webengine.app;

//observer for session destroyed

public interface IConnectionNotifier {
	/**
	 * Called through a notifier registered with IWebRequest.activateNotifier.
	 */
	void onTerminate();
}
