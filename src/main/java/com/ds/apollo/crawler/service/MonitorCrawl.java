package com.ds.apollo.crawler.service;

/**
 * Parameters of the monitorCrawl call.
 */
public class MonitorCrawl extends CrawlJobRequest {
}
