package com.ds.apollo.crawler.service;

/**
 * Parameters of a call about one crawl job of a tenant.
 */
public abstract class CrawlJobRequest extends CrawlApiRequest {

	/**
	 * JSON property names come from the setters: crawlJobId and tenant.
	 */
	String crawlJobId;

	String tenant;

	public void setCrawlJobId(String crawlJobId) {
		this.crawlJobId = crawlJobId;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}
}
