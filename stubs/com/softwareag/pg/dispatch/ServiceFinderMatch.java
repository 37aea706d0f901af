// Stand-in for webMethods API Gateway's ServiceFinderMatch, what a request's URL matched (its path); the gateway's
// mediator handler, service, gateway API and API definition stand here too, as small nested classes.
package com.softwareag.pg.dispatch;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceFinderMatch {

	private final String _path;

	public ServiceFinderMatch(String path) {
		_path = path;
	}

	public static class MediatorHttpHandler {
		private final Map<String, Service> _services = new HashMap<String, Service>();

		public void addService(String path, String httpMethod, Service service) { _services.put(httpMethod + " " + path, service); }

		public Service getService(ServiceFinderMatch match, String httpMethod) { return _services.get(httpMethod + " " + match._path); }
	}

	public static class Service {
		private final String _apiName;
		private final GatewayAPI _gatewayAPI;

		public Service(String apiName, URI uri, List<String> tags) {
			_apiName = apiName;
			_gatewayAPI = new GatewayAPI(new ApiDefinition(uri, tags));
		}

		public String getApiName() { return _apiName; }

		public GatewayAPI getGatewayAPI() { return _gatewayAPI; }
	}

	public static class GatewayAPI {
		private final ApiDefinition _apiDefinition;

		GatewayAPI(ApiDefinition apiDefinition) { _apiDefinition = apiDefinition; }

		public ApiDefinition getApiDefinition() { return _apiDefinition; }
	}

	public static class ApiDefinition {
		private final URI _uri;
		private final List<String> _apiTags;

		ApiDefinition(URI uri, List<String> apiTags) {
			_uri = uri;
			_apiTags = apiTags;
		}

		public URI getUri() { return _uri; }

		public List<String> getApiTags() { return _apiTags; }
	}
}
