/*
 * Request body for getTenantIndexDataModel: a boxed Boolean flag, which may stay null, plus the
 * tenant whose model is asked for.
 */
package com.ds.apollo.crawler.service;

/**
 * Parameters of the getTenantIndexDataModel call.
 */
public class GetTenantIndexDataModel extends CrawlApiRequest {

	Boolean includeCrossTenantFragments;

	String tenant;

	public void setIncludeCrossTenantFragments(Boolean includeCrossTenantFragments) {
		this.includeCrossTenantFragments = includeCrossTenantFragments;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}
}
