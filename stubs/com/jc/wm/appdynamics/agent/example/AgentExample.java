// Plays the AppDynamics Java agent's part: loads the plug-in's interceptors, and calls them around the methods that
// their rules name. main runs requests through the Microgateway stand-in and prints what the agent stand-in recorded.
package com.jc.wm.appdynamics.agent.example;

import com.appdynamics.instrumentation.sdk.Rule;
import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorFactory;
import com.jc.wm.appdynamics.agent.mgw.MicrogatewayHttpHandlerInterceptor;
import com.jc.wm.appdynamics.agent.mgw.NativeServiceCallerInterceptor;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade;
import com.singularity.ee.agent.appagent.api.ReflectionBuilder;
import com.softwareag.microgateway.server.MicrogatewayHttpHandler;
import com.softwareag.microgateway.server.http.NativeServiceCaller.Endpoint;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AgentExample {

	private static List<AGenericInterceptor> _interceptors;

	public static List<AGenericInterceptor> load() {
		ReflectorFactory.initialize(ReflectionBuilder.class);
		_interceptors = Arrays.<AGenericInterceptor>asList(new MicrogatewayHttpHandlerInterceptor(), new NativeServiceCallerInterceptor());
		return _interceptors;
	}

	public static Object call(Object target, String methodName, Object... args) throws Exception {
		String className = target.getClass().getName();
		List<AGenericInterceptor> matched = new ArrayList<AGenericInterceptor>();
		for (AGenericInterceptor interceptor : _interceptors) {
			for (Rule rule : interceptor.getRules()) {
				// Rules match here only by exact class and method name, ignoring the rule's match
				// type, unlike the agent, which applies it. An interceptor with two matching rules
				// is added twice.
				if (rule.getClassMatchString().equals(className) && rule.getMethodMatchString().equals(methodName)) matched.add(interceptor);
			}
		}
		Object[] states = new Object[matched.size()];
		for (int i = 0; i < states.length; i++) {
			states[i] = matched.get(i).onMethodBegin(target, className, methodName, args);
		}
		Throwable thrown = null;
		Object returned = null;
		try {
			for (Method method : target.getClass().getMethods()) {
				if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length) {
					returned = method.invoke(target, args);
					break;
				}
			}
		} catch (InvocationTargetException e) {
			thrown = e.getCause();
		}
		for (int i = 0; i < states.length; i++) {
			matched.get(i).onMethodEnd(states[i], target, className, methodName, args, thrown, returned);
		}
		if (thrown != null) throw thrown instanceof Exception ? (Exception) thrown : new Exception(thrown);
		return returned;
	}

	// each request: api,backendUrl,status[,singularityheader]
	public static void main(String... requests) throws Exception {
		load();
		List<Endpoint> backends = new ArrayList<Endpoint>();
		for (String request : requests) {
			String[] parts = request.split(",");
			Endpoint backend = new Endpoint(parts[1], Integer.parseInt(parts[2]));
			backends.add(backend);
			call(new MicrogatewayHttpHandler(), "process",
					new MicrogatewayHttpHandler.Request(parts[0], backend, parts.length > 3 ? parts[3] : null), new MicrogatewayHttpHandler.Response());
		}
		for (ApiBootstrapFacade.Tx t : ApiBootstrapFacade.TRANSACTIONS) {
			System.out.println("transaction " + t._id + " " + t._name + ": incoming header " + t._header + ", error " + t._error + ", ended " + t._ended);
			for (ApiBootstrapFacade.Exit exitCall : t._exitCalls) {
				System.out.println("  exit call to " + exitCall._url + ": correlation header " + exitCall._correlationHeader + ", ended " + exitCall._ended);
			}
		}
		for (Endpoint backend : backends) {
			System.out.println("backend " + backend.getEndpoint() + " got headers " + backend._receivedHeaders);
		}
	}
}
