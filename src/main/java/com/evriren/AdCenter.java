/*
 * Bridges native game code to a set of ad services. It creates the services through a factory
 * during startup, forwards lifecycle and activity-result events to each of them, and turns prepare
 * and show requests into service calls. Results go back to native callback addresses through
 * AMTRoot, always posted to the game thread. One show at a time is tracked in
 * mCompleteCallbackAddress and one pending prepare in mDelayPreparingCallback; the request methods
 * fill them and the listener callbacks clear them. Tracking attribution keeps two static fields so
 * the data and the request for it can arrive in either order.
 */
package com.evriren;

import android.content.Intent;

import com.evriren.ad_services.AdServiceType;
import com.evriren.ad_services.IAdService;
import com.evriren.ad_services.IAdServiceListener;
import com.evriren.ad_services.IAdServicesFactory;

import java.util.ArrayList;

public class AdCenter implements IAdServiceListener {
    /**
     * Empty means no attribution data has arrived yet; null input is stored as empty, so the
     * emptiness check never meets null.
     */
    private static String msTrackingAttributionData = "";
    /**
     * Native callback waiting for attribution data; 0 means nobody is waiting, and it is reset to
     * 0 after one delivery.
     */
    private static long msTrackingAttributionResultCallback = 0;
    private IAdServicesFactory mADFactory;
    private ArrayList<IAdService> mAdServices = new ArrayList<>();
    /**
     * Non-zero while a show is in progress; prepareAd and showAd return early until onAdFinished
     * or a failed show clears it.
     */
    private long mCompleteCallbackAddress = 0;
    /**
     * Prepare callback owed once a service reports availability; it holds only one address, set by
     * prepareAd and consumed by onAdAvailabilityChange.
     */
    private long mDelayPreparingCallback = 0;

    AdCenter() {
    }

    void fillStartTaskQueue(final AMTActivity activity, StartTaskQueue queue) {
        // A held factory means startup already ran, but if the first call got a null factory this
        // check lets a later call proceed.
        if (this.mADFactory != null) {
            throw new RuntimeException("Attempt to second initialization!");
        }
        this.mADFactory = activity.getAdServicesFactory();
        if (this.mADFactory != null) {
            // Each type is offered to the factory; types it returns null for are left out of
            // mAdServices.
            AdServiceType[] asServiceTypes = {AdServiceType.asUnity, AdServiceType.asAdMob, AdServiceType.asTapligh, AdServiceType.asFacebook};
            for (final AdServiceType serviceType : asServiceTypes) {
                // Unity is created off the start queue's main sequence
                if (serviceType == AdServiceType.asUnity) {
                    queue.addAsync(new Runnable() {
                        @Override
                        public void run() {
                            AdCenter.this.tryToCreateService(serviceType);
                        }
                    });
                } else {
                    queue.add(new Runnable() {
                        @Override
                        public void run() {
                            AdCenter.this.tryToCreateService(serviceType);
                        }
                    });
                }
            }
            // Added after the per-type tasks; any service not yet in mAdServices when this runs is
            // not resumed by it.
            queue.add(new Runnable() {
                @Override
                public void run() {
                    AdCenter.this.onInitializationCompleted();
                }
            });
        }
    }

    private void onInitializationCompleted() {
        AMTActivity activity = AMTActivity.get();
        if (activity == null) {
            return;
        }
        // Services created after the activity became active would otherwise miss that resume, so
        // they are resumed here once.
        if (activity.isActivated()) {
            onResume();
        }
    }

    private void tryToCreateService(AdServiceType serviceType) {
        if (AMTActivity.get() == null) {
            return;
        }
        if (this.mADFactory == null) {
            return;
        }
        IAdService service = this.mADFactory.createAdService(serviceType);
        if (service != null) {
            // Availability and finish events from every created service arrive at this object's
            // listener methods.
            service.addAdServiceListener(this);
            this.mAdServices.add(service);
        }
    }

    void onResume() {
        for (IAdService service : this.mAdServices) {
            service.resume();
        }
    }

    void onPause() {
        for (IAdService service : this.mAdServices) {
            service.pause();
        }
    }

    void onDestroy() {
        for (IAdService service : this.mAdServices) {
            service.destroy();
        }
    }

    void onAppActivate() {
    }

    void onAppDeactivate() {
    }

