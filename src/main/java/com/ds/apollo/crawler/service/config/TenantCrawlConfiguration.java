package com.ds.apollo.crawler.service.config;

import com.ds.apollo.crawler.service.IndexDataModel;

/**
 * What the crawler knows of a tenant: its name and its index data model.
 */
public class TenantCrawlConfiguration {

	private String tenantName;

	private IndexDataModel indexDataModel;

	/**
	 * Empty constructor for JSON reading; both fields stay null until mapped.
	 */
	public TenantCrawlConfiguration() {
	}

	/**
	 * Both values are held as given; the index data model is shared, not copied.
	 */
	public TenantCrawlConfiguration(String tenantName, IndexDataModel indexDataModel) {
		this.tenantName = tenantName;
		this.indexDataModel = indexDataModel;
	}

	public String getTenantName() {
		return tenantName;
	}

	public IndexDataModel getIndexDataModel() {
		return indexDataModel;
	}
}
