// Stand-in for the AppDynamics Java agent's ApiBootstrapFacade, which the agent-api jar loads by name at run time:
// it records the transactions and exit calls that the plug-in starts, in memory, instead of reporting them to a controller.
package com.singularity.ee.agent.appagent.api;

import com.appdynamics.agent.api.EventPublisher;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.ExitTypes;
import com.appdynamics.agent.api.MetricPublisher;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.bootstrap.IApiBootstrapFacade;
import com.appdynamics.agent.api.bootstrap.IApiTransactionDelegate;
import com.appdynamics.agent.api.bootstrap.NoOpTransactionDelegate;
import com.appdynamics.apm.appagent.api.DataScope;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ApiBootstrapFacade implements IApiBootstrapFacade {

	public static final List<Tx> TRANSACTIONS = Collections.synchronizedList(new ArrayList<Tx>());
	private static final ApiBootstrapFacade INSTANCE = new ApiBootstrapFacade();
	private static final ThreadLocal<Tx> CURRENT = new ThreadLocal<Tx>();
	private static final Map<Object, ExitCall> STASH = new ConcurrentHashMap<Object, ExitCall>();

	public static ApiBootstrapFacade getInstance() {
		return INSTANCE;
	}

	public boolean isAgentCompatible(int apiLevel) {
		return true;
	}

	/**
	 * Null here, whereas the agent hands out publishers for custom metrics and events.
	 */
	public MetricPublisher getMetricPublisher() {
		return null;
	}

	public EventPublisher getEventPublisher() {
		return null;
	}

	public IApiTransactionDelegate getTransactionDelegate() {
		return new NoOpTransactionDelegate() {
			@Override
			public Transaction startApiTransaction(String name, String correlationHeader, String entryType, boolean isAsync) {
				Tx t = new Tx(name, correlationHeader, entryType);
				TRANSACTIONS.add(t);
				CURRENT.set(t);
				return t;
			}

			@Override
			public Transaction getTransaction() {
				return CURRENT.get() != null ? CURRENT.get() : super.getTransaction();
			}

			@Override
			public Transaction setCurrentTransactionName(Transaction t, String name) {
				((Tx) t)._name = name;
				return t;
			}

			@Override
			public ExitCall fetchExitCall(Object key) {
				return STASH.get(key);
			}
		};
	}

	public static class Tx implements Transaction {
		private static int _count;
		public final String _id = "tx-" + ++_count;
		public final String _header, _entryType;
		public final List<Exit> _exitCalls = new ArrayList<Exit>();
		public String _name, _error;
		public boolean _ended;

		Tx(String name, String header, String entryType) {
			_name = name;
			_header = header;
			_entryType = entryType;
		}

		public void end() {
			_ended = true;
			CURRENT.remove();
		}

		/**
		 * identifyingProperties and isAsync are ignored here, whereas the agent identifies the
		 * backend from the properties. The header is made up, for example txid=tx-1*exitid=1 for
		 * tx-1's first exit call.
		 */
		public ExitCall startExitCall(Map<String, String> identifyingProperties, String displayName, String exitType, boolean isAsync) {
			Exit exitCall = new Exit(displayName, exitType, "txid=" + _id + "*exitid=" + (_exitCalls.size() + 1));
			_exitCalls.add(exitCall);
			return exitCall;
		}

		public ExitCall startExitCall(String identifyingProperty, String displayName, String exitType, boolean isAsync) {
			return startExitCall(Collections.singletonMap(identifyingProperty, displayName), displayName, exitType, isAsync);
		}

		public ExitCall startHttpExitCall(Map<String, String> identifyingProperties, URL url, boolean isAsync) {
			return startExitCall(identifyingProperties, url.toString(), ExitTypes.HTTP, isAsync);
		}

		public void markAsError(String message) { _error = message; }
		public String getUniqueIdentifier() { return _id; }
		public void close() { end(); }
		/**
		 * markHandoff, endSegment and collectData do nothing here. In the agent they hand the
		 * transaction to another thread, end a segment and add data to snapshots.
		 */
		public void markHandoff(Object key) { }
		public void endSegment() { }
		public boolean isAsyncTransaction() { return false; }
		public void collectData(String key, String value, Set<DataScope> scopes) { }
		public Map<String, String> getEumMetadata() { return Collections.emptyMap(); }
	}

	public static class Exit implements ExitCall {
		public final String _url, _type, _correlationHeader;
		public boolean _ended;
		private Object _key;

		Exit(String url, String type, String correlationHeader) {
			_url = url;
			_type = type;
			_correlationHeader = correlationHeader;
		}

		public String getCorrelationHeader() { return _correlationHeader; }

		public void stash(Object key) {
			_key = key;
			STASH.put(key, this);
		}

		public void end() {
			_ended = true;
			if (_key != null) STASH.remove(_key, this);
		}
	}
}
