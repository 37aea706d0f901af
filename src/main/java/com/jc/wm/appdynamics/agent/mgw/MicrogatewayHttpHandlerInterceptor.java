/*
 * Instruments a gateway HTTP handler with AppDynamics business transactions: a transaction starts
 * when process begins, is renamed when mediate begins, and ends when process ends. The correlation
 * header read from the incoming request is passed to startTransaction so the transaction can
 * continue one begun upstream. The response status decides whether the transaction is marked as an
 * error before it is ended. Gateway objects are reached only through IReflector instances built
 * once in the constructor, and the Transaction returned from onMethodBegin comes back as state to
 * onMethodEnd.
 */
package com.jc.wm.appdynamics.agent.mgw;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.util.ArrayList;
import java.util.List;

public class MicrogatewayHttpHandlerInterceptor extends WmInterceptor {

	private static final String API_INTERCEPT_CLASS = "com.softwareag.microgateway.server.MicrogatewayHttpHandler";
	private static final String API_START_METHOD = "process";
	private static final String API_MEDIATE_METHOD = "mediate";

	private static String GET_APINAME = "getApiName";
	private static String GET_HEADER = "getHeader";
	private static String GET_STATUS = "getStatus";
	private static String GET_STATUS_CODE = "getStatusCode";
	private static String STRING_CLASS = "java.lang.String";
	private static String INTEGER_CLASS = "java.lang.Integer";	

	private IReflector _getAPINameReflector;
	private IReflector _getHeaderReflector;
	private IReflector _getStatusReflector;
	private IReflector _getStatusCodeReflector;

	public MicrogatewayHttpHandlerInterceptor() {
		super();

		getLogger().debug("MicrogatewayHttpHandlerInterceptor interceptor initiated");
		
		_getAPINameReflector = getNewReflectionBuilder().
				invokeInstanceMethod(GET_APINAME,true,new String[] { } ).
				build();

		_getStatusReflector = getNewReflectionBuilder().
				invokeInstanceMethod(GET_STATUS,true,new String[] { } ).
				build();

		// The string arrays list the parameter type names the target method is matched by, so
		// getStatusCode is found by its single Integer parameter and getHeader by its single
		// String one.
		_getStatusCodeReflector = getNewReflectionBuilder().
				invokeInstanceMethod(GET_STATUS_CODE, true, new String[] { INTEGER_CLASS }).
				build();

		_getHeaderReflector = getNewReflectionBuilder().
				invokeInstanceMethod(GET_HEADER,true,new String[] { STRING_CLASS}).
				build();
	}

	@Override
	public List<Rule> initializeRules() {
		// Both rules target the same class, so process and mediate each reach onMethodBegin and
		// onMethodEnd, which tell them apart by methodName.
		List<Rule> rules = new ArrayList<Rule>();

		rules.add(ruleForClassAndMethod(API_INTERCEPT_CLASS, API_START_METHOD));
		rules.add(ruleForClassAndMethod(API_INTERCEPT_CLASS, API_MEDIATE_METHOD));

		return rules;
	}

	@SuppressWarnings("incomplete-switch")
	public Object onMethodBegin(Object objectIntercepted, String className, String methodName, Object[] params) {
		Transaction t = null;
		String apiName = null;

		switch(methodName)
		{
		case API_START_METHOD:			
			// params[0] is read as the request; its correlation header, or null if reflection
			// fails, is handed to the agent, and the name given here is replaced once mediate
			// runs.
			t = AppdynamicsAgent.startTransaction("dummy", fetchCorrelationId(params[0]), "SERVLET", false);		
			break;
		case API_MEDIATE_METHOD:
			// mediate only renames the transaction already current on this thread, so it relies on
			// process having begun first on the same thread; params[0] is read as the object
			// exposing getApiName.
			apiName = getApiName(params[0]);
			t = AppdynamicsAgent.setCurrentTransactionName(apiName);
			break;
		}

		getLogger().debug("**JC** - Started transaction for " + apiName + ", " + t.getUniqueIdentifier() + ", in thread " + Thread.currentThread().getId());
		return t;

	}


	public void onMethodEnd(Object state, Object object, String className, String methodName, Object[] params, Throwable exception,
			Object returnVal) {
		Transaction t = (Transaction) state;
		switch(methodName)
		{
		case API_START_METHOD:			
			if  (t != null)  {
				// params[1] is read as the response; a status of 204 counts as success, while 404,
				// 500 or the -1 returned by a failed lookup all fall outside 200 to 299 and mark
				// the transaction as an error.
				int status = getStatus(params[1]);
				if (status >= 200 && status <= 299) {
					getLogger().debug("**JC** - transaction completed for " + t.getUniqueIdentifier() + ", in thread " + Thread.currentThread().getId());
				} else {
					t.markAsError(getStatusDescription(status));
					getLogger().debug("**JC** - transaction failed for " + t.getUniqueIdentifier() + ", in thread " + Thread.currentThread().getId() + ", reason: " + getStatusDescription(status));					
				}
				// end runs whatever the status, so each transaction started in process is closed
				// here exactly once.
				t.end();				
			}
			break;
		case API_MEDIATE_METHOD:
			// mediate leaves the transaction open; only the end of process closes it.
			getLogger().debug("**JC** - mediation completed for " + t.getUniqueIdentifier() + ", in thread " + Thread.currentThread().getId());
			break;
		}

	}

	public String fetchCorrelationId(Object httpServletRequest) { 
		Object[] params=new Object[] {"singularityheader"};
		try {
			// The header name is wrapped in an Object[][] because execute takes one argument array
			// per reflected call; the calling thread's context class loader resolves the gateway
			// classes.
			return (String) _getHeaderReflector.execute(Thread.currentThread().getContextClassLoader(), httpServletRequest, new Object[][]{params});
		} catch (ReflectorException e) {
			e.printStackTrace();
			getLogger().error("**JC** - fetchCorrelationId() failed due to " + e.getLocalizedMessage());
		}
		return null;
	}

	public String getApiName(Object service) { 
		try {
			return (String) _getAPINameReflector.execute(Thread.currentThread().getContextClassLoader(), service, new Object[][]{});
		} catch (ReflectorException e) {
			getLogger().error("**JC** - getApiName() failed due to " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	public int getStatus(Object httpServletResponse) { 
		try {
			return (Integer) _getStatusReflector.execute(Thread.currentThread().getContextClassLoader(), httpServletResponse, new Object[][]{});
		} catch (ReflectorException e) {
			getLogger().error("**JC** - getStatus() failed due to " + e.getLocalizedMessage());
			e.printStackTrace();
		}
		// -1 tells onMethodEnd the status could not be read, which it then treats as a failed
		// call.
		return -1;
	}
	
	public String getStatusDescription(int statusCode) { 
		Object[] params=new Object[] {statusCode};		
		try {
			return (String) _getStatusCodeReflector.execute(Thread.currentThread().getContextClassLoader(), this, new Object[][]{params});
		} catch (ReflectorException e) {
			e.printStackTrace();
			getLogger().error("**JC** - getStatusDescription() failed due to " + e.getLocalizedMessage());
		}
		// An empty string rather than null keeps the error message passed to markAsError non-null.
		return "";
	}	

}
