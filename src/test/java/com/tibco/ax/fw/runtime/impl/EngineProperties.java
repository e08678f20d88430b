package com.tibco.ax.fw.runtime.impl;

import java.util.Properties;

/** The engine's part for RuntimeBootstrap.sInit in tests: its properties, read from a Properties. */
public class EngineProperties implements EngineDataInterface {
	private final Properties mEngine;
	private final String mInstance;

	public EngineProperties(Properties engine, String instance) {
		mEngine = engine;
		mInstance = instance;
	}

	public String getProperty(String name) {
		return mEngine.getProperty(name);
	}

	public String getProperty(String instance, String name) {
		return mEngine.getProperty(name);
	}

	public int getInteger(String name, int dflt) {
		String v = mEngine.getProperty(name);
		return v == null ? dflt : Integer.parseInt(v);
	}

	public String getInstanceName() {
		return mInstance;
	}
}
