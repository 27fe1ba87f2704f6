/*
 * Records each engine call as a Call holding its name and arguments in one list guarded by that
 * list's lock, and readers always get a copy, so a test can scan it while other threads keep
 * adding. calls(name) and last(name) filter such a copy in call order. Call.toString prints arrays
 * by content, byte arrays only by length and bitmaps only by size, and GameHost compares these
 * strings to group repeated calls in its output. reset clears the list and both settings and
 * restarts GS handles at 1; GameHost.installDevice calls it first.
 */
package com.mivadex.host;

import android.graphics.Bitmap;

import com.evriren.AMTRoot;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the native game engine libTA.so (stubs/, not the engine): a Robolectric shadow that
 * implements AMTRoot's native methods. It records every call with its arguments, so that a run or
 * a test can read what the engine was told, and returns plain values: init succeeds, GS request
 * handles count up from 1, download callbacks keep going. The values the engine would configure
 * (each ad service's params, the seconds to run in the background) are settings of the run.
 */
@Implements(AMTRoot.class)
public class ShadowAMTRoot
{
    /** One call into the engine. */
    public static final class Call
    {
        public final String name;
        public final Object[] args;

        Call(String name, Object... args)
        {
            this.name = name;
            this.args = args;
        }

        public Object arg(int i)
        {
            return args[i];
        }

        @Override
        public String toString()
        {
            StringBuilder b = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++)
            {
                Object a = args[i];
                if (i > 0)
                    b.append(", ");
                if (a instanceof Object[])
                    b.append(Arrays.deepToString((Object[]) a));
                else if (a instanceof byte[])
                    b.append("byte[").append(((byte[]) a).length).append(']');
                else if (a instanceof float[])
                    b.append(Arrays.toString((float[]) a));
                else if (a instanceof int[])
                    b.append(Arrays.toString((int[]) a));
                else if (a instanceof boolean[])
                    b.append(Arrays.toString((boolean[]) a));
                else if (a instanceof double[])
                    b.append(Arrays.toString((double[]) a));
                else if (a instanceof Bitmap)
                    b.append("Bitmap ").append(((Bitmap) a).getWidth()).append('x').append(((Bitmap) a).getHeight());
                else if (a instanceof String)
                    b.append('"').append(a).append('"');
                else
                    b.append(a);
            }
            return b.append(')').toString();
        }
    }

    private static final List<Call> msCalls = new ArrayList<Call>();
    private static final Map<Integer, String> msAdServiceParams = new ConcurrentHashMap<Integer, String>();
    private static final AtomicInteger msNextGSHandle = new AtomicInteger(1);
    private static volatile int msMultiplayerSeconds = 0;

    /** Setting: the params getAdServiceParams gives for an AdServiceType ordinal ("" by default). */
    public static void setAdServiceParams(int service, String params)
    {
        msAdServiceParams.put(service, params);
    }

    /** Setting: the seconds multiplayerNeedRunInBg answers (0 by default). */
    public static void setMultiplayerNeedRunInBg(int seconds)
    {
        msMultiplayerSeconds = seconds;
    }

    /** Every call so far, in order. */
    public static List<Call> calls()
    {
        synchronized (msCalls)
        {
            return new ArrayList<Call>(msCalls);
        }
    }

    /** The calls of one name, in order. */
    public static List<Call> calls(String name)
    {
        List<Call> result = new ArrayList<Call>();
        for (Call c : calls())
            if (c.name.equals(name))
                result.add(c);
        return result;
    }

    /** The last call of that name, or null. */
    public static Call last(String name)
    {
        List<Call> named = calls(name);
        return named.isEmpty() ? null : named.get(named.size() - 1);
    }

    /** Forgets the calls and settings, as a new engine would start. */
    public static void reset()
    {
        synchronized (msCalls)
        {
            msCalls.clear();
        }
        msAdServiceParams.clear();
        msNextGSHandle.set(1);
        msMultiplayerSeconds = 0;
    }

    private static void record(String name, Object... args)
    {
        synchronized (msCalls)
        {
            msCalls.add(new Call(name, args));
        }
    }

    @Implementation
    protected static int makeGSRequest(String type, String request)
    {
        record("makeGSRequest", type, request);
        return msNextGSHandle.getAndIncrement();
    }

    @Implementation
    protected static void cancelGSRequest(int handle)
    {
        record("cancelGSRequest", handle);
    }

    @Implementation
    protected static int multiplayerNeedRunInBg()
    {
        record("multiplayerNeedRunInBg");
        return msMultiplayerSeconds;
    }

    @Implementation
    protected static boolean init(String resPath, String resPatchPath, String docsDir, String publicDocsDir,
                                  String cacheDir, String persistentStorageDir, String deviceId, String advertisingId, String androidDeviceId,
                                  String appID, float scaleFactor)
    {
        record("init", resPath, resPatchPath, docsDir, publicDocsDir, cacheDir, persistentStorageDir, deviceId, advertisingId, androidDeviceId, appID, scaleFactor);
        return true;
    }

    @Implementation
    protected static void onSurfaceChanged(int width, int height)
    {
        record("onSurfaceChanged", width, height);
    }

    @Implementation
    protected static void process()
    {
        record("process");
    }

    @Implementation
    protected static void shutdown()
    {
        record("shutdown");
    }

    @Implementation
    protected static void onEnterBackground()
    {
        record("onEnterBackground");
    }

    @Implementation
    protected static void onResumeForeground()
    {
        record("onResumeForeground");
    }

    @Implementation
    protected static void onActivate()
    {
        record("onActivate");
    }

    @Implementation
    protected static void onDeactivate()
    {
        record("onDeactivate");
    }

    @Implementation
    protected static void onBackBtnPressed()
    {
        record("onBackBtnPressed");
    }

    @Implementation
    protected static void onInputEvent(float[] eventPoints, int eventPointsCount, float[] allPoints, int allPointsCount, int eventType)
    {
        record("onInputEvent", eventPoints, eventPointsCount, allPoints, allPointsCount, eventType);
    }

    @Implementation
    protected static void onMessageBoxClosed(long callbackAddress)
    {
        record("onMessageBoxClosed", callbackAddress);
    }

    @Implementation
    protected static void onDownloadComplete(String url, long callbackAddress, byte[] data, int dataSize)
    {
        record("onDownloadComplete", url, callbackAddress, data, dataSize);
    }

    @Implementation
    protected static void onSendComplete(byte[] data, int dataSize, long callbackAddress)
    {
        record("onSendComplete", data, dataSize, callbackAddress);
    }

    @Implementation
    protected static void onRequestDataSizeComplete(String url, long callbackAddress, int result)
    {
        record("onRequestDataSizeComplete", url, callbackAddress, result);
    }

    @Implementation
    protected static boolean onDownloadProgress(String url, long callbackAddress, int progressPercent, int downloadedSize)
    {
        record("onDownloadProgress", url, callbackAddress, progressPercent, downloadedSize);
        return true;
    }

    @Implementation
    protected static boolean onDownloadStreaming(String url, long callbackAddress, byte[] data, int dataSize)
    {
        record("onDownloadStreaming", url, callbackAddress, data, dataSize);
        return true;
    }

    @Implementation
    protected static void onReceivePushNotification(String val)
    {
        record("onReceivePushNotification", val);
    }

    @Implementation
    protected static void onReceiveLocalNotification(int id)
    {
        record("onReceiveLocalNotification", id);
    }

    @Implementation
    protected static void onTextEntered(String text, long callback, boolean searchPressed)
    {
        record("onTextEntered", text, callback, searchPressed);
    }

    @Implementation
    protected static void onPurchaseFinish(String[] productIdentifiers, int[] states, String[] necroIds, byte[][] receipts, long callbackAddress)
    {
        record("onPurchaseFinish", productIdentifiers, states, necroIds, receipts, callbackAddress);
    }

    @Implementation
    protected static void onPurchaseConsumed(String productId, boolean success, String errorMsg, long callbackAddress)
    {
        record("onPurchaseConsumed", productId, success, errorMsg, callbackAddress);
    }

    @Implementation
    protected static void onPurchaseRequestProductInfoFinish(String[] productIds, String[] names, String[] prices, boolean[] purchased, long callbackAddress)
    {
        record("onPurchaseRequestProductInfoFinish", productIds, names, prices, purchased, callbackAddress);
    }

    @Implementation
    protected static void onRegisterPushNotification(boolean success, String deviceId, long callbackAddress)
    {
        record("onRegisterPushNotification", success, deviceId, callbackAddress);
    }

    /** The engine gets the shared bitmap, which the next call overwrites: a copy is recorded. */
    @Implementation
    protected static void onRenderTextComplete(Bitmap textImage, int realWidth, int realHeight)
    {
        record("onRenderTextComplete", textImage.copy(textImage.getConfig(), false), realWidth, realHeight);
    }

    @Implementation
    protected static String getAdServiceParams(int service)
    {
        record("getAdServiceParams", service);
        String params = msAdServiceParams.get(service);
        return params != null ? params : "";
    }

    @Implementation
    protected static void onAdPrepared(boolean preparedOk, long callbackAddress)
    {
        record("onAdPrepared", preparedOk, callbackAddress);
    }

    @Implementation
    protected static void onAdReward(int virtualAmount, long callbackAddress)
    {
        record("onAdReward", virtualAmount, callbackAddress);
    }

    @Implementation
    protected static void onFacebookResult(boolean success, long callbackAddress, byte[] errorMsgBytes, int errorMsgSize)
    {
        record("onFacebookResult", success, callbackAddress, errorMsgBytes, errorMsgSize);
    }

    @Implementation
    protected static void onTrackingAttributionDataReceived(String unid, long callbackAddress)
    {
        record("onTrackingAttributionDataReceived", unid, callbackAddress);
    }

    @Implementation
    protected static void onGameCenterLoggedInStatusChanged(boolean success, boolean isLoggedIn, long callbackAddress)
    {
        record("onGameCenterLoggedInStatusChanged", success, isLoggedIn, callbackAddress);
    }

    @Implementation
    protected static void onGameCenterGetFriendsComplete(String friendsList, long callbackAddress)
    {
        record("onGameCenterGetFriendsComplete", friendsList, callbackAddress);
    }

    @Implementation
    protected static void onGameCenterLoadAchievementsComplete(boolean success, String[] identifiers, String[] titles, String[] descriptions,
                                                             double[] percentsCompleted, boolean[] isHiddens, boolean[] isCompleteds, long callbackAddress)
    {
        record("onGameCenterLoadAchievementsComplete", success, identifiers, titles, descriptions, percentsCompleted, isHiddens, isCompleteds, callbackAddress);
    }

    @Implementation
    protected static void onGameCenterAchievementUpdated(boolean success, String identifier, long callbackAddress)
    {
        record("onGameCenterAchievementUpdated", success, identifier, callbackAddress);
    }

    @Implementation
    protected static void onGameCenterSaveGameFinished(boolean success, String name, long callbackAddress)
    {
        record("onGameCenterSaveGameFinished", success, name, callbackAddress);
    }

    @Implementation
    protected static void onGameCenterLoadGameFinished(byte[] data, String name, long callbackAddress)
    {
        record("onGameCenterLoadGameFinished", data, name, callbackAddress);
    }
}
