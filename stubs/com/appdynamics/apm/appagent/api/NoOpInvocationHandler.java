// Stand-in for the AppDynamics Java agent's NoOpInvocationHandler, which the agent-api jar looks up at run time.
package com.appdynamics.apm.appagent.api;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class NoOpInvocationHandler implements InvocationHandler {

	public Object invoke(Object proxy, Method method, Object[] args) {
		return null;
	}
}
