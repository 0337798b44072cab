package com.ds.apollo.crawler.service;

/**
 * How a crawl goes through the data sources: all of them, or only what changed.
 */
public enum CrawlStrategy {
	/**
	 * Written in JSON by constant name, so renaming a constant breaks existing callers.
	 */
	FULL, INCREMENTAL
}