    /**
     * serviceTypeIndex is matched against AdServiceType ordinals, so index 1 selects a service
     * whose type is the second declared constant. A prepare is ignored while a show is pending,
     * and a prepareCallbackAddress of 0 means no result is reported.
     */
    void prepareAd(int serviceTypeIndex, String placementID, long prepareCallbackAddress) {
        final AMTActivity activity = AMTActivity.get();
        if (activity == null) {
            return;
        }
        if (this.mCompleteCallbackAddress != 0) {
            return;
        }
        // If an ad is already available, true goes back at once; otherwise the first matching
        // service is asked to load, and the answer waits for onAdAvailabilityChange.
        final boolean isVideoAvailable = isVideoAvailable(serviceTypeIndex);
        if (!isVideoAvailable) {
            boolean requiredServiceExist = false;
            for (final IAdService service : this.mAdServices) {
                if (service.getType().ordinal() == serviceTypeIndex) {
                    this.mDelayPreparingCallback = prepareCallbackAddress;
                    service.loadVideo(placementID);
                    requiredServiceExist = true;
                    break;
                }
            }
            // No service of that type exists, so the caller gets false right away instead of
            // waiting for an event that cannot come.
            if (!requiredServiceExist && prepareCallbackAddress != 0) {
                activity.runInGameThread(new Runnable() {
                    @Override
                    public void run() {
                        AMTRoot.onAdPrepared(false, prepareCallbackAddress);
                    }
                });
            }
        } else if (prepareCallbackAddress != 0) {
            activity.runInGameThread(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onAdPrepared(isVideoAvailable, prepareCallbackAddress);
                }
            });
        }
    }

    /**
     * Only the first service of the matching type is asked; false if none exists.
     */
    boolean hasAd(int serviceTypeIndex, String placementID) {
        for (IAdService service : this.mAdServices) {
            if (service.getType().ordinal() == serviceTypeIndex) {
                return service.hasAd(placementID);
            }
        }
        return false;
    }

    /**
     * Only one show at a time: a call while one is pending is dropped without invoking its
     * callback.
     */
    void showAd(int adServiceTypeIndex, String placementID, final long completeCallbackAddress) {
        if (this.mCompleteCallbackAddress != 0) {
            return;
        }
        this.mCompleteCallbackAddress = completeCallbackAddress;
        tryShowService(adServiceTypeIndex, placementID);
    }

    private void tryShowService(int serviceTypeIndex, String placementID) {
        for (IAdService service : this.mAdServices) {
            // Every matching service is tried in list order until one accepts the placement.
            if (service.getType().ordinal() == serviceTypeIndex && service.show(placementID)) {
                return;
            }
        }
        // No service showed the ad, so the pending address is cleared to allow new shows and the
        // caller gets reward value 0. With no activity the callback is dropped, but the slot is
        // still freed.
        final long completeCallbackAddress = this.mCompleteCallbackAddress;
        this.mCompleteCallbackAddress = 0L;
        final AMTActivity activity = AMTActivity.get();
        if (activity != null) {
            activity.runInGameThread(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onAdReward(0, completeCallbackAddress);
                }
            });
        }
    }

    /**
     * True when any service of the given type reports an ad for an empty placement ID.
     */
    private boolean isVideoAvailable(int serviceTypeIndex) {
        for (IAdService service : this.mAdServices) {
            if (service.getType().ordinal() == serviceTypeIndex && service.hasAd("")) {
                return true;
            }
        }
        return false;
    }

    public static String getTrackingUID() {
        return "";
    }

    public static void setTrackingAttributionData(final String value) {
        msTrackingAttributionData = value != null ? value : "";
        onTrackingAttributionReceived();
    }

    /**
     * Whichever of the data or the request arrives second triggers delivery; for example a request
     * with address 42 made before any data waits until setTrackingAttributionData supplies a
     * non-empty value.
     */
    public static void getTrackingAttributionData(long callbackAddress) {
        msTrackingAttributionResultCallback = callbackAddress;
        onTrackingAttributionReceived();
    }

    private static void onTrackingAttributionReceived() {
        if (msTrackingAttributionData == null || msTrackingAttributionData.isEmpty() || msTrackingAttributionResultCallback == 0) {
            return;
        }
        final String data = msTrackingAttributionData;
        final long callbackAddress = msTrackingAttributionResultCallback;
        // The callback is consumed after one delivery while the data stays, so a later request is
        // answered immediately with the same data.
        msTrackingAttributionResultCallback = 0L;
        final AMTActivity activity = AMTActivity.get();
        if (activity != null) {
            activity.runInGameThread(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onTrackingAttributionDataReceived(data, callbackAddress);
                }
            });
        }
    }

    /**
     * Forwarded unchanged to every created service.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        for (IAdService service : this.mAdServices) {
            service.onActivityResult(requestCode, responseCode, intent);
        }
    }

    void setAdvertisingId(String id) {
        for (IAdService service : this.mAdServices) {
            service.setAdvertisingId(id);
        }
    }

    /**
     * Availability is reported only to a prepare that is waiting; events with no pending prepare
     * are ignored.
     */
    @Override
    public void onAdAvailabilityChange(final boolean hasVideo) {
        if (this.mDelayPreparingCallback != 0) {
            final long prepareCallbackAddress = this.mDelayPreparingCallback;
            this.mDelayPreparingCallback = 0L;
            final AMTActivity activity = AMTActivity.get();
            if (activity != null) {
                activity.runInGameThread(new Runnable() {
                    @Override
                    public void run() {
                        AMTRoot.onAdPrepared(hasVideo, prepareCallbackAddress);
                    }
                });
            }
        }
    }

    @Override
    public void onAdFinished(final boolean closed) {
        final long completeCallbackAddress = this.mCompleteCallbackAddress;
        this.mCompleteCallbackAddress = 0L;
        final AMTActivity activity = AMTActivity.get();
        if (activity != null) {
            activity.runInGameThread(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onAdReward(closed ? 1 : 0, completeCallbackAddress);
                }
            });
        }
    }
}
