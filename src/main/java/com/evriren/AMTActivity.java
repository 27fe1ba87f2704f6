/*
 * Boots a native game engine inside an Android activity and keeps it in step with the activity
 * lifecycle. onCreate builds an ordered start-up queue: wait for any older instance, show the GL
 * view, load the native libraries, gather IDs and storage paths, create the billing, ad, social
 * and expansion services, and finally request the advertising ID. Engine calls are wrapped in
 * Runnables and queued through the main view, while UI changes are posted back with runOnUiThread.
 * The static msCurrentActivity marks the one live instance; a new instance polls it until the old
 * one's teardown clears it. Later lifecycle callbacks fan out to each created service and, once
 * the splash is gone, to the engine.
 */
package com.evriren;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evriren.ad_services.IAdServicesFactory;
import com.evriren.analytics.AMTFirebaseAnalytics;
import com.evriren.analytics.IAnalytics;
import com.evriren.billing.PurchaseCenter;
import com.evriren.billing.PurchaseCenter_impl_base;
import com.evriren.expansion.ExpansionPackManager;
import com.evriren.expansion.ExpansionPackManager_impl_base;
import com.evriren.facebook.FacebookManager;
import com.evriren.facebook.FacebookManager_impl_base;
import com.evriren.game_center.GameCenter;
import com.evriren.game_center.GameCenter_impl_base;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Subclasses supply the app-specific pieces through the abstract getters below; everything else
 * here is shared start-up, lifecycle and engine plumbing.
 */
public abstract class AMTActivity extends AppCompatActivity implements View.OnTouchListener, GameCenter.AdvertisingIdListener {
    /**
     * Created in startAndShowSplash; until then the checks that guard on null skip rendering,
     * touch and game-thread work.
     */
    MainView mMainView;
    /**
     * Stays null until gameInit succeeds, so runInGameThread and processReceivedNotifications
     * refuse work before the engine is initialised.
     */
    AMTRoot mRoot;
    /**
     * Set only on the UI thread by onInitialLoadingComplete; while false, isSplashVisible is true
     * and lifecycle events are not forwarded to the engine.
     */
    boolean mInitialLoadingComplete = false;
    /**
     * Repeating timer that drives AMTRoot.process while the activity is paused; created and
     * removed only inside the synchronized timer methods.
     */
    Timer mBGUpdateTimer = null;
    /**
     * One-shot timer that removes both background timers when the allowed background time runs
     * out.
     */
    Timer mBGUpdateCancelTimer = null;
    boolean mIsStarted = false;
    boolean mIsActivated = false;
    boolean mIsDestroying = false;
    /**
     * True while the game-thread shutdown queued by startDestroy has not yet run; a newer instance
     * reads it to decide whether to force the shutdown.
     */
    boolean mIsWaitingForAMTRootShutdown = false;
    AppParams mAppParams = new AppParams();
    PurchaseCenter mPurchaseCenter;
    AdCenter mAdCenter = null;
    FacebookManager mFBManager = null;
    GameCenter mGameCenter = null;
    ExpansionPackManager mExpansionManager;
    ProgressDialog mWaitDialog = null;
    /**
     * Decided once in setupUIParams; every bar-restoring method does nothing when it is false.
     */
    boolean mIsApplicationInImmersiveMode = false;
    /**
     * Null until onGotAdvertisingId, which replaces a null ID with an empty string before storing
     * it.
     */
    String mAdvertisingId = null;
    AMTFirebaseAnalytics mAMTFirebaseAnalytics = null;
    /**
     * Filled by createStartTasksQueue; each task reads fields set by the ones before it, so the
     * order in which they are added matters.
     */
    StartTaskQueue mStartTasksQueue = new StartTaskQueue();
    /**
     * Buffers notifications that arrive before the engine exists; processReceivedNotifications
     * drains it once mRoot is set.
     */
    ArrayList<ReceivedNotification> mReceivedNotifications = new ArrayList<ReceivedNotification>();

    //static
    private static AMTActivity msCurrentActivity;
    private final static String TAG = "AMTActivity";
    /**
     * hideSplash looks up the splash view by this tag inside the main layout.
     */
    private final static String SPLASH_SCREEN_TAG = "AMTSplashScreen";

    public abstract Class<?> getAppClass();

    /**
     * Read by getRValue through reflection; returning null makes every resource lookup yield -1.
     */
    public abstract Class<?> getRClass();

    public abstract boolean getDebug();

    public boolean getHomeBuild() {
        return false;
    }

    public abstract IAdServicesFactory getAdServicesFactory();

    public abstract IAnalytics getAnalyticsImpl();

    public abstract PurchaseCenter_impl_base getPurchaseObserverImpl();

    public abstract ExpansionPackManager_impl_base getExpansionManagerImpl();

    public abstract FacebookManager_impl_base getFacebookManagerImpl();

    public abstract GameCenter_impl_base getGameCenterImpl();

    public abstract String getAppPublicKey();

    public abstract String getGCMSenderID();

    /**
     * Called by loadNativeCore; an UnsatisfiedLinkError or IOException thrown here becomes an
     * error dialog that closes the activity.
     */
    public abstract void loadSharedLibraries() throws IOException;

    public boolean isLandscapeOrientation() {
        return true;
    }

    /**
     * Plain value holder that subclasses return to describe an expansion file: whether it is the
     * main or the patch file, its version and its size in bytes.
     */
    public static class ExpansionFile {
        public final boolean isMain;
        public final int fileVersion;
        public final long fileSize;

        public ExpansionFile(boolean isMain, int fileVersion, long fileSize) {
            this.isMain = isMain;
            this.fileVersion = fileVersion;
            this.fileSize = fileSize;
        }
    }

    /**
     * Base implementations return null and do not describe any expansion file.
     */
    public ExpansionFile getExpansionFile() {
        return null;
    }

    public ExpansionFile getExpansionPatchFile() {
        return null;
    }

    public boolean isNeedValidateExpansionFilesOnStartApp() {
        return true;
    }

