// Stand-in for the AppDynamics Java agent's reflection builder, which the agent hands to ReflectorFactory.initialize:
// it builds reflectors that call a public instance method by name; the members nobody calls are unsupported.
package com.singularity.ee.agent.appagent.api;

import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflectionBuilder;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.OperationParams;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

public class ReflectionBuilder implements IReflectionBuilder, IReflector {

	private String _methodName;
	private String[] _parameterTypeNames;

	/**
	 * searchSuper is ignored here. execute's getMethod finds only public methods, inherited ones
	 * included, whereas the agent's builder uses the flag to decide whether superclasses are
	 * searched.
	 */
	public IReflectionBuilder invokeInstanceMethod(String methodName, boolean searchSuper, String... parameterTypeNames) {
		_methodName = methodName;
		_parameterTypeNames = parameterTypeNames;
		return this;
	}

	public IReflector build() {
		return this;
	}

	@SuppressWarnings("unchecked")
	public <E> E execute(ClassLoader classLoader, Object target, Object[]... args) throws ReflectorException {
		try {
			Class<?>[] types = new Class<?>[_parameterTypeNames.length];
			for (int i = 0; i < types.length; i++) {
				types[i] = Class.forName(_parameterTypeNames[i], false, classLoader);
			}
			return (E) target.getClass().getMethod(_methodName, types).invoke(target, args.length == 0 ? new Object[0] : args[0]);
		} catch (Exception e) {
			throw new ReflectorException(e);
		}
	}

	public <E> E execute(ClassLoader classLoader, Object target, OperationParams params) { throw new UnsupportedOperationException(); }
	public IReflectionBuilder loadClass(String className) { throw new UnsupportedOperationException(); }
	public IReflectionBuilder createObject(String className, String... parameterTypeNames) { throw new UnsupportedOperationException(); }
	public IReflectionBuilder invokeStaticMethod(String methodName, boolean searchSuper, String... parameterTypeNames) { throw new UnsupportedOperationException(); }
	public IReflectionBuilder accessFieldValue(String fieldName, boolean searchSuper) { throw new UnsupportedOperationException(); }
}
