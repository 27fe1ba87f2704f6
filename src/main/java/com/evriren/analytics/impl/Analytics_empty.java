/*
 * No-op IAnalytics backend: every method returns immediately, so any events and parameters routed
 * to it are discarded.
 */
package com.evriren.analytics.impl;

import com.evriren.analytics.IAnalytics;

public class Analytics_empty implements IAnalytics {
	private String TAG = "Analytics_empty";
	public Analytics_empty(){};
	public void init() {
	}
	public void logFirebaseEvent(String category, String action, String label, String value) {
	};
	
	public void setFirebaseParam(String key, String value) {
	};
}