    public boolean allowGCLeaderboards() {
        return false;
    }

    public boolean allowGCAchievements() {
        return false;
    }

    public boolean allowGCSavedGames() {
        return false;
    }

    /**
     * Tries the normal library path first; on UnsatisfiedLinkError it copies lib<name>.so out of
     * the APK and loads it by absolute path. For "game" on an arm64-v8a device it extracts the
     * entry "lib/arm64-v8a/libgame.so" into the app's files directory. If that extraction throws
     * IOException it tries the external cache directory, and an IOException there propagates to
     * the caller.
     */
    public void loadSharedLibrary(String sharedLibraryFileName) throws IOException {
        try {
            // try finding library in default lib folder
            System.loadLibrary(sharedLibraryFileName);
        } catch (UnsatisfiedLinkError e) {
            // if the default load fails, extract the library from the APK and load it directly

            Context context = getApplicationContext();
            ApplicationInfo appInfo = context.getApplicationInfo();

            // construct shared libary full file name
            String shortLibFileName = "lib" + sharedLibraryFileName + ".so";

            // first we try to extract*.so from apk file
            // into internal folder - it allows us to load .so file without extra permissions
            String internalFolder = context.getFilesDir().toString();
            // Internal storage comes first because the library can be loaded from there without
            // extra permissions.
            try {
                String fullLibPath = internalFolder + File.separator + shortLibFileName;
                File f = new File(fullLibPath);
                // A copy left from an earlier run is deleted first so the load always uses the
                // file just extracted from the APK.
                f.delete();

                // sourceDir is the APK path, and the entry name is picked by the device's primary
                // ABI.
                String fromAPKName = "lib/" + Build.CPU_ABI + "/" + shortLibFileName;
                UnzipUtil.extractFile(appInfo.sourceDir, fromAPKName, internalFolder);

                // now when we unpacked *.so file we can load it
                System.load(fullLibPath);

            } catch (IOException fatalResolve) {
                // falling back on external cache folder
                String externaldir = getApplicationContext().getExternalCacheDir().toString();
                String fullLibPath = externaldir + File.separator + shortLibFileName;
                File f = new File(fullLibPath);
                f.delete();

                String fromAPKName = "lib/" + Build.CPU_ABI + "/" + shortLibFileName;
                UnzipUtil.extractFile(appInfo.sourceDir, fromAPKName, externaldir);

                // now we can load the lib
                System.load(fullLibPath);
            }
        }
    }

    /**
     * Safe to call from any thread because the dialog is built on the UI thread; it cannot be
     * cancelled, so the only way out is OK, which finishes the activity.
     */
    void showErrorAndQuit(String text) {
        final AMTActivity activity = this;
        final String message = text;
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Error");
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * The window feature must be requested before content is set, and setupUIParams adjusts window
     * flags before the layout is inflated; the start-up queue then does the rest in steps.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "Activity created");

        notifyAboutFullyDrawn();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setupUIParams();

        // The layout id is resolved by name through getRValue, so the subclass's R class must
        // contain layout.main_view.
        setContentView(getRValue("layout.main_view"));

        // The queue is only filled here; run(50) below starts executing it.
        createStartTasksQueue();

