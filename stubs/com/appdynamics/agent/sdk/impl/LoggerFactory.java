// Stand-in for the AppDynamics Java agent's LoggerFactory, which the agent-api jar looks up at run time:
// its loggers print debug, info and error lines to the console.
package com.appdynamics.agent.sdk.impl;

import com.appdynamics.instrumentation.sdk.logging.ISDKLogger;

public class LoggerFactory {

	private static final LoggerFactory INSTANCE = new LoggerFactory();

	public static LoggerFactory getInstance() {
		return INSTANCE;
	}

	public ISDKLogger getNewLogger(final String name) {
		return new NoOpLogger() {
			@Override public void debug(String message) { System.out.println("DEBUG " + name + " - " + message); }
			@Override public void info(String message) { System.out.println("INFO " + name + " - " + message); }
			@Override public void error(String message) { System.out.println("ERROR " + name + " - " + message); }
			@Override public boolean isDebugEnabled() { return true; }
		};
	}
}
