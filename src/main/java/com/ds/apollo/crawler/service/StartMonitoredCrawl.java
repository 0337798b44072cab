/*
 * Request body for startMonitoredCrawl: the fields of StartCrawl plus the longest gap allowed
 * between monitorCrawl calls.
 */
package com.ds.apollo.crawler.service;

/**
 * Parameters of the startMonitoredCrawl call.
 */
public class StartMonitoredCrawl extends CrawlApiRequest {

	/**
	 * Boxed, so it may be left null; counted in milliseconds.
	 */
	Long maxMonitorIntervalInMilli;

	CrawlStrategy crawlStrategy;

	String tenant;

	public void setMaxMonitorIntervalInMilli(Long maxMonitorIntervalInMilli) {
		this.maxMonitorIntervalInMilli = maxMonitorIntervalInMilli;
	}

	public void setCrawlStrategy(CrawlStrategy crawlStrategy) {
		this.crawlStrategy = crawlStrategy;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}
}
