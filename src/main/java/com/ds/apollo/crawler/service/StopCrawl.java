package com.ds.apollo.crawler.service;

/**
 * Parameters of the stopCrawl call.
 */
public class StopCrawl extends CrawlJobRequest {
}
