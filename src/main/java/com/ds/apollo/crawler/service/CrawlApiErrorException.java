package com.ds.apollo.crawler.service;

/**
 * Carries a {@link CrawlApiError} from the API to its caller.
 */
public class CrawlApiErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	private final CrawlApiError crawlApiError;

	public CrawlApiErrorException(CrawlApiError crawlApiError) {
		// The error's message becomes the exception message. A null error fails here with a
		// NullPointerException.
		super(crawlApiError.getMessage());
		this.crawlApiError = crawlApiError;
	}

	public CrawlApiError getCrawlApiError() {
		return crawlApiError;
	}
}
