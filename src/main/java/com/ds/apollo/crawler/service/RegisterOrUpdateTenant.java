/*
 * Request body for registerOrUpdateTenant, carrying the tenant's whole configuration, its name and
 * index data model, in one field.
 */
package com.ds.apollo.crawler.service;

import com.ds.apollo.crawler.service.config.TenantCrawlConfiguration;

/**
 * Parameters of the registerOrUpdateTenant call.
 */
public class RegisterOrUpdateTenant extends CrawlApiRequest {

	TenantCrawlConfiguration tenantCrawlConfiguration;

	public void setTenantCrawlConfiguration(TenantCrawlConfiguration tenantCrawlConfiguration) {
		this.tenantCrawlConfiguration = tenantCrawlConfiguration;
	}
}
