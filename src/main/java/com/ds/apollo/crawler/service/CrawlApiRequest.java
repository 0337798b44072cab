package com.ds.apollo.crawler.service;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Body of a POST call: the call's parameters, its wrapper class as "@class" and the hash of the
 * method definition the client was built against as "apiVersionHash".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class CrawlApiRequest {

	/**
	 * Written under "apiVersionHash", not under the Java field name; renaming the field does not
	 * change the JSON.
	 */
	@JsonProperty("apiVersionHash")
	long internalApiVersionHash;

	public long getInternalApiVersionHash() {
		return internalApiVersionHash;
	}

	public void setInternalApiVersionHash(long internalApiVersionHash) {
		this.internalApiVersionHash = internalApiVersionHash;
	}
}
