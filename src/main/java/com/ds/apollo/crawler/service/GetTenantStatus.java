package com.ds.apollo.crawler.service;

/**
 * Parameters of the getTenantStatus call.
 */
public class GetTenantStatus extends CrawlApiRequest {

	/**
	 * The tenant whose TenantStatus is asked for.
	 */
	String tenant;

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}
}
