/*
 * Tests the crawl API end to end. Before each test a CrawlApiServer starts on a free port and a
 * CrawlApiClient is pointed at it, and after each test both are closed. Client calls return
 * futures, so every call ends in get(), which blocks until the server answers and turns server
 * failures into an ExecutionException. A few tests skip the client and send raw java.net.http
 * requests instead, to check the test page at the root, GET calls with query parameters and POST
 * bodies in the form the test page writes.
 */
package com.ds.apollo.crawler.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ds.apollo.crawler.service.config.TenantCrawlConfiguration;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CrawlApiServiceTest {

	private Server server;
	private CrawlApiClient client;
	private String baseUrl;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the server choose any free port. The port actually bound is then read back
		// from the first connector, so the client and baseUrl both match it.
		server = CrawlApiServer.start(0);
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		// The client works against the "/crawl" context. baseUrl repeats that context with a
		// trailing slash, so raw requests can append a call name directly.
		client = new CrawlApiClient("localhost", "/crawl", port, "http");
		baseUrl = "http://localhost:" + port + "/crawl/";
	}

	@AfterEach
	void stop() throws Exception {
		client.close();
		server.stop();
	}

	/**
	 * Registers or updates a tenant whose data model holds the given fragments, then waits for the
	 * server's acknowledgement. With no fragments the data model is an empty list.
	 */
	private void register(String tenant, String... fragments) throws Exception {
		client.registerOrUpdateTenant(new TenantCrawlConfiguration(tenant, new IndexDataModel(List.of(fragments)))).get();
	}

	/**
	 * Uses a fresh HttpClient for each raw request, outside CrawlApiClient, and reads the whole
	 * body as a string.
	 */
	private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void tenantsAreRegisteredUpdatedListedAndUnregistered() throws Exception {
		register("acme", "docs");
		register("globex", "people");
		// Registering "acme" a second time replaces its fragments instead of adding a second
		// entry. The tenant count and fragment checks below rely on this.
		register("acme", "docs", "mails");

		List<TenantCrawlConfiguration> tenants = client.listRegisteredTenants().get();
		// acme is still listed first even though it was updated last.
		assertEquals(List.of("acme", "globex"), tenants.stream().map(TenantCrawlConfiguration::getTenantName).toList());
		// The fragments are those of the latest registration, not the first one.
		assertEquals(List.of("docs", "mails"), tenants.get(0).getIndexDataModel().getFragments());

		client.unregisterTenant("acme").get();
		assertEquals("globex", client.listRegisteredTenants().get().get(0).getTenantName());
		// Only globex remains after the unregister.
		assertEquals(1, client.listRegisteredTenants().get().size());
	}

	@Test
	void crawlJobRunsUntilStopped() throws Exception {
		register("acme");
		String crawlJobId = client.startCrawl(CrawlStrategy.FULL, "acme").get().getCrawlJobId();
		// Right after start the job must still be running. Here only the stopCrawl call ends it.
		assertEquals(false, client.isCrawlJobDone(crawlJobId, "acme").get());
		client.stopCrawl(crawlJobId, "acme").get();
		assertEquals(true, client.isCrawlJobDone(crawlJobId, "acme").get());
	}

	@Test
	void monitoredCrawlLapsesWithoutMonitoring() throws Exception {
		register("acme");
		// The monitor interval is 1000 ms. The monitor call comes at about 600 ms, so at about
		// 1200 ms only 600 ms have passed since it and the job still runs. At about 2400 ms, 1800
		// ms have passed since the last monitor, which is past the interval, so the job has
		// lapsed.
		String crawlJobId = client.startMonitoredCrawl(1000L, CrawlStrategy.INCREMENTAL, "acme").get().getCrawlJobId();
		Thread.sleep(600);
		client.monitorCrawl(crawlJobId, "acme").get();
		Thread.sleep(600);
		assertEquals(false, client.isCrawlJobDone(crawlJobId, "acme").get());
		Thread.sleep(1200);
		assertEquals(true, client.isCrawlJobDone(crawlJobId, "acme").get());
	}

	@Test
	void statusListsTheRunningCrawlJobs() throws Exception {
		register("acme");
		String stopped = client.startCrawl(CrawlStrategy.FULL, "acme").get().getCrawlJobId();
		String running = client.startCrawl(CrawlStrategy.INCREMENTAL, "acme").get().getCrawlJobId();
		// Both jobs belong to the same tenant, and only the stopped one leaves the running list.
		client.stopCrawl(stopped, "acme").get();

		TenantStatus status = client.getTenantStatus("acme").get();
		assertEquals("acme", status.getTenant());
		assertEquals(List.of(running), status.getRunningCrawlJobIds());
	}

	@Test
	void dataModelsJoinTenantAndCrossTenantFragments() throws Exception {
		register("acme", "docs", "shared");
		register("globex", "people", "shared");

		// With false, acme gets only its own fragments. With true, the other tenants' fragments
		// are appended, and "shared", which both tenants have, appears once. The cross-tenant
		// model gives the same joined list.
		assertEquals(List.of("docs", "shared"), client.getTenantIndexDataModel(false, "acme").get().getFragments());
		assertEquals(List.of("docs", "shared", "people"), client.getTenantIndexDataModel(true, "acme").get().getFragments());
		assertEquals(List.of("docs", "shared", "people"), client.getCrossTenantIndexDataModel().get().getFragments());
	}

	@Test
	void pingAnswers() throws Exception {
		// The test passes as long as the ping completes without an exception.
		client.ping().get();
	}

	@Test
	void testPageListsTheCallsAtTheRoot() throws Exception {
		// A GET on the context root answers with a test page whose body names each call together
		// with its wrapper class.
		HttpResponse<String> page = send(HttpRequest.newBuilder(URI.create(baseUrl)));
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("{ name: 'startMonitoredCrawl'"));
		assertTrue(page.body().contains("wrapper: 'com.ds.apollo.crawler.service.RegisterOrUpdateTenant'"));
	}

	@Test
	void unknownTenantFailsWithTheCrawlApiError() {
		// A server-side error reaches the caller as the cause of the future's ExecutionException.
		// That cause is a CrawlApiErrorException carrying the server's message.
		ExecutionException failure = assertThrows(ExecutionException.class, () -> client.unregisterTenant("nope").get());
		CrawlApiErrorException error = assertInstanceOf(CrawlApiErrorException.class, failure.getCause());
		assertEquals("Unknown tenant 'nope'", error.getCrawlApiError().getMessage());
	}

	@Test
	void getFormReadsQueryParameters() throws Exception {
		// In the GET form each parameter is a query parameter whose value is percent-encoded JSON.
		// This tenant configuration holds only a name, and the registration answers 204 with no
		// body.
		assertEquals(204, send(HttpRequest.newBuilder(URI.create(baseUrl
				+ "registerOrUpdateTenant?tenantCrawlConfiguration=%7B%22tenantName%22:%22acme%22%7D"))).statusCode());
		// crawlStrategy is sent as a quoted JSON string, while tenant is sent bare. The answer is
		// 200 with a JSON body that holds the new crawlJobId.
		HttpResponse<String> started = send(HttpRequest.newBuilder(URI.create(baseUrl
				+ "startMonitoredCrawl?maxMonitorIntervalInMilli=60000&crawlStrategy=%22FULL%22&tenant=acme")));
		assertEquals(200, started.statusCode());
		assertTrue(started.body().startsWith("{\"crawlJobId\":"));
		assertEquals(1, client.getTenantStatus("acme").get().getRunningCrawlJobIds().size());
	}

	@Test
	void postBodyWrittenByTheTestPageIsRead() throws Exception {
		// The POST body is one JSON object holding the parameters by name, plus "@class" naming
		// the wrapper type and the apiVersionHash the test page adds.
		HttpResponse<String> answer = send(HttpRequest.newBuilder(URI.create(baseUrl + "registerOrUpdateTenant"))
				.POST(HttpRequest.BodyPublishers.ofString("{\"tenantCrawlConfiguration\": {\"tenantName\": \"acme\", "
						+ "\"indexDataModel\": {\"fragments\": [\"docs\"]}}, "
						+ "\"@class\": \"com.ds.apollo.crawler.service.RegisterOrUpdateTenant\", \"apiVersionHash\": 1917921148}")));
		assertEquals(204, answer.statusCode());
		// Only acme is registered, so a null flag returns just its own fragment.
		assertEquals(List.of("docs"), client.getTenantIndexDataModel(null, "acme").get().getFragments());
	}
}
