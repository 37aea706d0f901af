/*
 * Base class for the plug-in's agent SDK interceptors. It builds rules that pick a method by class
 * name and method name, starts an HTTP exit call on the current transaction, and turns an HTTP
 * error status into a short text. The exit call is stashed under the calling thread, so code that
 * runs later on that same thread can fetch it again by that key.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.ExitTypes;
import com.appdynamics.instrumentation.sdk.Rule;
import com.appdynamics.instrumentation.sdk.SDKClassMatchType;
import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;

import java.util.Collections;

public abstract class WmInterceptor extends AGenericInterceptor {

	/**
	 * MATCHES_CLASS matches the named class itself, not its subclasses or the classes that
	 * implement an interface of that name.
	 */
	protected Rule ruleForClassAndMethod(String className, String methodName) {
		return new Rule.Builder(className).
				classMatchType(SDKClassMatchType.MATCHES_CLASS).
				methodMatchString(methodName).
				build();
	}

	/**
	 * The URL is both the single identifying property and the display name, and the call is marked
	 * as synchronous.
	 */
	protected ExitCall startExitCall(String url) {
		ExitCall exitCall = AppdynamicsAgent.getTransaction().startExitCall(Collections.singletonMap("URL", url), url, ExitTypes.HTTP, false);
		// stashed on this thread, so that the interceptor finds it again when the call ends
		exitCall.stash(Thread.currentThread());
		return exitCall;
	}

	/**
	 * The switch unboxes statusCode, so null throws NullPointerException. For example, 503 gives
	 * "Service Unavailable", while 418 falls through to "HTTP status 418".
	 */
	public String getStatusCode(Integer statusCode) {
		switch (statusCode) {
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 500: return "Internal Server Error";
		case 502: return "Bad Gateway";
		case 503: return "Service Unavailable";
		case 504: return "Gateway Timeout";
		default: return "HTTP status " + statusCode;
		}
	}
}
