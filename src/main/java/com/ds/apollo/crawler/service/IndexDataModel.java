package com.ds.apollo.crawler.service;

import java.util.List;

/**
 * The fragments an index data model is made of, by name.
 */
public class IndexDataModel {

	private List<String> fragments;

	public IndexDataModel() {
	}

	public IndexDataModel(List<String> fragments) {
		// The list is kept as given, not copied; later changes to it show here.
		this.fragments = fragments;
	}

	public List<String> getFragments() {
		return fragments;
	}
}
