/*
 * Receives availability changes and, on close, whether the viewer earned the reward.
 */
package com.evriren.ad_services;

public interface IAdServiceListener
{
	void onAdAvailabilityChange(boolean isAvailable);
	void onAdFinished(boolean rewarded);
}
