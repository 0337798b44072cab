package com.ds.apollo.crawler.service;

import com.ds.apollo.crawler.service.config.TenantCrawlConfiguration;

import java.util.List;

/**
 * The crawler service: tenants, their crawl jobs and their index data models.
 */
public interface CrawlApi {

	/**
	 * Every call below fails with a CrawlApiErrorException carrying the CrawlApiError answered by
	 * the service.
	 */
	void registerOrUpdateTenant(TenantCrawlConfiguration tenantCrawlConfiguration) throws CrawlApiErrorException;

	void unregisterTenant(String tenant) throws CrawlApiErrorException;

	List<TenantCrawlConfiguration> listRegisteredTenants() throws CrawlApiErrorException;

	/**
	 * The returned crawlJobId is what stopCrawl, monitorCrawl and isCrawlJobDone take.
	 */
	StartCrawlAnswer startCrawl(CrawlStrategy crawlStrategy, String tenant) throws CrawlApiErrorException;

	/**
	 * The crawl job ends by itself when no monitorCrawl call reaches it within the interval.
	 */
	StartCrawlAnswer startMonitoredCrawl(Long maxMonitorIntervalInMilli, CrawlStrategy crawlStrategy, String tenant) throws CrawlApiErrorException;

	void stopCrawl(String crawlJobId, String tenant) throws CrawlApiErrorException;

	/**
	 * Each call restarts the interval given to startMonitoredCrawl for that job.
	 */
	void monitorCrawl(String crawlJobId, String tenant) throws CrawlApiErrorException;

	Boolean isCrawlJobDone(String crawlJobId, String tenant) throws CrawlApiErrorException;

	TenantStatus getTenantStatus(String tenant) throws CrawlApiErrorException;

	IndexDataModel getCrossTenantIndexDataModel() throws CrawlApiErrorException;

	/**
	 * Boxed Boolean, so null may be passed through as is.
	 */
	IndexDataModel getTenantIndexDataModel(Boolean includeCrossTenantFragments, String tenant) throws CrawlApiErrorException;

	void ping() throws CrawlApiErrorException;
}
