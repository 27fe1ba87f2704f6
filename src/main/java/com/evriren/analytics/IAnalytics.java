/*
 * Contract for an analytics backend: initialise it, log a four-string event, set a parameter.
 */
package com.evriren.analytics;

public interface IAnalytics {
	public void init();
	public void logFirebaseEvent(String category, String action, String label, String value);
	public void setFirebaseParam(String key, String value);
}
