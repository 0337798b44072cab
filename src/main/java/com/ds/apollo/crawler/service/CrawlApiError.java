package com.ds.apollo.crawler.service;

/**
 * The error answered by a failing CrawlApi call.
 */
public class CrawlApiError {

	private String message;

	/**
	 * Empty constructor for JSON reading; message stays null until mapped.
	 */
	public CrawlApiError() {
	}

	public CrawlApiError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
