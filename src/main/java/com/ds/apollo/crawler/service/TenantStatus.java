package com.ds.apollo.crawler.service;

import java.util.List;

/**
 * A tenant and the ids of its running crawl jobs.
 */
public class TenantStatus {

	private String tenant;

	private List<String> runningCrawlJobIds;

	public TenantStatus() {
	}

	/**
	 * The list is held as given, not copied, so later changes to it show in this status.
	 */
	public TenantStatus(String tenant, List<String> runningCrawlJobIds) {
		this.tenant = tenant;
		this.runningCrawlJobIds = runningCrawlJobIds;
	}

	public String getTenant() {
		return tenant;
	}

	public List<String> getRunningCrawlJobIds() {
		return runningCrawlJobIds;
	}
}
