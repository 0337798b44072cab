/*
 * Request body for startCrawl: the strategy, FULL or INCREMENTAL, and the tenant to crawl.
 */
package com.ds.apollo.crawler.service;

/**
 * Parameters of the startCrawl call.
 */
public class StartCrawl extends CrawlApiRequest {

	CrawlStrategy crawlStrategy;

	String tenant;

	public void setCrawlStrategy(CrawlStrategy crawlStrategy) {
		this.crawlStrategy = crawlStrategy;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}
}
