package com.ds.apollo.crawler.service;

/**
 * Parameters of the stopCrawl call.
 */
public class StopCrawl extends CrawlApiRequest {

	String crawlJobId;

	String tenant;

	public void setCrawlJobId(String crawlJobId) {
		this.crawlJobId = crawlJobId;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}
}
