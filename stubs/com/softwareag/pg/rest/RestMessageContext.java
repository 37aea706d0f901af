// Stand-in for webMethods API Gateway's RestMessageContext: a request's headers and properties.
package com.softwareag.pg.rest;

import java.util.HashMap;
import java.util.Map;

public class RestMessageContext {

	private final HashMap<String, String> _requestHeaders = new HashMap<String, String>();
	private final Map<String, Object> _properties = new HashMap<String, Object>();

	public HashMap<String, String> getRequestHeaders() { return _requestHeaders; }

	public Object getProperty(String name) { return _properties.get(name); }

	public void setProperty(String name, Object value) { _properties.put(name, value); }
}
