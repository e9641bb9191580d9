/*
 * Single-method callback that receives the bucket string when an event is written.
 */
package com.taltavik.riextensions.analytics.analyticsri;

public interface CacheWriteListener {
	void onEventWritten(String bucket);
}
