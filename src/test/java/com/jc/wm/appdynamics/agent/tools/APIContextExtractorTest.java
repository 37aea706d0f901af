/*
 * Checks that APIContextExtractor finds the service that the mediator handler holds for the
 * context's matched path, and reads that service's API name, native URL and tags. It also checks
 * that the extractor hands back the request headers of the context.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.jc.wm.appdynamics.agent.example.AgentExample;
import com.softwareag.pg.dispatch.ServiceFinderMatch;
import com.softwareag.pg.rest.RestMessageContext;
import org.junit.Test;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class APIContextExtractorTest {

	@Test
	public void readsApiOfMatchedServiceAndOnlyForItsHttpMethod() {
		// load puts MicrogatewayHttpHandlerInterceptor first in the list, and it also initialises
		// ReflectorFactory with the stub ReflectionBuilder.
		APIContextExtractor extractor = new APIContextExtractor(AgentExample.load().get(0));
		List<String> tags = Arrays.asList("pets", "public");
		ServiceFinderMatch.MediatorHttpHandler handler = new ServiceFinderMatch.MediatorHttpHandler();
		handler.addService("/pets", "GET", new ServiceFinderMatch.Service("Petstore", URI.create("http://localhost:9090/pets"), tags));
		RestMessageContext context = new RestMessageContext();
		// The stub handler stores services under keys like "GET /pets", so this match finds
		// Petstore only when GET is asked for.
		context.setProperty("client.request.url-parts", new ServiceFinderMatch("/pets"));
		context.getRequestHeaders().put("Accept", "application/json");

		assertEquals("Petstore", extractor.getApiName(0, handler, context));
		assertEquals(URI.create("http://localhost:9090/pets"), extractor.getNativeUrlFromContext(0, handler, context));
		assertEquals(tags, extractor.tags(0, handler, context));
		// The extractor must return the context's own header map, here holding only the Accept
		// header.
		assertEquals(context.getRequestHeaders(), extractor.getRequestHeaders(context));
		// With 2 instead of 0 as the first argument the lookup gives null, while 0 finds Petstore,
		// which the handler holds only under GET.
		assertNull(extractor.getApiName(2, handler, context));
	}
}
