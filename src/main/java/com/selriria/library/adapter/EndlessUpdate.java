package com.selriria.library.adapter;

/**
 * Told by ReportEndlessAdapter each time a fetched page has been appended to the list.
 */
public interface EndlessUpdate {
	void appendUpdate();
}
