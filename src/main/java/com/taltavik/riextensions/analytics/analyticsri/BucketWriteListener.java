/*
 * Callback interface that receives the bucket string after an event is written.
 */
package com.taltavik.riextensions.analytics.analyticsri;

public interface BucketWriteListener {
	public void onEventWritten(String bucket);
}
