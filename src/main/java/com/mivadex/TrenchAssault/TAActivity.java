/*
 * Configures the AMTActivity base class for this game. Each override hands back a class, string,
 * flag or newly built implementation object. It loads the native library named TA and selects
 * Google game-center and billing implementations. It also uses an empty analytics implementation,
 * an analytics-backed Facebook manager and this package's ad factory, and returns null for all
 * expansion hooks.
 */
package com.mivadex.TrenchAssault;

import com.evriren.AMTActivity;
import com.evriren.ad_services.IAdServicesFactory;
import com.evriren.analytics.IAnalytics;
import com.evriren.analytics.impl.Analytics_empty;
import com.evriren.billing.PurchaseCenter_impl_base;
import com.evriren.billing.PurchaseCenter_impl_google;
import com.evriren.expansion.ExpansionPackManager_impl_base;
import com.evriren.facebook.FacebookManager_impl_analytics;
import com.evriren.facebook.FacebookManager_impl_base;
import com.evriren.game_center.GameCenter_impl_base;
import com.evriren.game_center.GameCenter_impl_google;

import java.io.IOException;

public class TAActivity extends AMTActivity {
    
    @Override
    public Class<?> getAppClass() {
        return TAActivity.class;
    }

    @Override
    public void loadSharedLibraries() throws IOException {
        // The bare name is passed to loadSharedLibrary; any IOException it throws propagates to
        // the caller.
        loadSharedLibrary("TA");
    }

    @Override
    public Class<?> getRClass() {
        return R.class;
    }

	@Override
	public String getGCMSenderID()
	{
        // The sender ID is read at run time from this package's string resources, not from a
        // constant.
        return getString(R.string.gms_app_id);
	}

	@Override
	public GameCenter_impl_base getGameCenterImpl()
	{
         return new GameCenter_impl_google();
	}

	@Override
	public PurchaseCenter_impl_base getPurchaseObserverImpl()
	{
		String paypal_clientID = "";
		String paypal_secretKey = "";
		boolean test_paypal = true;

		// The test flag is passed as true together with the two credential strings.
		return new PurchaseCenter_impl_google(paypal_clientID, paypal_secretKey, test_paypal);
	}

	@Override
	public String getAppPublicKey()
	{
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public boolean getDebug()
	{
		return false;
	}

	@Override
	public ExpansionFile getExpansionFile()
	{
		// This hook, the patch-file hook and the manager hook all return null.
		return null;
	}

	@Override
	public ExpansionFile getExpansionPatchFile()
	{
		return null;
	}

	@Override
	public ExpansionPackManager_impl_base getExpansionManagerImpl()
	{
		return null;
	}

	@Override
	public IAdServicesFactory getAdServicesFactory()
	{
		// A fresh factory is built on each call; nothing here caches it.
		return new AdServicesFactory();
	}

	@Override
	public IAnalytics getAnalyticsImpl()
	{
		return new Analytics_empty();
	}

	@Override
	public FacebookManager_impl_base getFacebookManagerImpl()
	{
		return new FacebookManager_impl_analytics();
	}
	
	
	private static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAguEi5AW4FYUuSH1eG/8eNuLSDETliOtvrekd7K7fdqL2jEjnDJ9+iXku6XMEnL05R9McJrAthq7mCz16mTC5O+jFOQOuGCoyO09J+NxvyKBosXnD30MJwZt1JFAdDiWNXEksBK9p5dBaYGaIr0GCcGIKVSeVSADwkJCKZvLcXm3pdMdNktzZoniCHTGKqFQ3UpE8qsqzjUWb13jGLVBMiUZwVZUmILezhAHkHHl8FC/sckgMR0ZTPSoVdk5+RPrM05geULh8PoMK15cSUj3k0pkGVlZ6SuQh0YXyoXPkAxAHlVYChIlK9amf1jcDAlyn4S2xV1cbhtL3ld+KE+uG/wIDAQAB";
}
