/*
 * Maps an ad service type to a new instance of the matching ad implementation. It first checks
 * AdServicesHelper.isProvided. It returns null when the type is not provided or has no case below.
 */
package com.mivadex.TrenchAssault;

import com.evriren.AMTActivity;
import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.AdServicesHelper;
import com.evriren.ad_services.IAdService;
import com.evriren.ad_services.IAdServicesFactory;
import com.evriren.ad_services.impl.AdFacebookImplementation;
import com.evriren.ad_services.impl.AdMobImplementation;
import com.evriren.ad_services.impl.AdUnityImplementation;

public class AdServicesFactory implements IAdServicesFactory
{
	@Override
	public IAdService createAdService(AdServiceType type)
	{
		if (AdServicesHelper.isProvided(type))
		{
			switch (type)
			{
				case asAdMob:
					return new AdMobImplementation();

				case asUnity:
					return new AdUnityImplementation();

				case asFacebook:
					return new AdFacebookImplementation();

				default:
					// An unlisted type is only logged, then falls out of the switch to the null
					// return.
					AMTActivity.log("AdServicesFactory", "unhandled ad service type");
			}
		}
		return null;
	}
}
