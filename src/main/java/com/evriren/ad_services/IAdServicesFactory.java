/*
 * Builds the adapter for a given network type.
 */
package com.evriren.ad_services;

public interface IAdServicesFactory
{
    IAdService createAdService(AdServiceType type);
}
