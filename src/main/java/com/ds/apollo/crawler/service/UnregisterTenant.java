package com.ds.apollo.crawler.service;

/**
 * Parameters of the unregisterTenant call.
 */
public class UnregisterTenant extends CrawlApiRequest {

	/**
	 * The tenant passed to CrawlApi.unregisterTenant.
	 */
	String tenant;

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}
}
