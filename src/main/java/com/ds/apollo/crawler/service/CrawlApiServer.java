package com.ds.apollo.crawler.service;

import jakarta.servlet.http.HttpServletRequest;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.slf4j.LoggerFactory;

/**
 * Serves the CrawlApi over HTTP under /crawl/*, on the in-memory crawler stand-in. The test page is
 * at /crawl/. Argument: the port, 8080 when none is given.
 */
public class CrawlApiServer {

	/**
	 * Starts the server on the given port; 0 picks a free one.
	 */
	public static Server start(int port) throws Exception {
		// One in-memory instance serves every request, so tenants and jobs last only as long as
		// the process.
		final CrawlApi crawlApi = new InMemoryCrawlApi();
		final Server server = new Server(port);
		final ServletContextHandler context = new ServletContextHandler("/");
		context.addServlet(new ServletHolder(new CrawlApiServlet() {

			private static final long serialVersionUID = 1L;

			// The same instance is returned whatever the request.
			@Override
			protected CrawlApi getCrawlApi(HttpServletRequest req) {
				return crawlApi;
			}
		}), "/crawl/*");
		server.setHandler(context);
		// Returns once the server is started; with port 0, getURI tells the port picked.
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		// A non-numeric argument throws NumberFormatException before any server starts.
		final Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		LoggerFactory.getLogger(CrawlApiServer.class).info("CrawlApi served at {}crawl/", server.getURI());
		// Blocks main until the server stops.
		server.join();
	}
}
