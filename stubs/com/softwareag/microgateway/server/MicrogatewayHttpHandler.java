// Stand-in for webMethods Microgateway's MicrogatewayHttpHandler: process mediates the request's API, then calls its
// backend, both through AgentExample.call as the agent's woven code would, and answers with the backend's status.
package com.softwareag.microgateway.server;

import com.jc.wm.appdynamics.agent.example.AgentExample;
import com.softwareag.microgateway.server.http.NativeServiceCaller;
import com.softwareag.pg.rest.RestMessageContext;

import java.util.HashMap;
import java.util.Map;

public class MicrogatewayHttpHandler {

	public void process(Request request, Response response) throws Exception {
		AgentExample.call(this, "mediate", new Service(request._api));
		response._status = (Integer) AgentExample.call(new NativeServiceCaller(), "invoke", new RestMessageContext(), request._backend);
	}

	public void mediate(Service service) {
	}

	public static class Request {
		public final String _api;
		public final NativeServiceCaller.Endpoint _backend;
		private final Map<String, String> _headers = new HashMap<String, String>();

		public Request(String api, NativeServiceCaller.Endpoint backend, String singularityHeader) {
			_api = api;
			_backend = backend;
			if (singularityHeader != null) _headers.put("singularityheader", singularityHeader);
		}

		public String getHeader(String name) { return _headers.get(name); }
	}

	public static class Response {
		private int _status;

		public int getStatus() { return _status; }
	}

	public static class Service {
		private final String _apiName;

		public Service(String apiName) { _apiName = apiName; }

		public String getApiName() { return _apiName; }
	}
}
