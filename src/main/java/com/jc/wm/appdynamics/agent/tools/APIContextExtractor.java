/*
 * Resolves details of the API a gateway request is routed to, namely its name, definition, URI and
 * tags, by chaining reflective calls from a mediator handler and a message context. Every lookup
 * starts at getAPIService, which reads the request's URL-parts property from the context and
 * passes it, with an HTTP method name, to the handler's getService. getAPIDefinition then goes
 * from that service to its gateway API and on to its definition, from which the URI and tags are
 * read. Each method catches ReflectorException, prints the stack trace and returns null.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

import java.net.URI;
import java.util.List;
import java.util.Map;

public class APIContextExtractor {

	private static String 	REST_MESSAGE_CONTEXT_CLASS = "com.softwareag.pg.rest.RestMessageContext";
	private static String	CONTEXT_GET_PROPERTY = "getProperty";	
	private static String	MEDIATOR_HTTP_HANDLER_GET_SERVICE = "getService";
	private static String	REST_MESSAGE_GET_HEADERS = "getRequestHeaders";
	private static String	SERVICE_GET_APIGATEWAY = "getGatewayAPI";
	private static String	SERVICE_GET_APINAME = "getApiName";
	private static String	APIGATEWAY_GET_DEFINITION = "getApiDefinition";
	private static String 	API_GET_URI = "getUri";
	private static String	API_GET_TAGS = "getApiTags";

	private static String	JAVA_STRING = "java.lang.String";

	private static String SERVICE_FINDER_MATCH = "com.softwareag.pg.dispatch.ServiceFinderMatch";

	private static String PROPERTY_CLIENT_REQUEST_PARTS = "client.request.url-parts";

	private IReflector	_getPropertyReflector;
	private IReflector	_getServiceReflector;
	private IReflector	_getRequestHeadersReflector;
	private IReflector	_getAPIName;
	private IReflector	_getAPIGateway;
	private IReflector	_getApiDefinitionReflector;
	private IReflector	_getApiUri;
	private IReflector	_getApiTags;

	/**
	 * Indexed by the requestType argument, so 0 gives GET, 2 gives POST and 8 gives PATCH; an
	 * index outside 0 to 8 throws ArrayIndexOutOfBoundsException in getAPIService, which only
	 * catches ReflectorException.
	 */
	public static final String[] reqStrType = new String[]{"GET", "PUT", "POST", "HEAD", "CONNECT", "OPTIONS", "DELETE", "TRACE", "PATCH"};

	/**
	 * Every reflector is built once from the given interceptor's builder, so one extractor serves
	 * any number of lookups; the interceptor is not kept after construction.
	 */
	public APIContextExtractor(AGenericInterceptor template) {
		_getPropertyReflector = 
				template.getNewReflectionBuilder().
				invokeInstanceMethod(CONTEXT_GET_PROPERTY, true, new String[]{ JAVA_STRING } ).
				build();
		// getService is matched by two parameter types, a ServiceFinderMatch then a String, the
		// same order in which getAPIService fills serviceParams.
		_getServiceReflector =
				template.getNewReflectionBuilder().
				invokeInstanceMethod(MEDIATOR_HTTP_HANDLER_GET_SERVICE, true, new String[]{ SERVICE_FINDER_MATCH, JAVA_STRING } ).
				build();
		_getRequestHeadersReflector =
				template.getNewReflectionBuilder().
				invokeInstanceMethod(REST_MESSAGE_GET_HEADERS, true, new String[]{ } ).
				build();
		_getAPIName = 
				template.getNewReflectionBuilder().
				invokeInstanceMethod(SERVICE_GET_APINAME, true, new String[]{ } ).
				build();
		_getAPIGateway =
				template.getNewReflectionBuilder().
				invokeInstanceMethod(SERVICE_GET_APIGATEWAY, true, new String[]{ } ).
				build();
		_getApiDefinitionReflector =
				template.getNewReflectionBuilder().
				invokeInstanceMethod(APIGATEWAY_GET_DEFINITION, true, new String[]{ } ).
				build();
		_getApiUri =
				template.getNewReflectionBuilder().
				invokeInstanceMethod(API_GET_URI, true, new String[]{ } ).
				build();		
		_getApiTags =
				template.getNewReflectionBuilder().
				invokeInstanceMethod(API_GET_TAGS, true, new String[]{ } ).
				build();

	}

	@SuppressWarnings("unchecked")
	public Map<String,String> getRequestHeaders(Object context)	{
		try {
			return (Map<String,String>) _getRequestHeadersReflector.execute(Thread.currentThread().getContextClassLoader(), context, new Object[][]{});
		} catch (ReflectorException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getApiName(int requestType, Object mediatorHttpHandler, Object context)	{
		try {
			// getApiName, getNativeUrlFromContext and tags each repeat the full service lookup
			// from the start; nothing is cached between calls.
			return (String) _getAPIName.execute(Thread.currentThread().getContextClassLoader(), getAPIService(requestType, mediatorHttpHandler, context), new Object[][]{});
		} catch(ReflectorException e) {
			e.printStackTrace();		
		}
		return null;
	}	

	public URI getNativeUrlFromContext(int requestType, 
			Object mediatorHttpHandler, Object context)	{
		// The definition is fetched before the try because getAPIDefinition already catches its
		// own reflection failures and returns null.
		Object apiDef = getAPIDefinition(requestType, mediatorHttpHandler, context);
		try {
			return (URI) _getApiUri.execute(Thread.currentThread().getContextClassLoader(), apiDef, new Object[][]{});
		} catch(ReflectorException e) {
			e.printStackTrace();
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public List<String> tags(int requestType, Object mediatorHttpHandler, Object context)	{
		Object apiDef = getAPIDefinition(requestType, mediatorHttpHandler, context);
		try {
			return (List<String>) _getApiTags.execute(Thread.currentThread().getContextClassLoader(), apiDef,  new Object[][]{});
		} catch(ReflectorException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Object getAPIDefinition(int requestType, 
			Object mediatorHttpHandler, Object context)	{
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Object gatewayApi = _getAPIGateway.execute(cl, getAPIService(requestType, mediatorHttpHandler, context),
					new Object[][]{});
			// Both hops share one class loader taken from the calling thread, so the lookup needs
			// to run on a thread whose context loader can see the gateway classes.
			return _getApiDefinitionReflector.execute(cl, gatewayApi, new Object[][]{});
		} catch(ReflectorException e) {
			e.printStackTrace();
		}
		return null;
	}	

	public Object getAPIService(int requestType, 
			Object mediatorHttpHandler, Object context)	{
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Object[] params = new Object[] { PROPERTY_CLIENT_REQUEST_PARTS};
			// The property value is passed on untyped; getService expects it to be a
			// ServiceFinderMatch.
			Object finderMatch = _getPropertyReflector.execute(cl, context, new Object[][]{params});
			// For example, requestType 1 sends the finder match together with the method name PUT.
			Object[] serviceParams = new Object[] { finderMatch, reqStrType[requestType] };
			return _getServiceReflector.execute(cl, mediatorHttpHandler, new Object[][]{serviceParams});
		} catch(ReflectorException e) {
			e.printStackTrace();
		}
		return null;
	}



}
