package com.jc.wm.appdynamics.agent.mgw;

import com.jc.wm.appdynamics.agent.example.AgentExample;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade;
import com.softwareag.microgateway.server.MicrogatewayHttpHandler;
import com.softwareag.microgateway.server.http.NativeServiceCaller;
import com.softwareag.pg.rest.RestMessageContext;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class MicrogatewayInterceptorsTest {

	@BeforeClass
	public static void load() {
		// load sets the interceptor list that AgentExample.call matches against, so it has to run
		// before any call.
		AgentExample.load();
	}

	private static ApiBootstrapFacade.Tx process(String api, NativeServiceCaller.Endpoint backend, String singularityHeader) throws Exception {
		AgentExample.call(new MicrogatewayHttpHandler(), "process",
				new MicrogatewayHttpHandler.Request(api, backend, singularityHeader), new MicrogatewayHttpHandler.Response());
		// TRANSACTIONS is static, shared by every test and never cleared, so the transaction this
		// request started is read as the list's last entry.
		return ApiBootstrapFacade.TRANSACTIONS.get(ApiBootstrapFacade.TRANSACTIONS.size() - 1);
	}

	@Test
	public void successfulRequestIsTransactionWithCorrelatedExitCall() throws Exception {
		NativeServiceCaller.Endpoint backend = new NativeServiceCaller.Endpoint("http://localhost:9090/pets", 200);
		ApiBootstrapFacade.Tx t = process("Petstore", backend, "up-1");

		assertEquals("Petstore", t._name);
		assertEquals("up-1", t._header);
		assertNull(t._error);
		assertTrue(t._ended);
		assertEquals(1, t._exitCalls.size());
		ApiBootstrapFacade.Exit exitCall = t._exitCalls.get(0);
		assertEquals("http://localhost:9090/pets", exitCall._url);
		assertTrue(exitCall._ended);
		// The backend keeps the header under the lower-case key singularityheader, with a value
		// such as txid=tx-1*exitid=1 built by the stub.
		assertEquals(exitCall.getCorrelationHeader(), backend._receivedHeaders.get("singularityheader"));
	}

	@Test
	public void failedRequestIsMarkedAsErrorWithStatusDescription() throws Exception {
		// No incoming header is passed, and the backend answers 503, which getStatusCode maps to
		// the error text asserted below.
		ApiBootstrapFacade.Tx t = process("Orders", new NativeServiceCaller.Endpoint("http://localhost:9091/orders", 503), null);

		assertNull(t._header);
		assertEquals("Service Unavailable", t._error);
		assertTrue(t._ended);
	}

	@Test
	public void backendCallOutsideTransactionIsNotTraced() throws Exception {
		RestMessageContext context = new RestMessageContext();
		NativeServiceCaller.Endpoint backend = new NativeServiceCaller.Endpoint("http://localhost:9092/stock", 200);
		// The backend is called directly, outside process. An earlier transaction on this thread
		// is no longer current once it ends, because the stub's end clears the thread's current
		// transaction. So neither the context nor the backend should gain a correlation header.
		AgentExample.call(new NativeServiceCaller(), "invoke", context, backend);

		assertTrue(context.getRequestHeaders().isEmpty());
		assertTrue(backend._receivedHeaders.isEmpty());
	}
}
