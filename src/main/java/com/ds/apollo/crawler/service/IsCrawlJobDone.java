package com.ds.apollo.crawler.service;

/**
 * Parameters of the isCrawlJobDone call.
 */
public class IsCrawlJobDone extends CrawlJobRequest {
}
