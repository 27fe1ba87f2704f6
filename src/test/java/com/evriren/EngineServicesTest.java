/*
 * Exercises AMTRoot's engine-facing statics and a few helpers while the game activity runs under
 * Robolectric. Each test calls one service through its static entry point, then checks either the
 * Android side effect or the callback recorded by ShadowAMTRoot. Much of the work is posted to the
 * main thread, so the tests run GameHost.idle or runUntil before asserting. Counting recorded
 * calls after an idle is how a test proves that a callback did not happen.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.mivadex.host.GameHost;
import com.mivadex.host.ShadowAMTRoot;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** The engine's services through AMTRoot's statics, with the game running. */
public class EngineServicesTest extends GameTest
{
    @Test
    public void textFieldReportsTheEnteredTextAndForcedRemovalReportsNothing()
    {
        // The field is created with callback id 5, which comes back as onTextEntered's second
        // argument. The field appears on a later main-thread pass, so the test waits for
        // msCurrentTextField before using it.
        AMTRoot.createTextField(10, 20, 200, 40, "", 20, 16, "hello", 0xFFFFFFFF, 5, 0, false, true, false, false);
        runUntil(() -> MyTextField.msCurrentTextField != null);
        MyTextField field = MyTextField.msCurrentTextField;
        assertTrue(field.getParent() != null);
        field.setText("player one");
        // Pressing Done is what submits the text, and afterwards the field must be detached from
        // its parent.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);

        ShadowAMTRoot.Call entered = await("onTextEntered");
        assertEquals("player one", entered.arg(0));
        assertEquals(5L, entered.arg(1));
        assertEquals(true, entered.arg(2));
        assertNull(field.getParent());

        // A second field with id 6 is removed by force. The count check after idling proves this
        // removal sends no onTextEntered, leaving only the one from Done above.
        AMTRoot.createTextField(10, 20, 200, 40, "", 20, 4, "", 0xFFFFFFFF, 6, 0, false, true, false, false);
        runUntil(() -> MyTextField.msCurrentTextField != null);
        assertTrue(AMTRoot.removeTextFieldForced());
        runUntil(() -> MyTextField.msCurrentTextField == null);
        GameHost.idle();
        assertEquals(1, ShadowAMTRoot.calls("onTextEntered").size());
    }

    @Test
    public void eMailAndUriFieldsGetATextKeyboard()
    {
        // Each pair is the engine's keyboard kind and the input-type variation it must map to:
        // kind 2 gives the e-mail variation and kind 4 the URI variation, both in the text class.
        int[][] kinds = {{2, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS}, {4, InputType.TYPE_TEXT_VARIATION_URI}};
        for (int[] kind : kinds)
        {
            AMTRoot.createTextField(10, 20, 200, 40, "", 20, 16, "", 0xFFFFFFFF, 5, kind[0], false, true, false, false);
            runUntil(() -> MyTextField.msCurrentTextField != null);
            int type = MyTextField.msCurrentTextField.getInputType();
            assertEquals(InputType.TYPE_CLASS_TEXT, type & InputType.TYPE_MASK_CLASS);
            assertEquals(kind[1], type & InputType.TYPE_MASK_VARIATION);
            // Removing the field and waiting until msCurrentTextField is cleared keeps the next
            // iteration from reading the previous field.
            AMTRoot.removeTextFieldForced();
            runUntil(() -> MyTextField.msCurrentTextField == null);
        }
    }

