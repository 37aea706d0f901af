// Stand-in for webMethods Microgateway's NativeServiceCaller: invoke hands the request's headers to the backend
// endpoint, which keeps them, and answers with the endpoint's status.
package com.softwareag.microgateway.server.http;

import com.softwareag.pg.rest.RestMessageContext;

import java.util.HashMap;
import java.util.Map;

public class NativeServiceCaller {

	public int invoke(RestMessageContext context, Endpoint endpoint) {
		endpoint._receivedHeaders.putAll(context.getRequestHeaders());
		return endpoint._status;
	}

	public static class Endpoint {
		private final String _url;
		private final int _status;
		public final Map<String, String> _receivedHeaders = new HashMap<String, String>();

		public Endpoint(String url, int status) {
			_url = url;
			_status = status;
		}

		public String getEndpoint() { return _url; }
	}
}