        // start initialize of the game
        mStartTasksQueue.run(50);
    }

    /**
     * reportFullyDrawn exists only from KitKat on; any exception it throws is swallowed so
     * start-up continues.
     */
    protected void notifyAboutFullyDrawn() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                reportFullyDrawn();
        } catch (Exception e) {
        }
    }

    /**
     * Sets the order of start-up steps. A failed native load clears the queue so nothing after it
     * runs. The PurchaseCenter and ExpansionPackManager steps are added with extra arguments and
     * hand the queue a callback that calls continueRun. prepareForGameInit reads mExpansionManager
     * and the bundle ID, so it must stay after the expansion and app-info steps, and
     * onCreateFinish needs mGameCenter.
     */
    protected void createStartTasksQueue() {
        // A non-null msCurrentActivity here means an older instance has not finished its teardown,
        // so waiting for it becomes the first step.
        if (msCurrentActivity != null) {
            mStartTasksQueue.addAsync(new Runnable() {
                public void run() {
                    waitForPrevInstanceCompletesShutdown();
                }
            }, 100);
        }

        mStartTasksQueue.add(new Runnable() {
            public void run() {
                startAndShowSplash();
            }
        });
        mStartTasksQueue.add(new Runnable() {
            public void run() {
                // wait for libs load progress (stop queue if failed)
                if (!loadNativeCore()) {
                    mStartTasksQueue.clear();
                }
            }
        });
        mStartTasksQueue.addAsync(new Runnable() {
            public void run() {
                obtainAppInfo();
            }
        });
        mStartTasksQueue.add(new Runnable() {
            public void run() {
                // wait for onCreate callback
                mPurchaseCenter = new PurchaseCenter(new Runnable() {
                    @Override
                    public void run() {
                        mStartTasksQueue.continueRun();
                    }
                });
            }
        }, 30, false);
        // The ad center is created right away and inserts its own steps at this point in the
        // queue, between billing and the social services.
        mAdCenter = new AdCenter();
        mAdCenter.fillStartTaskQueue(this, mStartTasksQueue);
        mStartTasksQueue.add(new Runnable() {
            public void run() {
                mFBManager = new FacebookManager();
            }
        });
        mStartTasksQueue.add(new Runnable() {
            public void run() {
                mGameCenter = new GameCenter();
            }
        });
        mStartTasksQueue.add(new Runnable() {
            public void run() {
                // wait for unpack expansion files if necessary
                mExpansionManager = new ExpansionPackManager(new Runnable() {
                    @Override
                    public void run() {
                        mStartTasksQueue.continueRun();
                    }
                });
            }

        }, 30, false);
        // Runs after the expansion manager exists, since the resource paths are read from it.
        mStartTasksQueue.addAsync(new Runnable() {
            public void run() {
                prepareForGameInit();
            }
        });
        mStartTasksQueue.add(new Runnable() {
            public void run() {
                onCreateFinish();
            }
        });
    }

    /**
     * Registers this instance as msCurrentActivity, which makes get(), isDebug and log work for
     * it, then starts analytics and puts a new MainView behind the splash.
     */
    public void startAndShowSplash() {
        // mark activity as just created
        msCurrentActivity = this;

        // start firebase analytics
        mAMTFirebaseAnalytics = new AMTFirebaseAnalytics();
        mAMTFirebaseAnalytics.init();

        logFirebaseEvent("start_game", "platform_init", "on_create", "");

        // if there are no waits, prepare frame for showing
        // basic image to user and show splash
        RelativeLayout layout = findViewById(getRValue("id.mainLayout"));
        // Create the OpenGL view
        MainView view = new MainView(this);
        // Add the OpenGL view to the layout
        layout.addView(view, 0, layout.getLayoutParams());
        // From here on runInGameThreadImpl can queue work, because it only needs a main view.
        mMainView = view;
    }

    /**
     * Returns false when the device is rejected or a library fails to load; either way an error
     * dialog is already on its way and the caller clears the queue.
     */
    protected boolean loadNativeCore() {

        boolean libsLoaded = false;

        if (!isDeviceCompatible())
            return false;

        try {
            loadSharedLibraries();
            libsLoaded = true;
        } catch (UnsatisfiedLinkError err) {
            showErrorAndQuit("Application is damaged, please reinstall!");
        } catch (IOException err) {
            showErrorAndQuit("Application could not write to file, check free space.");
        }

        if (libsLoaded)
            logFirebaseEvent("start_game", "platform_init", "on_create_finish", "");
        else
            logFirebaseEvent("start_game", "platform_init", "fail_to_load_native_code", "");

        return libsLoaded;
    }

    /**
     * Polls every 50 ms until the older instance clears msCurrentActivity, for at most 10 s (about
     * 200 polls). It also stops early if this instance starts being destroyed. On timeout it
     * forces the engine shutdown if the old instance is stuck waiting for it; in any other case it
     * throws.
     */
    protected void waitForPrevInstanceCompletesShutdown() {
        final long START_TIME = System.currentTimeMillis();
        final long MAX_TIME = 10000; // in milliseconds
        for (; msCurrentActivity != null; ) {
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                log(TAG, "Thread sleep exception: " + e.getLocalizedMessage());
            }

            long current = System.currentTimeMillis();
            if (current - START_TIME >= MAX_TIME) {
                if (msCurrentActivity != null) {
                    // activity still exist
                    if (msCurrentActivity.isDestroying()) {
                        // destroying started for it, but the engine shutdown did not complete in time
                        if (msCurrentActivity.mIsWaitingForAMTRootShutdown) {
                            // Forcing mirrors what the old instance's own game-thread callback
                            // would have done: shut the engine down, then finish the teardown on
                            // its UI thread.
                            log(TAG, "Wait for destroying previous activty is too long, force to destroy it...");
                            AMTRoot.shutdown();
                            final AMTActivity prev = msCurrentActivity;
                            // Its services are released on its UI thread, before this
                            // instance's next step runs there.
                            prev.runOnUiThread(new Runnable() {
                                public void run() {
                                    prev.finishDestroy();
                                }
                            });
                        } else {
                            // Reached when the old instance started destroying but never queued an
                            // engine shutdown, so forcing it is not attempted.
                            throw new RuntimeException("Attempt to start another instance with failed shutdown prev instance!");
                        }
                    } else {
                        throw new RuntimeException("Attempt to start another instance without shutdown prev instance!");
                    }
                }
                break;
            } else {
                // Without this check a new instance that is itself closing would keep polling for
                // the full 10 s.
                if (isDestroying()) {
                    // startDestroy was called in mean time
                    break;
                }
            }
        }
    }

    /**
     * Goes through get(), so nothing is read if the registered instance is already destroying or
     * finishing.
     */
    protected void obtainAppInfo() {
        AMTActivity app = get();
        if (app != null) {
            app.obtainBundleID();
            app.obtainDeviceID();
            app.obtainAndroidDeviceID();
        }
    }

    /**
     * Fills mAppParams with resource paths and storage directories for AMTRoot.init.
     * persistentStorageDir defaults to the internal files directory. It moves to external storage
     * only when the app is installed there, the media is mounted and the engine reports free space
     * above zero. resPath falls back to the APK itself when the expansion manager gives an empty
     * path.
     */
    protected void prepareForGameInit() {
        if (get() == null) {
            return;
        }

        Context context = getApplicationContext();

        /* get application info */
        ApplicationInfo ai = null;
        boolean externalStorage = false;
        try {
            ai = context.getPackageManager().getApplicationInfo(getAppParams().bundleId, 0);
            // A missing package leaves ai null and externalStorage false, which also blocks the
            // APK fallback for resPath below.
            if ((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
                externalStorage = true;
            }
        } catch (PackageManager.NameNotFoundException e) {

        }

        mAppParams.resPath = mExpansionManager.getExpansionFilePath(true);
        mAppParams.resPatchPath = mExpansionManager.getExpansionFilePath(false);

        if (externalStorage) {
            /* If application is in external storage we need check state of external storage */
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                /* In this case we mark if as not application is not in external storage */
                externalStorage = false;
            }
        }

        if (mAppParams.resPath.isEmpty() && ai != null) {
            mAppParams.resPath = ai.sourceDir;
        }

        try {
            mAppParams.docsDir = context.getFilesDir().getAbsolutePath();
        } catch (Exception e) {

        }

        // Reset to empty first so a failed mkdirs leaves an empty string rather than an unusable
        // path.
        mAppParams.publicDocsDir = "";

        File publicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        publicDirectory.mkdirs();
        if (publicDirectory.isDirectory()) {
            mAppParams.publicDocsDir = publicDirectory.getAbsolutePath();
        } else {
            Log.w("gameInit", "Could not create public documents directory!");
        }

        try {
            mAppParams.cacheDir = context.getCacheDir().getAbsolutePath();
        } catch (Exception e) {

        }

        mAppParams.persistentStorageDir = mAppParams.docsDir;
        if (externalStorage) {
            File externalDir = context.getExternalFilesDir("storage");
            if (externalDir != null) {
                String esd = externalDir.getAbsolutePath();
                if (esd != null) {
                    long externalAvailableSize = AMTRoot.getAvailableStorageSpace(esd);
                    if (externalAvailableSize > 0) {
                        mAppParams.persistentStorageDir = esd;
                    }
                }
            }
        }

        // Last step, after all paths are known; fonts come from the APK assets.
        AMTRoot.initFonts(getAssets());
    }

    /**
     * Start-up ends by asking GameCenter for the advertising ID; the answer comes back through
     * onGotAdvertisingId.
     */
    public void onCreateFinish() {
        logFirebaseEvent("start_game", "platform_init", "get_advertising_id", "");
        mGameCenter.loadAdvertisingId(this);
    }

    /**
     * True if any of the listed Build fields matches a known emulator pattern; each field is
     * lower-cased before matching.
     */
    protected static boolean isEmulator() {
        return Build.FINGERPRINT.toLowerCase().startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().startsWith("unknown")
                || Build.MODEL.toLowerCase().contains("google_sdk")
                || Build.MODEL.toLowerCase().contains("emulator")
                || Build.MODEL.toLowerCase().contains("android sdk built for x86")
                || Build.MANUFACTURER.toLowerCase().contains("genymotion")
                || (Build.BRAND.toLowerCase().startsWith("generic") && Build.DEVICE.toLowerCase().startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT.toLowerCase());
    }

    /**
     * Rejects SM-G955 models on API below 21 or on a release string containing "4.4", and any
     * model containing "remix_x86", showing the matching error. An exception while reading Build
     * fields is printed and the device is accepted.
     */
    protected boolean isDeviceCompatible() {
        try {
            // reject SM-G955 devices running an old OS version
            if (Build.MODEL.toUpperCase().contains("SM-G955")) {
                if (Build.VERSION.SDK_INT < 21 || Build.VERSION.RELEASE.contains("4.4")) {
                    showErrorAndQuit("Sorry, your Android OS version is outdated, please upgrade to 7.0 or above.");
                    return false;
                }
            }

            // reject remix_x86 devices
            if (Build.MODEL.toLowerCase().contains("remix_x86")) {
                showErrorAndQuit("Sorry, your device type is not supported.");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Always sets full screen; immersive, translucent bars are added only if the system resource
     * below allows them. Both listeners reapply the bar flags whenever system UI visibility or
     * decor focus changes.
     */
    void setupUIParams() {
        // Make full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // switch to immersive mode if available
        mIsApplicationInImmersiveMode = areTranslucentBarsAvailable();
        if (mIsApplicationInImmersiveMode) {
            final Window window = getWindow();
            // selecting 'transparent bars' params for UI
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide navigation bar
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            View decorView = window.getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            restoreTransparentBars();
                        }
                    });
            decorView.setOnFocusChangeListener(
                    new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean b) {
                            restoreTransparentBars();
                        }
                    });
        }
    }

    public boolean areTranslucentBarsAvailable() {
        // check is translucent bars available in the system
        boolean result = false;
        Context context = getApplicationContext();
        try {
            Resources resources = context.getResources();
            String name = "config_enableTranslucentDecor";
            // getIdentifier returns 0 when the platform has no such resource, which leaves the
            // result false.
            int id = resources.getIdentifier(name, "bool", "android");
            if (id != 0) {
                result = resources.getBoolean(id);
            }
        } catch (Exception exc) {
            result = false;
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void restoreTransparentBars() {
        if (mIsApplicationInImmersiveMode) {
            try {
                final Window window = getWindow();
                // Flags are applied twice: first without IMMERSIVE_STICKY, then with it.
                // Exceptions are only logged, so a failure here never stops the caller.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            } catch (Exception exc) {
                log(TAG, "Exception was thrown while get setSystemUiVisibility: " + exc.getLocalizedMessage());
            }
        }
    }

    /**
     * Reapplies the bar flags now and again after 500 ms, through a Handler created on the calling
     * thread's looper.
     */
    public void restoreTranslucentBarsDelayed() {
        if (mIsApplicationInImmersiveMode) {
            restoreTransparentBars();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    restoreTransparentBars();
                }
            }, 500);
        }
    }

    /**
     * Back and volume keys lead to a delayed bar restore; the key itself is still handled by the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            restoreTranslucentBarsDelayed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * On regaining focus the full set of immersive flags is applied, including LAYOUT_FULLSCREEN
     * and FULLSCREEN, which restoreTransparentBars does not set.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && mIsApplicationInImmersiveMode) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Last start-up callback: it stores the ID, passes it to ads and analytics, then tells the
     * main view the game can start. Ignored once destroying, so a late answer cannot restart a
     * closing activity.
     */
    @Override
    public void onGotAdvertisingId(String id) {
        if (isDestroying())
            return;

        // Null becomes "" so the ad center, Firebase and AMTRoot.init receive a string.
        mAdvertisingId = (id != null) ? id : "";

        if (mAdCenter != null)
            mAdCenter.setAdvertisingId(mAdvertisingId);

        setFirebaseParam("advertising_id", mAdvertisingId);

        logFirebaseEvent("start_game",
                "platform_init", "on_got_advertising_id", "");

        if (mMainView != null)
            mMainView.onGameReadyToStart();
    }

    /**
     * First half of teardown, run at most once per instance: it stops further start-up steps and
     * background timers, then queues the engine shutdown on the game thread. The game-thread task
     * posts finishDestroy back to the UI thread. When there is no main view to queue through,
     * finishDestroy runs at once.
     */
    void startDestroy() {
        log(TAG, "destroyImpl");

        // Nothing is registered, for example when start-up never reached startAndShowSplash or
        // finishDestroy already ran, so there is nothing to release.
        if (msCurrentActivity == null)
            return;

        if (mIsDestroying) {
            return;
        }

        // Set before anything else so isDestroying, get() and runInGameThread start refusing work
        // immediately.
        mIsDestroying = true;
        mStartTasksQueue.clear();
        removeBgTimers();

        final AMTActivity activity = this;
        // The Impl variant is used because runInGameThread would refuse now that mIsDestroying is
        // set.
        mIsWaitingForAMTRootShutdown = runInGameThreadImpl(new Runnable() {
            public void run() {
                if (mRoot != null)
                    AMTRoot.shutdown();
                mIsWaitingForAMTRootShutdown = false;
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            finishDestroy();
                        }
                    });
                }
            }
        });

        if (!mIsWaitingForAMTRootShutdown) {
            finishDestroy();
        }
    }

    /**
     * Can run twice: from the game-thread callback, and from a newer instance forcing it. Only the
     * registered instance releases anything; once it is no longer msCurrentActivity, later calls
     * return at once.
     */
    void finishDestroy() {
        if (msCurrentActivity != this)
            return;

        // destroy purchase center if necessary
        if (mPurchaseCenter != null)
            mPurchaseCenter.destroy();
        mPurchaseCenter = null;

        if (mAdCenter != null)
            mAdCenter.onDestroy();
        mAdCenter = null;

        // destroy firebase analytics support
        mAMTFirebaseAnalytics = null;

        // destroy FacebookManager
        mFBManager = null;

        // destroy GameCenter
        if (mGameCenter != null)
            mGameCenter.onDestroy(this);
        mGameCenter = null;

        if (mRoot != null)
            mRoot.onDestroy(this);
        mRoot = null;

        if (mExpansionManager != null)
            mExpansionManager.onDestroy();
        mExpansionManager = null;

        // Clearing the static reference is what releases a newer instance waiting in
        // waitForPrevInstanceCompletesShutdown.
        msCurrentActivity = null;

        Log.i(TAG, "Activity destroyed");
    }

    /**
     * Usually a no-op by now, because onPause already calls startDestroy when the activity is
     * finishing.
     */
    protected void onDestroy() {
        log(TAG, "OnDestroy");
        startDestroy();
        super.onDestroy();
    }

    public void finish() {
        super.finish();
    }

    /**
     * Creates the engine from the values the start-up queue collected: mAppParams paths and IDs,
     * and mAdvertisingId. On init failure it clears the queue and finishes. On success it replays
     * notification extras from the launch intent, then activates the engine.
     */
    public void gameInit() {
        if (isDebug()) {
            AppParams params = getAppParams();
            log(TAG, "Device Id is " + params.deviceId);
            log(TAG, "Android device Id is " + params.androidDeviceId);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // mRoot must be set before the notification handling below, since
        // processReceivedNotifications does nothing while it is null.
        mRoot = new AMTRoot(this);
        boolean initSuccess = AMTRoot.init(mAppParams.resPath,
                mAppParams.resPatchPath,
                mAppParams.docsDir,
                mAppParams.publicDocsDir,
                mAppParams.cacheDir,
                mAppParams.persistentStorageDir,
                mAppParams.deviceId,
                mAdvertisingId,
                mAppParams.androidDeviceId,
                "",
                metrics.density);
        if (!initSuccess) {
            mStartTasksQueue.clear();
            finish();
            return;
        }

        // Each on...Received call below flushes the buffer right away because mRoot now exists;
        // the explicit call after them handles anything buffered earlier through onNewIntent.
        final Intent intent = getIntent();
        if (intent.hasExtra("localNotificationTag")) {
            onLocalNotificationReceived(intent.getExtras().getInt("localNotificationTag"));
        }
        if (intent.hasExtra("remoteNotificationPushId")) {
            onPushNotificationReceived(intent.getExtras().getString("remoteNotificationPushId"));
        }
        processReceivedNotifications();

        AMTRoot.onActivate();
    }

    public final AppParams getAppParams() {
        return mAppParams;
    }

    protected void obtainBundleID() {
        try {
            mAppParams.bundleId = getApplicationContext().getPackageName();
        } catch (Exception ex) {
            ex.printStackTrace();
            log(TAG, "Fail to obtain App Bundle ID, exception is " + ex.toString());
        }
    }

    /**
     * Keeps a random UUID in private preferences: created on first run, written with a synchronous
     * commit, and read back on later launches. Any exception is logged and leaves deviceId at its
     * previous value, "" by default.
     */
    protected void obtainDeviceID() {
        try {
            SharedPreferences prefs;
            final String GAME_PREFS_ID = "AMT_PREFS";
            final String DEVICE_ID_KEY = "amt_device_udid_new";

            prefs = getApplicationContext().getSharedPreferences(GAME_PREFS_ID, Context.MODE_PRIVATE);
            String deviceId = prefs.getString(DEVICE_ID_KEY, ""); // getting String

            if (deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(DEVICE_ID_KEY, deviceId); // Saving string
                editor.commit();

                if (isDebug())
                    log(TAG, "--- --- --- create Device Id: " + deviceId);
            } else {

                if (isDebug())
                    log(TAG, "--- --- --- load Device Id: " + deviceId);
            }

            mAppParams.deviceId = deviceId;
        } catch (Exception ex) {
            log(TAG, "Fail to obtain Device Id, exception is " + ex.getLocalizedMessage());
        }
    }

    /**
     * Reads the platform ANDROID_ID; on an exception the field keeps its default.
     */
    protected void obtainAndroidDeviceID() {
        try {
            mAppParams.androidDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            log(TAG, "Fail to obtain Android Device Id, exception is " + ex.getLocalizedMessage());
        }
    }

    /**
     * Attached only by hideSplash, so touches reach the main view only after the splash is
     * removed; returns false while destroying so the event is not consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // don't process events when activity is destroyed
        if (isDestroying())
            return false;

        // pass touch event to main view when it is ready
        if ((mMainView != null) && (mMainView.dumpEvent(event)))
            return true;

        return false;
    }

    /**
     * The superclass is never called, so Back never closes the activity here; once the splash is
     * gone it goes to the engine on the game thread, and before that it is ignored.
     */
    @Override
    public void onBackPressed() {
        if (!isSplashVisible()) {
            runInGameThread(new Runnable() {
                public void run() {
                    AMTRoot.onBackBtnPressed();
                }
            });
        }
    }

    /**
     * Maps the two PurchaseCenter dialog IDs to title and message resources looked up by name;
     * other IDs go to the default handler.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case PurchaseCenter.DIALOG_CANNOT_CONNECT_ID:
                return PurchaseCenter
                        .createDialog(
                                getRValue("string.cannot_connect_title"),
                                getRValue("string.cannot_connect_message"));
            case PurchaseCenter.DIALOG_BILLING_NOT_SUPPORTED_ID:
                return PurchaseCenter
                        .createDialog(
                                getRValue("string.billing_not_supported_title"),
                                getRValue("string.billing_not_supported_message"));
        }

        return super.onCreateDialog(id);
    }

    /**
     * May be called from any thread; the flag and the view removal both happen on the UI thread.
     */
    public void onInitialLoadingComplete() {
        runOnUiThread(new Runnable() {
            public void run() {
                mInitialLoadingComplete = true;
                hideSplash();
            }
        });
    }

    /**
     * The value is divided by 100 with integer division, so 4550 shows as "Loading 45%" and values
     * 0 to 99 show as 0%.
     */
    public void onInitialLoadingProgress(final int progress) {
        runOnUiThread(new Runnable() {
            public void run() {
                final TextView loadingText = findViewById(getRValue("id.loadingText"));
                if (loadingText != null) {
                    int id = getRValue("string.loading_text");
                    String text = getString(id);
                    if (text == null)
                        text = "Loading";
                    loadingText.setText(text + " " + progress / 100 + "%");
                }
            }
        });
    }

    /**
     * Removes the splash image, progress bar and loading text if present, then attaches this
     * activity as the main view's touch listener. mMainView must already exist or the last step
     * throws.
     */
    public void hideSplash() {
        RelativeLayout layout = findViewById(getRValue("id.mainLayout"));
        View splashView = layout.findViewWithTag(SPLASH_SCREEN_TAG);
        if (splashView != null)
            layout.removeView(splashView);

        ProgressBar progressBar = findViewById(getRValue("id.loadingBar"));
        if (progressBar != null)
            layout.removeView(progressBar);

        TextView loadingText = findViewById(getRValue("id.loadingText"));
        if (loadingText != null)
            layout.removeView(loadingText);

        // now we are ready to handle gestures
        mMainView.setOnTouchListener(this);
    }

    /**
     * Returns null while the registered instance is destroying or finishing, so background callers
     * cannot touch a closing activity.
     */
    public static AMTActivity get() {
        if ((msCurrentActivity != null) && (!msCurrentActivity.isDestroying()))
            return msCurrentActivity;

        return null;
    }

    /**
     * Refuses work before gameInit has created mRoot and after teardown begins; the return value
     * tells the caller whether the Runnable was queued.
     */
    public boolean runInGameThread(Runnable r) {
        if ((mRoot == null) || (isDestroying()))
            return false;

        return runInGameThreadImpl(r);
    }

    /**
     * Only needs the main view; used directly by startDestroy after the destroying flag is already
     * set.
     */
    private boolean runInGameThreadImpl(Runnable r) {
        if (mMainView == null)
            return false;

        mMainView.queueEvent(r);
        return true;
    }

    protected boolean isSplashVisible() {
        return !mInitialLoadingComplete;
    }

    /**
     * Notifications that arrive while running are queued and sent at once if the engine exists,
     * otherwise buffered until gameInit.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.hasExtra("remoteNotificationPushId")) {
            onPushNotificationReceived(intent.getExtras().getString("remoteNotificationPushId"));
        }
        if (intent.hasExtra("localNotificationTag")) {
            onLocalNotificationReceived(intent.getExtras().getInt("localNotificationTag"));
        }
    }

    /**
     * Switches rendering back to continuous and forwards resume to each service that exists. Once
     * the splash is gone, it removes any background timers and reactivates the engine on the game
     * thread, then restores the bars.
     */
    protected void onResume() {
        log(TAG, "OnResume");

        mIsActivated = true;
        if (mMainView != null) {
            mMainView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            mMainView.setFramesToSkip(10);
        }

        super.onResume();

        if (mAMTFirebaseAnalytics != null)
            mAMTFirebaseAnalytics.onResume();

        if (mPurchaseCenter != null)
            mPurchaseCenter.onResume();

        if (mFBManager != null)
            mFBManager.onResume();

        if (mGameCenter != null)
            mGameCenter.onResume();

        if (mAdCenter != null)
            mAdCenter.onResume();

        if (!isSplashVisible()) {
            runInGameThread(new Runnable() {
                public void run() {
                    removeBgTimers();
                    AMTRoot.onActivate();
                }
            });

            restoreTranslucentBarsDelayed();
        }
    }

    /**
     * A finishing activity starts teardown here. Otherwise, after the splash, the engine is asked
     * on the game thread how many seconds it must keep running in the background; for example 20
     * gives a 20000 ms window with a tick every 50 ms, before the engine is deactivated.
     */
    protected void onPause() {
        log(TAG, "OnPause");
        mIsActivated = false;
        super.onPause();
        if (mMainView != null) {
            // lets set the lowest rate during not active state
            mMainView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }

        if (mAMTFirebaseAnalytics != null)
            mAMTFirebaseAnalytics.onPause();

        if (mGameCenter != null)
            mGameCenter.onPause();

        if (mAdCenter != null)
            mAdCenter.onPause();

        if (mFBManager != null)
            mFBManager.onPause();

        // Checked after the services are paused, so teardown starts with them already paused.
        if (isFinishing()) {
            startDestroy();
        } else if (!isSplashVisible()) {
            runInGameThread(new Runnable() {
                public void run() {
                    int multiplayerSeconds = AMTRoot.multiplayerNeedRunInBg();
                    if (multiplayerSeconds > 0) {
                        createBgTimers(multiplayerSeconds * 1000, 50);
                    }
                    AMTRoot.onDeactivate();
                }
            });
        }
    }

    /**
     * removeBgTimers runs first, so both null checks below always pass and any previous timers are
     * replaced. The cancel timer fires once after timeout ms and removes both timers. The update
     * timer queues AMTRoot.process every updateInterval ms, but only while the engine exists and
     * the activity is not resumed.
     */
    protected synchronized void createBgTimers(final long timeout, final long updateInterval) {
        removeBgTimers();
        if (mBGUpdateCancelTimer == null) {
            try {
                mBGUpdateCancelTimer = new Timer();
                mBGUpdateCancelTimer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                removeBgTimers();
                            }
                        }, timeout);

            } catch (Exception ex) {
                log(TAG, "Exception while scheduling mBGUpdateCancelTimer: " + ex.getLocalizedMessage());
            }
        }
        if (mBGUpdateTimer == null) {
            try {
                mBGUpdateTimer = new Timer();
                mBGUpdateTimer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // The tick is re-checked on the game thread, where a null
                                // mBGUpdateTimer means the timers were removed after the tick was
                                // queued, so it does nothing.
                                runInGameThread(new Runnable() {
                                    public void run() {
                                        // our game thread
                                        if (mBGUpdateTimer != null) {
                                            if ((mRoot != null) && (!mIsActivated)) {
                                                AMTRoot.process();
                                            }
                                        }
                                    }
                                });
                            }
                        }, updateInterval, updateInterval);

            } catch (Exception ex) {
                log(TAG, "Exception while scheduling mBGUpdateTimer: " + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Synchronized with createBgTimers, and called from the cancel timer's own thread, from the
     * game thread and from the UI thread; fields are nulled even if cancel throws.
     */
    protected synchronized void removeBgTimers() {
        if (mBGUpdateTimer != null) {
            try {
                mBGUpdateTimer.cancel();
                mBGUpdateTimer.purge();
            } catch (Exception ex) {
                log(TAG, "Exception while cancelling mBGUpdateTimer: " + ex.getLocalizedMessage());
            }
            mBGUpdateTimer = null;
        }
        if (mBGUpdateCancelTimer != null) {
            try {
                mBGUpdateCancelTimer.cancel();
                mBGUpdateCancelTimer.purge();
            } catch (Exception ex) {
                log(TAG, "Exception while cancelling mBGUpdateCancelTimer: " + ex.getLocalizedMessage());
            }
            mBGUpdateCancelTimer = null;
        }
    }

    /**
     * The expansion manager is started before super.onStart; after that, the engine is told about
     * the return to the foreground once the splash is gone, and the remaining services are
     * notified.
     */
    protected void onStart() {
        log(TAG, "OnStart");
        mIsStarted = true;

        if (mExpansionManager != null) {
            mExpansionManager.onStart();
        }

        super.onStart();

        if (!isSplashVisible()) {
            runInGameThread(new Runnable() {
                public void run() {
                    AMTRoot.onResumeForeground();
                }
            });
        }

        if (mPurchaseCenter != null)
            mPurchaseCenter.onStart(this);

        if (mAdCenter != null)
            mAdCenter.onAppActivate();

        if (mFBManager != null)
            mFBManager.onStart();

        if (mGameCenter != null)
            mGameCenter.onStart();
    }

    /**
     * Billing and expansion are stopped and the engine is sent to the background before
     * super.onStop; the social and ad services are notified afterwards.
     */
    protected void onStop() {
        log(TAG, "OnStop");
        mIsStarted = false;
        logFirebaseEvent("start_game", "platform_init", "on_stop", "");

        if (mPurchaseCenter != null)
            mPurchaseCenter.onStop();

        if (mExpansionManager != null)
            mExpansionManager.onStop();

        if (!isSplashVisible()) {
            runInGameThread(new Runnable() {
                public void run() {
                    AMTRoot.onEnterBackground();
                }
            });
        }

        super.onStop();

        if (mGameCenter != null)
            mGameCenter.onStop();

        if (mFBManager != null)
            mFBManager.onStop();

        if (mAdCenter != null)
            mAdCenter.onAppDeactivate();
    }

    public boolean isActivated() {
        return mIsActivated;
    }

    public boolean isStarted() {
        return mIsStarted;
    }

    /**
     * Also true once the system is finishing the activity, even before startDestroy has set its
     * flag.
     */
    public boolean isDestroying() {
        return (mIsDestroying || isFinishing());
    }

    /**
     * Every result goes to each service that exists; they share one request-code space.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mFBManager != null)
            mFBManager.onActivityResult(requestCode, resultCode, data);

        if (mGameCenter != null)
            mGameCenter.onActivityResult(requestCode, resultCode, data);

        if (mPurchaseCenter != null)
            mPurchaseCenter.onActivityResult(requestCode, resultCode, data);

        if (mAdCenter != null) {
            mAdCenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * When a MyTextField has focus, a touch that ends outside its bounds ends editing. Raw screen
     * coordinates are moved into the view's parent coordinates: a field at screen x 100 with left
     * 20 and right 220, touched at raw x 350, gives x = 270, which is past right, so editing ends.
     * The event is always passed on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // here we catch touches outside text field to hide keyboard
        View curview = this.getCurrentFocus();
        if (curview instanceof MyTextField) {
            View w = getCurrentFocus();
            int[] scrcoords = new int[2];
            w.getLocationOnScreen(scrcoords);
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];

            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom())) {
                // touch up outside editbox
                MyTextField textField = (MyTextField) curview;
                textField.finishEditing(false);
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    PurchaseCenter getPurchaseCenter() {
        return mPurchaseCenter;
    }

    AdCenter getAdCenter() {
        return mAdCenter;
    }

    /**
     * Inverted on purpose: enabling sleep mode turns keep-screen-on off.
     */
    public void setSleepModeEnable(boolean enabled) {
        if (mMainView != null)
            mMainView.setKeepScreenOn(!enabled);
    }

    public FacebookManager getFacebookManager() {
        return mFBManager;
    }

    public GameCenter getGameCenter() {
        return mGameCenter;
    }

    /**
     * Keeps at most one dialog: repeated show calls reuse it, and hide dismisses it and clears the
     * field.
     */
    public void setWaitDialogVisible(boolean visible) {
        if (visible) {
            if (mWaitDialog == null) {
                //TODO: need to translate wait message
                mWaitDialog = ProgressDialog.show(this, "", "Please wait...", true);
            }
        } else {
            if (mWaitDialog != null) {
                mWaitDialog.dismiss();
                mWaitDialog = null;
            }
        }
    }

    /**
     * Static helpers rely on the registered instance; before startAndShowSplash runs they report
     * false, so log prints nothing that early.
     */
    public static boolean isDebug() {
        return (msCurrentActivity != null) &&
                msCurrentActivity.getDebug();
    }

    public static boolean isHomeBuild() {
        return (msCurrentActivity != null) &&
                (msCurrentActivity.getDebug() ||
                        msCurrentActivity.getHomeBuild());
    }

    public static boolean log(String tag, String text) {
        if (isDebug()) {
            Log.i(tag, text);
            return true;
        }
        return false;
    }

    /**
     * Resolves "type.name" to an R constant by reflection; "layout.main_view" finds the nested
     * class R.layout and reads its static main_view field. Returns -1 when there is no R class, no
     * nested class with that name, or the field is missing or unreadable.
     */
    public int getRValue(String descr) {
        int result = -1;
        // The descriptor needs a dot; pair[0] picks the nested class and pair[1] the field.
        String[] pair = descr.split("\\.");
        Class<?> R = getRClass();

        if (R == null)
            return result;

        if (pair.length == 0)
            return result;

        Class<?>[] childs = R.getDeclaredClasses();
        for (Class<?> child : childs) {
            if (child.getSimpleName().equals(pair[0])) {
                try {
                    result = (Integer) child.getDeclaredField(pair[1]).get(null);
                } catch (NoSuchFieldException e) {
                    log(TAG, "Couldn't get field " + pair[1] + "!!!");
                } catch (Exception e) {
                    log(TAG, "Value of field '" + pair[1] + "' is not an Integer!");
                }
                break;
            }
        }

        return result;
    }

    // EVENTS

    public void logFirebaseEvent(String category, String action, String event, String value) {
        // Events are dropped while analytics does not exist: before startAndShowSplash creates it
        // and after finishDestroy clears it.
        if (mAMTFirebaseAnalytics != null) {
            mAMTFirebaseAnalytics.logFirebaseEvent(category, action, event, value);
        }
    }

    public void setFirebaseParam(String key, String value) {
        if (mAMTFirebaseAnalytics != null) {
            mAMTFirebaseAnalytics.setFirebaseParam(key, value);
        }
    }

    // Notification

    class ReceivedNotification {
        /**
         * The flag picks which of the two payload fields below is meaningful.
         */
        boolean isLocalNotification = false;
        int localNotificationTag = 0;
        String pushNotificationId = "";
    }

    /**
     * Plain holder filled during start-up and passed field by field to AMTRoot.init; every field
     * starts as "" so unset values are empty strings rather than null.
     */
    class AppParams {
        String bundleId = "";
        String deviceId = "";
        String androidDeviceId = "";
        String resPath = "";
        String resPatchPath = "";
        String docsDir = "";
        String publicDocsDir = "";
        String cacheDir = "";
        String persistentStorageDir = "";
    }

    /**
     * Buffers first, then attempts delivery, so a notification arriving before gameInit waits in
     * the list.
     */
    public void onLocalNotificationReceived(int tag) {
        ReceivedNotification rn = new ReceivedNotification();
        rn.isLocalNotification = true;
        rn.localNotificationTag = tag;
        mReceivedNotifications.add(rn);
        processReceivedNotifications();
    }

    public void onPushNotificationReceived(String pushId) {
        ReceivedNotification rn = new ReceivedNotification();
        rn.isLocalNotification = false;
        rn.pushNotificationId = pushId;
        mReceivedNotifications.add(rn);
        processReceivedNotifications();
    }

    /**
     * Queues each buffered notification onto the game thread in arrival order, then empties the
     * buffer; does nothing until the engine exists or once teardown has begun.
     */
    private void processReceivedNotifications() {
        if ((mRoot == null) || (isDestroying()))
            return;

        for (int i = 0; i < mReceivedNotifications.size(); i++) {
            final ReceivedNotification rn = mReceivedNotifications.get(i);
            if (rn.isLocalNotification) {
                runInGameThread(new Runnable() {
                    public void run() {
                        AMTRoot.onReceiveLocalNotification(rn.localNotificationTag);
                    }
                });
            } else {
                runInGameThread(new Runnable() {
                    public void run() {
                        AMTRoot.onReceivePushNotification(rn.pushNotificationId);
                    }
                });
            }
        }

        mReceivedNotifications.clear();
    }


    /**
     * True when the APK's top-level asset listing has an entry named "data"; any exception is
     * logged and counts as false.
     */
    public boolean hasDataInsideAPK() {
        try {

            //list items
            String[] list = getAssets().list("");
            List<String> assets = Arrays.asList(list);
            return assets.contains("data");

        } catch (Exception e) {
            log(TAG, "Fail to check Data folder in APK: " + e.toString());
        }
        return false;
    }

    /**
     * Both GL-context helpers delegate to the main view only while the activity is alive and the
     * view exists; otherwise they report false.
     */
    public boolean createSharedGLContext() {
        if ((!isDestroying()) && (mMainView != null))
            return mMainView.createSharedGLContext();
        return false;
    }

    public boolean releaseSharedGLContext() {
        if ((!isDestroying()) && (mMainView != null))
            return mMainView.releaseSharedGLContext();
        return false;
    }
}
