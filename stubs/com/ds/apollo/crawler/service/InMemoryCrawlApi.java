/*
 * Stand-in for the crawler service behind CrawlApi, which is not part of this project: tenants
 * and crawl jobs kept in memory, with jobs that crawl nothing.
 */
package com.ds.apollo.crawler.service;

import com.ds.apollo.crawler.service.config.TenantCrawlConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tenants by name, in registration order, and their crawl jobs. A monitored job ends by itself
 * once its monitoring interval has passed without a monitorCrawl call.
 */
public class InMemoryCrawlApi implements CrawlApi {

	private static final Logger LOGGER = LoggerFactory.getLogger(InMemoryCrawlApi.class);

	private static final class CrawlJob {

		private final String tenant;
		private final CrawlStrategy crawlStrategy;
		private final Long maxMonitorIntervalInMilli;
		private long lastMonitoredNanos = System.nanoTime();
		private boolean stopped;

		private CrawlJob(String tenant, CrawlStrategy crawlStrategy, Long maxMonitorIntervalInMilli) {
			this.tenant = tenant;
			this.crawlStrategy = crawlStrategy;
			this.maxMonitorIntervalInMilli = maxMonitorIntervalInMilli;
		}

		private boolean isDone() {
			return stopped || (maxMonitorIntervalInMilli != null
					&& System.nanoTime() - lastMonitoredNanos > maxMonitorIntervalInMilli * 1_000_000L);
		}
	}

	private final Map<String, TenantCrawlConfiguration> tenants = new LinkedHashMap<>();

	private final Map<String, CrawlJob> crawlJobs = new LinkedHashMap<>();

	private static CrawlApiErrorException error(String message) {
		return new CrawlApiErrorException(new CrawlApiError(message));
	}

	private TenantCrawlConfiguration getTenant(String tenant) throws CrawlApiErrorException {
		final TenantCrawlConfiguration configuration = tenants.get(tenant);
		if (configuration == null) {
			throw error("Unknown tenant '" + tenant + "'");
		}
		return configuration;
	}

	private CrawlJob getCrawlJob(String crawlJobId, String tenant) throws CrawlApiErrorException {
		getTenant(tenant);
		final CrawlJob crawlJob = crawlJobs.get(crawlJobId);
		if (crawlJob == null || !crawlJob.tenant.equals(tenant)) {
			throw error("Unknown crawl job '" + crawlJobId + "' for tenant '" + tenant + "'");
		}
		return crawlJob;
	}

	private static List<String> fragments(TenantCrawlConfiguration configuration) {
		final IndexDataModel model = configuration.getIndexDataModel();
		return model == null || model.getFragments() == null ? List.of() : model.getFragments();
	}

	@Override
	public synchronized void registerOrUpdateTenant(TenantCrawlConfiguration tenantCrawlConfiguration) throws CrawlApiErrorException {
		if (tenantCrawlConfiguration == null) {
			throw error("Missing tenant crawl configuration");
		}
		if (tenantCrawlConfiguration.getTenantName() == null) {
			throw error("Missing tenant name");
		}
		tenants.put(tenantCrawlConfiguration.getTenantName(), tenantCrawlConfiguration);
		LOGGER.info("Registered tenant '{}'", tenantCrawlConfiguration.getTenantName());
	}

	@Override
	public synchronized void unregisterTenant(String tenant) throws CrawlApiErrorException {
		getTenant(tenant);
		tenants.remove(tenant);
		LOGGER.info("Unregistered tenant '{}'", tenant);
	}

	@Override
	public synchronized List<TenantCrawlConfiguration> listRegisteredTenants() {
		return new ArrayList<>(tenants.values());
	}

	@Override
	public StartCrawlAnswer startCrawl(CrawlStrategy crawlStrategy, String tenant) throws CrawlApiErrorException {
		return startMonitoredCrawl(null, crawlStrategy, tenant);
	}

	@Override
	public synchronized StartCrawlAnswer startMonitoredCrawl(Long maxMonitorIntervalInMilli, CrawlStrategy crawlStrategy, String tenant) throws CrawlApiErrorException {
		getTenant(tenant);
		final String crawlJobId = UUID.randomUUID().toString();
		crawlJobs.put(crawlJobId, new CrawlJob(tenant, crawlStrategy, maxMonitorIntervalInMilli));
		LOGGER.info("Started {} crawl job '{}' for tenant '{}' [maxMonitorIntervalInMilli='{}']", crawlStrategy, crawlJobId, tenant, maxMonitorIntervalInMilli);
		return new StartCrawlAnswer(crawlJobId);
	}

	@Override
	public synchronized void stopCrawl(String crawlJobId, String tenant) throws CrawlApiErrorException {
		getCrawlJob(crawlJobId, tenant).stopped = true;
		LOGGER.info("Stopped crawl job '{}' for tenant '{}'", crawlJobId, tenant);
	}

	@Override
	public synchronized void monitorCrawl(String crawlJobId, String tenant) throws CrawlApiErrorException {
		final CrawlJob crawlJob = getCrawlJob(crawlJobId, tenant);
		if (!crawlJob.isDone()) {
			crawlJob.lastMonitoredNanos = System.nanoTime();
		}
	}

	@Override
	public synchronized Boolean isCrawlJobDone(String crawlJobId, String tenant) throws CrawlApiErrorException {
		return getCrawlJob(crawlJobId, tenant).isDone();
	}

	@Override
	public synchronized TenantStatus getTenantStatus(String tenant) throws CrawlApiErrorException {
		getTenant(tenant);
		final List<String> running = new ArrayList<>();
		crawlJobs.forEach((id, crawlJob) -> {
			if (crawlJob.tenant.equals(tenant) && !crawlJob.isDone()) {
				running.add(id);
			}
		});
		return new TenantStatus(tenant, running);
	}

	@Override
	public synchronized IndexDataModel getCrossTenantIndexDataModel() {
		final Set<String> fragments = new LinkedHashSet<>();
		tenants.values().forEach(configuration -> fragments.addAll(fragments(configuration)));
		return new IndexDataModel(new ArrayList<>(fragments));
	}

	@Override
	public synchronized IndexDataModel getTenantIndexDataModel(Boolean includeCrossTenantFragments, String tenant) throws CrawlApiErrorException {
		final Set<String> fragments = new LinkedHashSet<>(fragments(getTenant(tenant)));
		if (Boolean.TRUE.equals(includeCrossTenantFragments)) {
			fragments.addAll(getCrossTenantIndexDataModel().getFragments());
		}
		return new IndexDataModel(new ArrayList<>(fragments));
	}

	@Override
	public void ping() {
	}
}