    @Test
    public void messageBoxReportsItsCloseOnlyWithACallback()
    {
        // Callback id 9 comes back as onMessageBoxClosed's argument once the positive button is
        // clicked.
        AMTRoot.showMessageBox("Title", "Message", 9);
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(9L, await("onMessageBoxClosed").arg(0));

        // With callback id 0 the close must not reach the engine. The wait is for a dialog other
        // than the first, because the first stays the latest dialog until the new one is shown.
        AMTRoot.showMessageBox("Title", "No callback", 0);
        runUntil(() -> ShadowDialog.getLatestDialog() != dialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameHost.idle();
        assertEquals(1, ShadowAMTRoot.calls("onMessageBoxClosed").size());
    }

    @Test
    public void waitDialogAndBackgroundModeFollowTheEngine()
    {
        // The wait dialog is shown and hidden through posted work, so each step idles before
        // checking the same dialog instance.
        AMTRoot.setWaitDialogVisible(true);
        GameHost.idle();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        AMTRoot.setWaitDialogVisible(false);
        GameHost.idle();
        assertFalse(wait.isShowing());

        // Turning background mode off keeps the screen on, and turning it on lets the screen
        // sleep, as read from the main view's keep-screen-on flag.
        AMTRoot.deviceBGModeEnable(false);
        GameHost.idle();
        assertTrue(mainView().getKeepScreenOn());
        AMTRoot.deviceBGModeEnable(true);
        GameHost.idle();
        assertFalse(mainView().getKeepScreenOn());
    }

    @Test
    public void loadingThreadGetsASharedContext()
    {
        // Creating and then releasing the loading context must both report success, in that order.
        assertTrue(AMTRoot.createContextForLoading());
        assertTrue(AMTRoot.releaseContextForLoading());
    }

    @Test
    public void urlAndEmailOpenOtherApps()
    {
        // The URL is opened with a VIEW intent that carries it unchanged as its data.
        AMTRoot.openURL("https://example.com/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());

        // The e-mail goes out through a chooser, so the real e-mail intent is unwrapped from the
        // chooser's EXTRA_INTENT before its recipient and subject are checked.
        assertTrue(AMTRoot.sendEmail("support@example.com", "Subject", "Text"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Subject", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void netTypeFollowsTheActiveNetwork()
    {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetType returns an int, so each case compares a NetworkType ordinal. Wi-Fi gives
        // ntWiFi, a mobile DUN link gives nt3G, Bluetooth gives ntUnknown, and no active network
        // gives ntNoNet.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(AMTRoot.NetworkType.ntWiFi.ordinal(), AMTRoot.getNetType());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE_DUN, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(AMTRoot.NetworkType.nt3G.ordinal(), AMTRoot.getNetType());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_BLUETOOTH, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(AMTRoot.NetworkType.ntUnknown.ordinal(), AMTRoot.getNetType());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(AMTRoot.NetworkType.ntNoNet.ordinal(), AMTRoot.getNetType());
    }

    @Test
    public void platformParamsFollowTheirCodes()
    {
        // The default time zone and locale are process-wide, so they are saved here and restored
        // in finally for later tests.
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        try
        {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            Locale.setDefault(new Locale("de", "AT"));
            // Each code selects one value: 1 the platform name, 3 the zone ID, 4 the hour offset,
            // 5 the locale, 6 the package name, 8 the country and 9 an empty string.
            assertEquals("androidOS", AMTRoot.getPlatformParam(1));
            assertEquals("Asia/Kolkata", AMTRoot.getPlatformParam(3));
            // Asia/Kolkata is five and a half hours ahead of UTC, and the parameter keeps only the
            // signed whole hours, giving "+5".
            assertEquals("+5", AMTRoot.getPlatformParam(4));
            assertEquals("de_AT", AMTRoot.getPlatformParam(5));
            assertEquals("com.mivadex.TrenchAssault", AMTRoot.getPlatformParam(6));
            assertEquals("AT", AMTRoot.getPlatformParam(8));
            assertEquals("", AMTRoot.getPlatformParam(9));
            assertEquals("de", AMTRoot.getLanguage());
            TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
            // A zone behind UTC gets a minus sign in front of its hours.
            assertEquals("-3", AMTRoot.getPlatformParam(4));
            org.robolectric.shadows.ShadowBuild.setModel("Phone (2)");
            // Round brackets in the device model come back as square brackets.
            assertEquals("Phone [2]", AMTRoot.getPlatformParam(0));
        }
        finally
        {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }

    @Test
    public void deviceFactsAreRead()
    {
        assertTrue(AMTRoot.getTotalRAMkB() > 0);
        String path = activity.getFilesDir().getAbsolutePath();
        // registerStats takes total, free and available block counts, here 100, 20 and 10. The
        // expected size uses the 10 available blocks, not the 20 free ones.
        ShadowStatFs.registerStats(path, 100, 20, 10);
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, AMTRoot.getAvailableStorageSpace(path));
        String uuid = AMTRoot.getUUID();
        // A UUID in standard text form has 36 characters, and two calls must give different
        // values, so a new one is made on each call.
        assertEquals(36, uuid.length());
        assertFalse(uuid.equals(AMTRoot.getUUID()));
    }

    @Test
    public void gsRequestsGoToTheEngineAndItsResponseIsParsedForTheListener()
    {
        final Map<String, String> received = new HashMap<String, String>();
        final boolean[] success = {false};
        // make returns true once the request is handed on, and the engine then sees it as
        // makeGSRequest with the name and the parameter string.
        assertTrue(GSProtocolRequest.make("login", "user=1", (ok, params) -> {
            success[0] = ok;
            received.putAll(params);
        }));
        ShadowAMTRoot.Call request = await("makeGSRequest");
        assertEquals("login", request.arg(0));
        assertEquals("user=1", request.arg(1));

        // Pairs are key|value; an odd trailing item is dropped and a repeated key keeps the last.
        AMTRoot.onGSRequestFinished(1, true, "a|1|b|2|a|3|c");
        // The reply reaches the listener through posted work, so the test polls until the map is
        // filled.
        runUntil(() -> !received.isEmpty());
        assertTrue(success[0]);
        assertEquals("3", received.get("a"));
        assertEquals("2", received.get("b"));
        assertFalse(received.containsKey("c"));
    }

    @Test
    public void trackingAttributionReachesTheEngineOnceBothSidesAreThere()
    {
        // Asking with id 12 before any data exists makes no call. Setting the data afterwards
        // delivers it together with the stored id 12.
        AdCenter.getTrackingAttributionData(12);
        GameHost.idle();
        assertNull(ShadowAMTRoot.last("onTrackingAttributionDataReceived"));
        AdCenter.setTrackingAttributionData("campaign=7");
        ShadowAMTRoot.Call data = await("onTrackingAttributionDataReceived");
        assertEquals("campaign=7", data.arg(0));
        assertEquals(12L, data.arg(1));
        // No tracking UID is set in this test, so it reads as empty.
        assertEquals("", AMTRoot.getTrackingUID());
    }
}
