/*
 * Wraps each call made through the gateway's native service caller in an AppDynamics exit call, so
 * the backend call appears under the business transaction active on the thread. onMethodBegin
 * starts an exit call only when a real transaction exists and no exit call is already active on
 * the thread, then writes the exit call's correlation header into the outgoing request headers so
 * the backend can continue the same trace. onMethodEnd ends whatever exit call is active on the
 * thread. The endpoint URL and header map are read through reflectors built once in the
 * constructor.
 */
package com.jc.wm.appdynamics.agent.mgw;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NativeServiceCallerInterceptor extends WmInterceptor {

	private static final String API_INTERCEPT_CLASS = "com.softwareag.microgateway.server.http.NativeServiceCaller";
	private static final String API_CALL_METHOD = "invoke";
	private static final String GET_ENDPOINT = "getEndpoint";
	private static final String GET_HEADERS = "getRequestHeaders";

	private IReflector _getUrlReflector;
	private IReflector _getHeaderReflector;	

	public NativeServiceCallerInterceptor() {
		super();

		getLogger().debug("NativeServiceCallerInterceptor interceptor initiated");
		
		_getUrlReflector = getNewReflectionBuilder().
				invokeInstanceMethod(GET_ENDPOINT,true,new String[] { } ).
				build();

		_getHeaderReflector = getNewReflectionBuilder().
				invokeInstanceMethod(GET_HEADERS,true,new String[] { } ).
				build();

	}

	@Override
	public List<Rule> initializeRules() {
		List<Rule> rules = new ArrayList<Rule>();

		rules.add(ruleForClassAndMethod(API_INTERCEPT_CLASS, API_CALL_METHOD));

		return rules;
	}


	public Object onMethodBegin(Object objectIntercepted, String className, String methodName, Object[] params) {
		Transaction t = AppdynamicsAgent.getTransaction();

		// A NoOpTransaction stands for no tracked transaction, so it is excluded together with
		// null.
		if (t != null && !(t instanceof NoOpTransaction)) {
			if (AppdynamicsAgent.fetchExitCall(Thread.currentThread()) == null) {
				// params[1] is read as the endpoint object and params[0] as the message context
				// that holds the request headers.
				String url = getEndPointUrl(params[1]);
				// Capture the exit call only if there isn't one already active
				getLogger().debug("**JC** - starting exit call from HttpContext " + t.getUniqueIdentifier() + " in thread " + 
							Thread.currentThread().getId() + " to " + url );
				ExitCall exitCall = startExitCall(url);	
				// The header map is changed in place before the intercepted invoke proceeds, so
				// the correlation value goes out with the request itself.
				getHeaders(params[0]).put("singularityheader",exitCall.getCorrelationHeader());
				// onMethodEnd does not use this returned state; it finds the exit call on the
				// current thread instead.
				return t;
			} else {
				getLogger().debug("**JC** - ignoring HttpContext for exit, already initiated " + t.getUniqueIdentifier() + " in thread " + 
						Thread.currentThread().getId());
			}
		}

		return null;
	}


	public void onMethodEnd(Object state, Object object, String className, String methodName, Object[] params, Throwable exception,
			Object returnVal) {
		ExitCall exitCall = AppdynamicsAgent.fetchExitCall(Thread.currentThread());
		// A NoOpExitCall stands for no real exit call, so only a genuine one is ended.
		if (exitCall != null && !(exitCall instanceof NoOpExitCall)) {
			Transaction t = AppdynamicsAgent.getTransaction();
			getLogger().debug("**JC** - END exit call from NativeServiceCaller for transaction " + t.getUniqueIdentifier() + ", " + Thread.currentThread().getId());
			exitCall.end();
		}		
	}

	public String getEndPointUrl(Object baseEndpoint) { 
		try {
			return (String) _getUrlReflector.execute(Thread.currentThread().getContextClassLoader(), baseEndpoint, new Object[][]{});
		} catch (ReflectorException e) {
			getLogger().error("**JC** - getEndPointUrl() failed due to " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, String> getHeaders(Object restMessageContext) { 
		try {
			return (Map<String,String>) _getHeaderReflector.execute(Thread.currentThread().getContextClassLoader(), restMessageContext, new Object[][]{});
		} catch (ReflectorException e) {
			getLogger().error("**JC** - getHeaders() failed due to " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return null;
	}	
}
