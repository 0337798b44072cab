package com.ds.apollo.crawler.service;

/**
 * Answer of a started crawl: the id of its crawl job.
 */
public class StartCrawlAnswer {

	private String crawlJobId;

	public StartCrawlAnswer() {
	}

	/**
	 * This id is the crawlJobId taken by the crawl job calls.
	 */
	public StartCrawlAnswer(String crawlJobId) {
		this.crawlJobId = crawlJobId;
	}

	public String getCrawlJobId() {
		return crawlJobId;
	}
}
