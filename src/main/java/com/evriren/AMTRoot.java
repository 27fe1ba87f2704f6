/*
 * Bridges a native game engine to Android: native code calls the static methods here, and results
 * go back through the `native` callbacks declared below. The current activity lives in a static
 * field that the constructor sets and `onDestroy` clears. Almost every entry point does nothing,
 * or returns false or "", when no activity is set. Most UI, ad, social and purchase requests are
 * posted to the UI thread with `runOnUiThread` and re-check the activity when they run. Each
 * `long` callback address is handed back unchanged to the matching native callback. `renderText`
 * word-wraps a string into a shared line buffer, draws it into a shared bitmap and passes that
 * bitmap to `onRenderTextComplete`; it and the text-field code need `initFonts` to have run first.
 */
package com.evriren;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * All state is static, so one font table, one line buffer, one paint and one text bitmap serve
 * every caller in the process.
 */
public class AMTRoot
{
	public static void nativeCrashed(){ }

	/**
	 * The activity used by every helper; null means no activity is attached, and each entry point
	 * checks for that before touching it.
	 */
	private static AMTActivity msActivity = null;
	/**
	 * Three ints per laid-out line: start index, exclusive end index, and width in pixels rounded
	 * up; a negative width marks a line drawn with an ellipsis appended. MaxTextLinesCount is a
	 * compile-time constant, so using it here before its declaration is fine, giving 384 ints.
	 */
	private static int[] msLineInfos = new int[AMTRoot.MaxTextLinesCount * 3];
	/**
	 * Reused across calls, so settings persist: if a requested font is missing, the typeface from
	 * the previous call stays in effect.
	 */
	private static TextPaint msTextPaint = new TextPaint();
	/**
	 * Maps a font file name without its extension to its Typeface; null until initFonts has run.
	 */
	private static Hashtable<String, Typeface> msFonts = null;
	private static Charset msUTF8Charset = Charset.forName("UTF-8");
	/**
	 * Native code may pass UTF-32 little-endian bytes instead of UTF-8; renderText picks the
	 * decoder by its flag.
	 */
	private static Charset msUTF32Charset = Charset.forName("UTF-32LE");
	/**
	 * Reused between renderText calls and reallocated only when the needed size changes; the same
	 * object is handed to native code each time.
	 */
	private static Bitmap msTextBitmap = null;
	private static final int MaxTextLinesCount = 128;
	private static final String EllipsisText = "...";

	/**
	 * Each new instance replaces the static activity, so the most recently constructed activity is
	 * the one every helper uses.
	 */
	public AMTRoot(AMTActivity activity)
	{
		msActivity = activity;
	}

	/**
	 * Clears shared state only if the destroyed activity is the current one. An older activity
	 * destroyed after a newer one was created therefore leaves the newer reference intact.
	 */
	public void onDestroy(AMTActivity activity)
	{
		if (msActivity == activity)
		{
			msActivity = null;
			msFonts = null;

			if (msTextBitmap != null)
				msTextBitmap.recycle();
			msTextBitmap = null;
		}
	}

	/**
	 * Turns every file under assets/fonts into a Typeface keyed by the name before its last dot,
	 * e.g. "Title.ttf" becomes "Title". A name with no dot makes substring(0, -1) throw. The catch
	 * then stops the loop, and fonts already added stay in the map.
	 */
	public static void initFonts(AssetManager assets)
	{
		try
		{
			String[] fileNames = assets.list("fonts");
			msFonts = new Hashtable<String, Typeface>(fileNames.length);
			for (int i = 0; i < fileNames.length; ++i)
			{
				final String fileName = fileNames[i];
				Typeface typeface = Typeface.createFromAsset(assets, "fonts/" + fileName);
				int lastDotIndex = fileName.lastIndexOf('.');
				String typefaceName = fileName.substring(0, lastDotIndex);
				msFonts.put(typefaceName, typeface);
			}
		}
		catch (Exception e)
		{
			AMTActivity.log("AMTRoot", "initFonts failed: " + e.getMessage());
		}
	}

	/**
	 * Decodes the bytes and wraps them into lines no wider than maxWidth. It shrinks the font one
	 * size per pass until the text height fits maxHeight, or ellipsizes the last visible line if
	 * allowed. It then draws the lines into msTextBitmap and hands it, with the real text size, to
	 * onRenderTextComplete. Returns true only when something was drawn; empty text, no fonts, no
	 * activity or a failed layout return false.
	 */
	public static boolean renderText(byte[] textBytes, boolean textIsUTF32, int maxWidth, String font, int fontSize,
									 int color, int underline, int maxHeight, boolean center, boolean use4444, boolean ellipsize, boolean powerOf2)
	{
		if (msActivity == null)
		{
			return false;
		}
		if (msFonts != null && msTextPaint != null)
		{
			Typeface fontface = msFonts.get(font);
			if (fontface != null)
			{
				msTextPaint.setTypeface(fontface);
			}
			msTextPaint.setAntiAlias(true);
			msTextPaint.setSubpixelText(true);
			// Only the low 24 bits are used and alpha is forced to 255, so 0x80FF0000 draws opaque
			// red.
			msTextPaint.setARGB( 255, (color >> 16) & 0xFF, (color >> 8) & 0xFF, (color) & 0xFF );

			msTextPaint.setUnderlineText(underline > 0);

			Charset textCharset = textIsUTF32 ? msUTF32Charset : msUTF8Charset; 
			String text = new String(textBytes, textCharset);
			
			int iw = 0; // real text width
			int ih = 0; // real text height
			int linesCount = 0; // number of lines to draw
			float lineHeight = 0.0f;
	
			// With no height limit, 1024 pixels acts as the cap that triggers shrinking or
			// ellipsizing.
			float maxTextHeight = (maxHeight > 0) ? maxHeight : 1024;
	
			int charactersCount = text.length();
			float[] charactersWidth = new float[charactersCount];

			int iy = 0;
			
			if (charactersCount > 0)
			{
				// Each pass lays out at the current size and then decrements it, so after a pass
				// fontSize is one less than the size used. Starting at 1, the pass runs at size 1
				// and leaves 0, which stops further shrinking. Starting at 0 leaves -1, which the
				// check after the loop treats as failure.
				do
				{
					msTextPaint.setTextSize(fontSize);
					--fontSize;
					
					lineHeight = msTextPaint.getFontSpacing();

					// Glyph widths depend on the size just set, so they are measured again on
					// every pass.
					msTextPaint.getTextWidths(text, charactersWidth);
	
					iw = 0;
					
					// parse and divide on lines
					iy = 0; // index of current char
	
					int iClosedLines = 0;
	
					boolean abort = false;
					// Each iteration of this loop produces one line, starting at iy.
					while (iy < charactersCount)
					{
						int segmentStart = iy;
						float segmentWidth = 0.f;
						float segmentWidthForLastSpace = 0.f;
	
						int segmentEndForLastSpace = -1;
						
						// Advances over glyphs while they fit, remembering the last space seen and
						// the width of the line before it so the line can be cut back to a word
						// boundary.
						while (iy < charactersCount)
						{
							char currentCharacter = text.charAt(iy);
							// A newline ends the line and is consumed; its width is never added to
							// the line.
							if (currentCharacter == '\n')
							{
								++iy;
								break;
							}
							else if (currentCharacter == ' ')
							{
								segmentEndForLastSpace = iy;
								segmentWidthForLastSpace = segmentWidth;
							}
							
							float finalSegmentWidth = segmentWidth + charactersWidth[iy];
							// A maxWidth of zero or less turns wrapping off. The width is
							// truncated before comparing, so with maxWidth 100 a 100.7-pixel line
							// still fits.
							if ((int) finalSegmentWidth <= maxWidth || maxWidth <= 0)
							{
								// it's ok, glyph fits
								++iy;
								segmentWidth = finalSegmentWidth;
							}
							else
							{
								// current segment width is too long, need new line
								if (segmentEndForLastSpace >= 0)
								{
									segmentWidth = segmentWidthForLastSpace;

									// we already found a space on the current string so we'll crop text till that space
									iy = segmentEndForLastSpace;
	
									// we have a space separated text, let's crop spaces which have
									// stayed at the end
									while (iy < charactersCount)
									{
										currentCharacter = text.charAt(iy);
										if (currentCharacter == '\n')
										{
											++iy;
											break;
										}
										
										if (currentCharacter != ' ')
											break;
										
										segmentWidth += charactersWidth[iy];
										++iy;
									}
								}
								else if (segmentWidth == 0.f)
								{
									// ok, so it's a super long word
									// we'll have just left it be :(
									++iy;
									segmentWidth = maxWidth;
								}
								break;
							}
						}
	
						// don't render empty strings
						if (iy == segmentStart)
						{
							abort = true;
							break;
						}
	
						// this is a valid segment we can render
	
						if (iClosedLines < MaxTextLinesCount)
						{
							int lineNewStart = segmentStart;
							int lineNewEnd = iy;
							
							// Centered lines drop leading spaces and their widths, so indentation
							// does not shift the centering.
							if (center)
							{
								// remove leading spaces
								while (lineNewStart < lineNewEnd)
								{
									if (text.charAt(lineNewStart) != ' ')
										break;
									
									segmentWidth -= charactersWidth[lineNewStart];
									++lineNewStart;
								}
							}
	
							// remove trailing spaces and line breaks
							while (lineNewStart < lineNewEnd)
							{
								char currentCharacter = text.charAt(lineNewEnd - 1);
								if (currentCharacter == ' ')
								{
									--lineNewEnd;
									segmentWidth -= charactersWidth[lineNewEnd];
								} 
								else if (currentCharacter == '\n')
								{
									--lineNewEnd;
								}
								else
								{
									break;
								}
							}							
							
							msLineInfos[iClosedLines * 3 + 0] = lineNewStart;
							msLineInfos[iClosedLines * 3 + 1] = lineNewEnd;
							msLineInfos[iClosedLines * 3 + 2] = (int) Math.ceil(segmentWidth);

							iClosedLines++;
							// iClosedLines was already incremented, so index iClosedLines * 3 - 1
							// is the width slot of the line just stored.
							iw = Math.max(iw, msLineInfos[iClosedLines * 3 - 1]);
						}
						else
						{
							Log.e("text", "Too many lines in text");
							abort = true;
							break;
						}
					}
	
					if (abort)
					{
						// Setting fontSize to -1 marks failure for the check after the loop.
						fontSize = -1;
						break;
					}
	
					// Calculate size of the label
					ih = (int) Math.ceil(iClosedLines * lineHeight);
					// Keeps only the lines that fit, e.g. maxTextHeight 100 and lineHeight 30 keep
					// 3 lines, and the clamp applies to line index 2.
					if (ellipsize && ih > maxTextHeight)
					{
						int numberOfLinesToFit = (int) (maxTextHeight / lineHeight);
						if (numberOfLinesToFit > 0)
						{
							// Ok, text should be clamped, let find where we need the clamping
							// on the last line

							// Calculating ellipsis text width
							float ellipsisWidth = msTextPaint.measureText(EllipsisText);

							int line = (numberOfLinesToFit - 1) * 3;
							int i = msLineInfos[line + 0];
							int iMax = msLineInfos[line + 1];
							// Adds glyph widths of the last kept line onto the ellipsis width
							// until the next glyph would exceed maxWidth; i ends at the first
							// glyph that does not fit.
							for (; i < iMax; ++i)
							{
								float newLineWidth = ellipsisWidth + charactersWidth[i];
								if (maxWidth < newLineWidth)
									break;
								ellipsisWidth = newLineWidth;
							}

							// If even "..." alone is wider than maxWidth, no ellipsis is applied
							// and the loop falls through to shrinking the font.
							if (ellipsisWidth <= maxWidth)
							{
								// Clamp the last line and correct the text height
								msLineInfos[line + 1] = i;
								msLineInfos[line + 2] = (int) Math.ceil(ellipsisWidth);

								// Correcting text height
								ih = (int) Math.ceil(numberOfLinesToFit * lineHeight);

								// Find max line length
								iw = 0;
								// The widest line is recomputed over the kept lines only, before
								// the width is negated below, so the maximum sees the positive
								// value.
								for (int j = 0; j < numberOfLinesToFit; ++j)
								{
									iw = Math.max(iw, msLineInfos[j * 3 + 2]);
								}

								// We will mark the clamped lines as a negative ones
								msLineInfos[line + 2] = -msLineInfos[line + 2];

								linesCount = numberOfLinesToFit;
								break; // Success, we reduced lines size
							}
						}
					}

					// Still too tall: retry, and fontSize already holds the next smaller size.
					if (ih > maxTextHeight && fontSize > 0)
						continue;
	
					linesCount = iClosedLines;
					break;
				}
				while (true);
			}
	
			// Covers both an aborted layout and a start size of zero or less.
			if (fontSize < 0)
			{
				// we failed to render this string
				Log.e("text", "Couldn't render text");
				iw = 0;
				ih = 0;
			}
				
	
			if (iw > 0 && ih > 0)
			{
				// Rounds each side up to a power of two when asked: a width of 300 gives log2 of
				// about 8.23, ceiling 9, so 512. Otherwise the exact size is used.
				int w = (int) (powerOf2 ? 
					Math.pow(2.0, Math.ceil(Math.log(iw) / Math.log(2))) : Math.ceil(iw) );
				int h = (int) (powerOf2 ? 
					Math.pow(2.0, Math.ceil(Math.log(ih) / Math.log(2))) : Math.ceil(ih) );

				// Only the dimensions are compared, so a bitmap of the same size is reused
				// whatever pixel format it was created with.
				if (msTextBitmap == null || msTextBitmap.getWidth() != w || msTextBitmap.getHeight() != h)
				{
					if (msTextBitmap != null)
					{
						msTextBitmap.recycle();
					}

					msTextBitmap = Bitmap.createBitmap(w, h, use4444 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
				}

				Canvas canvas = new Canvas(msTextBitmap);
				
				// The bitmap may hold the previous text, so it is cleared to transparent before
				// drawing.
				msTextBitmap.eraseColor(0);

				// Baselines start one ascent below the top edge, so the first line's tallest
				// glyphs touch row zero.
				float yOffset = -msTextPaint.ascent();
				for (iy = 0; iy < linesCount; ++iy)
				{
					int segIndex = iy * 3;
					int iStart = msLineInfos[segIndex + 0];
					int iEnd = msLineInfos[segIndex + 1];
					float lineWidth = msLineInfos[segIndex + 2];
					boolean needEllipsis = lineWidth < 0;

					// Empty lines are not drawn, but they still take vertical space because y is
					// derived from the line index.
					if (iEnd > iStart || needEllipsis)
					{
						if (needEllipsis)
						{
							lineWidth = -lineWidth;
						}

						float xOffset = 0;
						if (center)
						{
							// Centering is relative to the widest line, not the bitmap width; with
							// power-of-two sizing the text sits in the left iw pixels.
							xOffset = 0.5f * (iw - lineWidth);
						}

						float y = yOffset + iy * lineHeight;
						if (needEllipsis)
						{
							String ellipsizedText = text.substring(iStart, iEnd) + EllipsisText;
							canvas.drawText(ellipsizedText, 0, ellipsizedText.length(), xOffset, y, msTextPaint);							
						}
						else
						{
							canvas.drawText(text, iStart, iEnd, xOffset, y, msTextPaint);
						}

					}
				}
				
				// The same bitmap is erased and redrawn on the next call, and realWidth and
				// realHeight give the used area inside it.
				AMTRoot.onRenderTextComplete(msTextBitmap, iw, ih);

				return true;
			}
		}
		return false;
	}


	// ------------------------------------------------------------------
	// net helpers
	// ------------------------------------------------------------------
	public static void showMessageBox(final String title, final String message, final long closeCallback)
	{
		// Shows a non-cancelable dialog on the UI thread. A nonzero closeCallback is reported to
		// native code on the game thread when OK is pressed; with 0, OK just closes the dialog.
		if (msActivity == null)
			return;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The activity may have been detached or started destroying between posting and
				// running.
				if (msActivity == null || msActivity.isDestroying())
					return;

				final AlertDialog.Builder alert = new AlertDialog.Builder(msActivity);
				alert.setTitle(title);
				alert.setMessage(message);
				alert.setCancelable(false);
				if (closeCallback == 0)
				{
					alert.setPositiveButton("OK", null);
				}
				else
				{
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (msActivity == null)
								return;
							msActivity.runInGameThread(new Runnable()
							{
								@Override
								public void run()
								{
									AMTRoot.onMessageBoxClosed(closeCallback);
								}
							});
						}
					});
				}

				// While the game center UI is visible and a callback is given, no dialog is shown
				// and the callback fires at once; with no callback the dialog is still shown.
				if (msActivity.getGameCenter() != null && msActivity.getGameCenter().isUIVisible()
						&& closeCallback != 0)
				{
					// While GameCenter UI is visible, call the close callback immediately instead of showing the dialog
					msActivity.runInGameThread(new Runnable()
					{
						@Override
						public void run()
						{
							AMTRoot.onMessageBoxClosed(closeCallback);
						}
					});
				}
				else
					alert.show();
			}
		});
	}

	/**
	 * The download task is built and started on the UI thread. Its completion, progress and
	 * streaming results go to native code through the given addresses.
	 */
	public static void loadDataFromURLAsync(final String url, final long completeCallbackAddress, final long progressCallbackAddress,
											final long streamCallbackAddress, final String customUserAgent)
	{
		if (msActivity == null)
			return;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new DownloadTask(url, completeCallbackAddress, progressCallbackAddress, streamCallbackAddress,
								 customUserAgent).execute();
			}
		});
	}

	/**
	 * Same pattern as the download: the size request task is started on the UI thread and reports
	 * through completeCallbackAddress.
	 */
	public static void requestDataSizeFromURLAsync(final String url, final long completeCallbackAddress)
	{
		if (msActivity == null)
			return;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new RequestDataSizeTask(url, completeCallbackAddress).execute();
			}
		});
	}

	/**
	 * Starts the upload task on the UI thread; completion comes back through
	 * completeCallbackAddress.
	 */
	public static void sendDataAsync(final String url, final byte[] data, final long completeCallbackAddress)
	{
		if (msActivity == null)
			return;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new SendTask(url, data, completeCallbackAddress).execute();
			}
		});
	}

	/**
	 * Opens the URL with whichever app handles ACTION_VIEW. Failures such as no matching app are
	 * logged and swallowed.
	 */
	public static void openURL(String url)
	{
		if (msActivity == null)
			return;
				
		try
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
		    i.setData(Uri.parse(url));
		    msActivity.startActivity(i);
		}
		catch (Exception e)
		{
			AMTActivity.log("AMTRoot", "Fail to open URL: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Returns true as soon as the app chooser is started, not when any mail is sent.
	 */
	public static boolean sendEmail(String recipient, String subject, String text)
	{
		if (msActivity == null)
			return false;
		
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        msActivity.startActivity(Intent.createChooser(emailIntent, "Select email application."));
        return true;
	}

	// Native

	public static native int makeGSRequest(String type, String request);

	public static native void cancelGSRequest(int handle);

	/**
	 * Called from native code and forwarded by handle to the matching request object.
	 */
	public static void onGSRequestFinished(final int handle, boolean finished, String response)
	{
		GSProtocolRequest.onFinished(handle, finished, response);
	}

	// ------------------------------------------------------------------

	public enum NetworkType
	{
		/**
		 * getNetType returns these ordinals, so the order fixes the integers native code receives:
		 * ntNoNet 0, ntWiFi 1, nt3G 2, ntUnknown 3.
		 */
		ntNoNet,
		ntWiFi,
		nt3G,
		ntUnknown,
		ntLAN,
		numNetTypes
	}

	public static native int multiplayerNeedRunInBg();

	// Game callbacks
	public static native boolean init(String resPath, String resPatchPath, String docsDir, String publicDocsDir,
										String cacheDir, String persistentStorageDir, String deviceId, String advertisingId, String androidDeviceId,
										String appID, float scaleFactor);
										
	/**
	 * Native entry points and callbacks follow. Each callbackAddress argument is the value native
	 * code passed in with the original request.
	 */
	public static native void onSurfaceChanged(int width, int height);
	public static native void process();
	public static native void shutdown();
	public static native void onEnterBackground();
	public static native void onResumeForeground();
	public static native void onActivate();
	public static native void onDeactivate();
	public static native void onBackBtnPressed();
	public static native void onInputEvent(float[] eventPoints, int eventPointsCount, float[] allPoints, int allPointsCount, int eventType);
	public static native void onMessageBoxClosed(long callbackAddress);
	public static native void onDownloadComplete(String url, long callbackAddress, byte[] data, int dataSize);
	public static native void onSendComplete(byte[] data, int dataSize, long callbackAddress);
	public static native void onRequestDataSizeComplete(String url, long callbackAddress, int result);
	public static native boolean onDownloadProgress(String url, long callbackAddress, int progressPercent, int downloadedSize);
	public static native boolean onDownloadStreaming(String url, long callbackAddress, byte[] data, int dataSize);
	public static native void onReceivePushNotification(String val);
	public static native void onReceiveLocalNotification(int id);
	public static native void onTextEntered(String text, long callback, boolean searchPressed);
	public static native void onPurchaseFinish(String[] productIdentifiers, int[] states,
												String[] necroIds, byte[][] receipts, long callbackAddress);
	public static native void onPurchaseConsumed(String productId, boolean success,
										 			String errorMsg, long callbackAddress);
	public static native void onPurchaseRequestProductInfoFinish(String[] productIds, String[] names,
																    String[] prices, boolean[] purchased,
																    long callbackAddress);
	public static native void onRegisterPushNotification(boolean success, String deviceId, long callbackAddress);
	public static native void onRenderTextComplete(Bitmap textImage, int realWidth, int realHeight);
	public static native String getAdServiceParams(int service);
	public static native void onAdPrepared(boolean preparedOk, long callbackAddress);
	public static native void onAdReward(int virtualAmount, long callbackAddress);
	public static native void onFacebookResult(boolean success, long callbackAddress, byte[] errorMsgBytes, int errorMsgSize);
	public static native void onTrackingAttributionDataReceived(String unid, long callbackAddress);
	public static native void onGameCenterLoggedInStatusChanged(boolean success, boolean isLoggedIn, long callbackAddress);
	public static native void onGameCenterGetFriendsComplete(String friendsList, long callbackAddress);
	public static native void onGameCenterLoadAchievementsComplete(boolean success, String[] identifiers, String[] titles, String[] descriptions, double[] percentsCompleted, boolean[] isHiddens, boolean[] isCompleteds, long callbackAddress);
	public static native void onGameCenterAchievementUpdated(boolean success, String identifier, long callbackAddress);
	public static native void onGameCenterSaveGameFinished(boolean success, String name, long callbackAddress);
	public static native void onGameCenterLoadGameFinished(byte[] data, String name, long callbackAddress);

	/**
	 * Ad preparation runs on the UI thread; the result reaches native code through
	 * callbackAddress.
	 */
	public static void prepareAd(final int serviceType, final String unitId, final long callbackAddress)
	{
		if (msActivity == null)
			return;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (msActivity != null)
					msActivity.getAdCenter().prepareAd(serviceType, unitId, callbackAddress);
			}
		});
	}

	/**
	 * Unlike preparing and showing, this query runs synchronously on the caller's thread.
	 */
	public static boolean hasAd(int serviceType, String unitId)
	{
		if (msActivity == null)
			return false;

		return msActivity.getAdCenter().hasAd(serviceType, unitId);
	}

	public static void showAd(final int serviceType, final String unitId, final long callbackAddress)
	{
		if (msActivity == null)
			return;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (msActivity != null)
					msActivity.getAdCenter().showAd(serviceType, unitId, callbackAddress);
			}
		});
	}

	public static void facebookLogin(final long callbackAddress)
	{
		if (msActivity == null)
			return;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (msActivity != null)
					msActivity.getFacebookManager().doLogin(callbackAddress);
			}
		});
	}

	public static void facebookLogout(final long callbackAddress)
	{
		if (msActivity == null)
			return;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (msActivity != null)
					msActivity.getFacebookManager().doLogout(callbackAddress);
			}
		});
	}

	public static void facebookShare(final String imageUrl, final String title, final long callbackAddress)
	{
		if (msActivity == null)
			return;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (msActivity != null)
					msActivity.getFacebookManager().doShare(imageUrl, title, callbackAddress);
			}
		});
	}

	public static void facebookLogPurchase(final double nUSDAmount, final String tag)
	{
		if (msActivity == null)
			return;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (msActivity != null)
					msActivity.getFacebookManager().logPurchase(nUSDAmount, tag);
			}
		});
	}

	/**
	 * Neither tracking helper checks for an attached activity.
	 */
	public static String getTrackingUID()
	{
		return AdCenter.getTrackingUID();
	}

	public static void getTrackingAttribution(long callbackAddress)
	{
		AdCenter.getTrackingAttributionData(callbackAddress);
	}

	public static void setWaitDialogVisible(final boolean visible)
	{
		if (msActivity == null)
			return;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (msActivity != null)
					msActivity.setWaitDialogVisible(visible);
			}
		});
	}

	public static String getLanguage()
	{
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * Runs synchronously on the caller's thread and returns the activity's result, or false when
	 * no activity is attached.
	 */
	public static boolean createContextForLoading()
	{
		if (msActivity == null)
			return false;
		
		return msActivity.createSharedGLContext();
	}

	public static boolean releaseContextForLoading()
	{
		if (msActivity == null)
			return false;
		
		return msActivity.releaseSharedGLContext();
	}
	
	/**
	 * Registration is started on the UI thread with the application context; the outcome is
	 * reported through callbackAddress.
	 */
	public static void registerForPushNotification(final long callbackAddress)
	{
		if (msActivity == null)
			return;
		
		msActivity.runOnUiThread(new Runnable() 
		{
			@Override
           	public void run() 
			{
				C2DMReceiver.register(msActivity.getApplicationContext(), callbackAddress);
			}
		});
	}
	
	/**
	 * Returns false without an activity, otherwise whatever LocalNotification.schedule reports.
	 */
	public static boolean scheduleLocalNotification(
		final String text, final String title, int secondsFromNow, 
		int secondsBetweenRepeats, boolean repeatYearly, boolean showOnceInForeground,
		final String data)
	{
		if (msActivity == null)
			return false;
		
		return LocalNotification.schedule(
			text, secondsFromNow, secondsBetweenRepeats, repeatYearly, 
			showOnceInForeground, data
		);
	}
	
	public static void cancelLocalNotification(int notificationId)
	{
		LocalNotification.cancel(notificationId);
	}
	
	public static void cancelAllLocalNotifications()
	{
		LocalNotification.cancelAll();
	}
	
	/**
	 * Game center commands are posted to the UI thread and skipped if the game center object is
	 * absent when they run.
	 */
	public static void gameCenterSetStatusChecker(final long callbackAddress)
	{
		if (msActivity == null)
			return;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (msActivity != null && msActivity.getGameCenter() != null)
					msActivity.getGameCenter().
						setLoggedInStatusCallbackAddress(callbackAddress);
			}
		});
	}

	public static void gameCenterLogin()
	{
		if (msActivity == null)
			return;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (msActivity != null && msActivity.getGameCenter() != null)
					msActivity.getGameCenter().login();
			}
		});
	}

	public static void gameCenterLogout()
	{
		if (msActivity == null)
			return;

		msActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (msActivity != null && msActivity.getGameCenter() != null)
					msActivity.getGameCenter().logout();
			}
		});
	}

	/**
	 * Game center queries run synchronously and fall back to false or "" when there is no activity
	 * or game center.
	 */
	public static boolean gameCenterIsLoggedIn()
	{
		if (msActivity != null && msActivity.getGameCenter() != null)
			return msActivity.getGameCenter().isLoggedIn();
		return false;
	}

	public static boolean gameCenterIsSupported()
	{
		if (msActivity != null && msActivity.getGameCenter() != null)
			return msActivity.getGameCenter().isSupported();
		return false;
	}

	public static String gameCenterGetPlayerName()
	{
		if (msActivity != null && msActivity.getGameCenter() != null)
			return msActivity.getGameCenter().getPlayerName();
		return "";
	}

	public static String gameCenterGetPlayerId()
	{
		if (msActivity != null && msActivity.getGameCenter() != null)
			return msActivity.getGameCenter().getPlayerId();
		return "";
	}

	public static String gameCenterGetPlayerEmail()
	{
		if (msActivity != null && msActivity.getGameCenter() != null)
			return msActivity.getGameCenter().getPlayerEmail();
		return "";
	}

	public static boolean gameCenterGetFriends(long callbackAddress)
	{
		if (msActivity != null && msActivity.getGameCenter() != null)
			return msActivity.getGameCenter().requestFriends(callbackAddress);
		return false;
	}

	public static boolean gameCenterLoadAchievements(long callbackAddress)
	{
		if (msActivity != null && msActivity.getGameCenter() != null)
			return msActivity.getGameCenter().loadAchievements(callbackAddress);
		return false;
	}

	public static boolean gameCenterUpdateAchievementProgress(final String achievementId, final double percent, long callbackAddress)
	{
		if (msActivity != null && msActivity.getGameCenter() != null)
			return msActivity.getGameCenter().updateAchievementProgress(achievementId, percent, callbackAddress);
		return false;
	}
	
	public static boolean gameCenterShowAchievementsUI()
	{
		if (msActivity != null && msActivity.getGameCenter() != null)
			return msActivity.getGameCenter().showAchievementsUI();
		return false;
	}	
	
	public static boolean gameCenterSubmitScoreToLeaderboard(final long score, final String leaderboardIdentifier)
	{
		if (msActivity != null && msActivity.getGameCenter() != null)
			return msActivity.getGameCenter().submitScoreToLeaderboard(score, leaderboardIdentifier);
		
		return false;
	}
	
	public static boolean gameCenterShowLeaderboardsUI(final String leaderboardIdentifier)
	{
		if (msActivity != null && msActivity.getGameCenter() != null)
			return msActivity.getGameCenter().showLeaderboardsUI(leaderboardIdentifier);
		
		return false;
	}
	
	public static boolean gameCenterSaveGame(final byte[] data, final String name, long callbackAddress)
	{
		if (msActivity != null && msActivity.getGameCenter() != null)
			return msActivity.getGameCenter().saveData(data, name, callbackAddress);
		return false;
	}

	public static boolean gameCenterLoadGame(final String name, long callbackAddress)
	{
		if (msActivity != null && msActivity.getGameCenter() != null)
			return msActivity.getGameCenter().loadData(name, callbackAddress);
		return false;
	}

	public static void onInitialLoadingComplete()
	{
		if (msActivity != null)
			msActivity.onInitialLoadingComplete();
	}

	public static void onInitialLoadingProgress(int progressPercent)
	{
		if (msActivity != null)
			msActivity.onInitialLoadingProgress(progressPercent);
	}

	/**
	 * Must run on the UI thread; createTextField posts it there. It adds the field to the main
	 * layout at (x, y) with width w, and returns silently if fonts were never loaded. An unknown
	 * fontName passes a null typeface.
	 */
	public static void createTextFieldImpl(final int x, final int y,
			final int w, final int h,
			final String fontName, final int fontSize,
			final int maxLen,
			final String defStr,
			final int textColor,
			final long callbackAddress,
			final int returnKeyType,
			final boolean center,
			final boolean closeOnReturn,
			final boolean capitalize)
	{
		if (msActivity == null)
			return;

		if (msFonts == null)
			return;
		
		Typeface fontface = msFonts.get(fontName);
		
		final MyTextField tv = new MyTextField(msActivity,
									fontface,
									fontSize, maxLen,
									defStr,
									textColor,
									callbackAddress,
									returnKeyType,
									center,
									closeOnReturn,
									capitalize);
		RelativeLayout mainLayout = msActivity.findViewById(
												msActivity.getRValue("id.mainLayout"));
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = x;
		layoutParams.topMargin = y;
		mainLayout.addView(tv, layoutParams);
		
		final ViewTreeObserver observer = tv.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{  
		    @Override  
		    public void onGlobalLayout() 
		    {  
		        final int textHeight = tv.getHeight();  
		        
		        // Centers the field vertically in the requested height once its real height is
		        // known: h 60 and a measured 40 raise topMargin by 10.
		        layoutParams.topMargin += (h - textHeight) / 2;
		        
		        tv.setLayoutParams(layoutParams);  
		        
		        // The listener removes itself so the centering runs only after the first layout.
		        observer.removeGlobalOnLayoutListener(this);
		    }  
		});
		
		
		// Focuses the field by simulating a tap on it.
		new Handler().postDelayed(new Runnable() 
		{
			 public void run() 
			 {
				 try
				 {
					tv.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), 
							 								  SystemClock.uptimeMillis(), 
							 								  MotionEvent.ACTION_DOWN, 
							 								  0, 
							 								  0, 0));
					tv.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), 
							 								  SystemClock.uptimeMillis(), 
							 								  MotionEvent.ACTION_UP, 
							 								  0, 
							 								  0, 0));
					tv.selectAll();

					 new Handler().postDelayed(new Runnable()
					 {
						public void run()
						{
							tv.bringToFront();
						}
					 }, 500);

				 }
				 catch(Exception e)
				 {
					 AMTActivity.log("AMTRoot", "Exception was accoured in dispatchTouchEvent: " + e.getLocalizedMessage());
				 }
			 }
		}, 200);
	}
	

	/**
	 * Returns true once removal is posted, not when it has happened.
	 */
	public static boolean removeTextFieldForced()
	{
		if (msActivity == null)
			return false;
		msActivity.runOnUiThread(new Runnable() 
		{
		    @Override
		    public void run() 
		    {
		        MyTextField.removeForced();
		    }
		});
		return true;
	}

	/**
	 * Returns true once creation is posted to the UI thread; the field appears later.
	 */
	public static boolean createTextField(final int x, final int y,
							   final int w, final int h,
							   final String fontName, final int fontSize,
							   final int maxLen,
							   final String defStr,
							   final int textColor,
							   final long callbackAddress,
							   final int returnKeyType,
							   final boolean center,
							   final boolean closeOnReturn,
							   final boolean capitalize, final boolean multiline)
	{
		if (msActivity == null)
			return false;
		msActivity.runOnUiThread(new Runnable() 
		{
		    @Override
		    public void run() 
		    {
		        createTextFieldImpl(x, y, w, h, fontName, fontSize,
		        							maxLen,
		                                    defStr, textColor, callbackAddress, returnKeyType, center, closeOnReturn, capitalize);
		    }
		});
		return true;
	}
	
	/**
	 * The purchase entry points return true once posted. The store work happens on the UI thread
	 * and results reach native code through callbackAddress.
	 */
	public static boolean purchaseRequestProductInfo(final String[] productsIdentifiers, 
									final String[] subscriptionsIdentifiers, 
									final long callbackAddress)
	{
		if (msActivity == null)
			return false;
						
		msActivity.runOnUiThread(new Runnable() 
		{
		    @Override
		    public void run() 
		    {
		    	if (msActivity != null)
		    		msActivity.getPurchaseCenter().requestProductInfo(productsIdentifiers, subscriptionsIdentifiers, callbackAddress);
		    }
		});
		return true;
	}
		

	public static boolean purchaseStart(final String productIdentifier, 
										final String necroId, final long callbackAddress)
	{
		if (msActivity == null)
			return false;
		
		
		msActivity.runOnUiThread(new Runnable() 
		{
		    @Override
		    public void run() 
		    {
		    	if (msActivity != null)
		    		msActivity.getPurchaseCenter().startPurchase(productIdentifier, necroId, callbackAddress);
		    }
		});
		return true;
	}
	

	public static boolean purchaseConsume(final String productIdentifier, 
										 final String necroId, final long callbackAddress)
	{			
		if (msActivity == null)
			return false;
		
		
		msActivity.runOnUiThread(new Runnable() 
		{
		    @Override
		    public void run() 
		    {
		    	if (msActivity != null)
		    		msActivity.getPurchaseCenter().consumePurchase(productIdentifier, necroId, callbackAddress);
		    }
		});
		return true;
	}
	
	public static boolean purchaseRestore(final long callbackAddress)
	{
		if (msActivity == null)
			return false;
		
		msActivity.runOnUiThread(new Runnable() 
		{
		    @Override
		    public void run() 
		    {
		    	if (msActivity != null)
		    		msActivity.getPurchaseCenter().restorePurchases(callbackAddress);
		    }
		});
		return true;
	}
	
	public static boolean purchaseSubscribe(final String productIdentifier, 
											final String necroId, final String oldProductIdentifier, 
											final long callbackAddress)
	{
		if (msActivity == null)
			return false;
		
		msActivity.runOnUiThread(new Runnable() 
		{
		    @Override
		    public void run() 
		    {
		    	if (msActivity != null)
		    		msActivity.getPurchaseCenter().
		    				startSubscribe(productIdentifier, necroId, oldProductIdentifier,
		    							   callbackAddress);
		    }
		});
		return true;
	}

	public static boolean purchaseCollectForgotten(final long callbackAddress)
	{
		if (msActivity == null)
			return false;
		
		msActivity.runOnUiThread(new Runnable() 
		{
		    @Override
		    public void run() 
		    {
		    	if (msActivity != null)
		    		msActivity.getPurchaseCenter().collectForgotten(callbackAddress);
		    }
		});
		return true;
	}		
	
	/**
	 * The subscription support queries run synchronously on the caller's thread.
	 */
	public static boolean purchaseIsSubscriptionSupported()
	{
		if (msActivity == null)
			return false;
		
		return msActivity.getPurchaseCenter().purchaseIsSubscriptionSupported();
	}
	
	public static boolean purchaseIsSubscriptionUpdateSupported()
	{
		if (msActivity == null)
			return false;
		
		return msActivity.getPurchaseCenter().purchaseIsSubscriptionUpdateSupported();
	}

	
	public static void deviceBGModeEnable(final boolean enable)
	{
		if (msActivity == null)
			return;
		
		msActivity.runOnUiThread(new Runnable() 
		{
		    @Override
		    public void run() 
		    {
		    	if (msActivity != null)
		    		msActivity.setSleepModeEnable(enable);
		    }
		});	
	}

	
	/**
	 * Mobile and mobile DUN map to nt3G, WiFi and WiMAX to ntWiFi, and any other connected type to
	 * ntUnknown. No active network, no activity or an exception all give ntNoNet.
	 */
	public static int getNetType()
	{
		if (msActivity != null) 
		{
			try 
			{
				ConnectivityManager connectivityManager = (ConnectivityManager) msActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnectedOrConnecting()) 
				{
					int type = networkInfo.getType();
		
					if (type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_MOBILE_DUN)
					{
						return NetworkType.nt3G.ordinal();
					}
					else if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX)
					{
						return NetworkType.ntWiFi.ordinal();
					}
					else 
					{
						return NetworkType.ntUnknown.ordinal();
					}
				} 
				else 
				{
					return NetworkType.ntNoNet.ordinal();
				}
			} 
			catch (Exception e) 
			{
				AMTActivity.log("AMTRoot", "Exception occured while retreiving network type: " + e.getLocalizedMessage());
			}
		}
		return NetworkType.ntNoNet.ordinal();
	}

	public static void exitApp()
	{
		if (msActivity == null)
			return;

		// If the first finish did not leave the activity finishing, finish is called once more.
		msActivity.finish();

		if (msActivity != null && !msActivity.isFinishing())
		{
			msActivity.finish();
		}
	}	

	/**
	 * Returns one device or locale value per code from 0 to 8, and "" for any other code.
	 * Parentheses become square brackets in every result, so "Model (X)" becomes "Model [X]".
	 */
	public static String getPlatformParam(long nParam)
	{
		String ret = "";

		if (nParam == 0)
		{
			ret = android.os.Build.MODEL;
		}
		else if (nParam == 1)
		{
			ret = "androidOS";
		}
		else if (nParam == 2)
		{
			ret = android.os.Build.VERSION.RELEASE;
		}
		else if (nParam == 3)
		{
			ret = TimeZone.getDefault().getID();
		}
		else if (nParam == 4)
		{
			TimeZone timeZone = TimeZone.getDefault();
			int offsetMillis = timeZone.getRawOffset();
			// Uses the raw offset, so daylight saving is ignored, and the conversion truncates:
			// +5:30 gives "+5", -5 hours gives "-5".
			int offset = (int) TimeUnit.HOURS.convert(offsetMillis, TimeUnit.MILLISECONDS);
			String plus = offset < 0 ? "" : "+";
			ret = String.format("%s%d", plus, offset);
		}
		else if (nParam == 5)
		{
			ret = Locale.getDefault().getLanguage()
					+ "_"
					+ Locale.getDefault().getCountry();
		}
		else if (nParam == 6)
		{
			try
			{
				// Reads the bundle id through AMTActivity.get() rather than msActivity; any
				// failure is returned as an "Error:" string.
				ret = AMTActivity.get().getAppParams().bundleId;
			}
			catch (Exception e)
			{
				AMTActivity.log("AMTRoot", "Fail to get platform param for Bundle ID: " + e.toString());
				ret = "Error:" + e.toString();
			}
		}
		else if (nParam == 7)
		{
			ret = android.os.Build.MANUFACTURER;
		}
		else if (nParam == 8)
		{
			ret = Locale.getDefault().getCountry();
		}


		return ret != null ? ret.replace('(', '[').replace(')', ']') : ret;
	}

	/**
	 * Parses the first line of /proc/meminfo, e.g. "MemTotal:  3891234 kB": the text before " kB"
	 * is split on spaces and the last token, 3891234, is returned. An IOException gives 716800 kB
	 * instead.
	 */
	public static long getTotalRAMkB() {
		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
			String load = reader.readLine();
			Log.w("memory", load);
			load = load.split(" kB")[0];
			String[] tmps = load.split(" ");
			int ram = Integer.parseInt(tmps[tmps.length - 1]);
			reader.close();
			return ram;
		}
		catch (IOException ex) {
			AMTActivity.log("AMTRoot", "Fail to get RAM size!!! Default size is 1GB.");
		}
		return 700 * 1024;
	}

	/**
	 * Returns the first line of cpu0's maximum frequency file, which Linux reports in kHz, or ""
	 * on any failure.
	 */
	public static String getCpuFrequency() {
		try {
			RandomAccessFile reader = new RandomAccessFile(
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
			String freq = reader.readLine();
			reader.close();
			return freq;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	@SuppressLint("NewApi")
	public static long getAvailableStorageSpace(String path)
	{
		try
		{
			StatFs info = new StatFs(path);

			// From API 18 the long getters are used; before that both ints are widened before
			// multiplying, since 2,000,000 blocks of 4096 bytes exceed the int range. Any
			// exception returns -1.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				return info.getAvailableBlocksLong() * info.getBlockSizeLong();

			return (long) info.getAvailableBlocks() * (long) info.getBlockSize();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AMTActivity.log("AMTRoot", "Exception occured while getting available storage space: " + e.toString());
			return -1;
		}
	}


	/**
	 * The Firebase helpers look the activity up through AMTActivity.get() and do nothing when it
	 * returns null.
	 */
	public static void logFirebaseEvent(final String type, final String id, final String name, final String value)
	{
		AMTActivity activity = AMTActivity.get();
		if (activity != null)
			activity.logFirebaseEvent(type, id, name, value);
	}

	public static void setFirebaseParam(final String paramName, final String paramVal)
	{
		AMTActivity activity = AMTActivity.get();
		if (activity != null)
			activity.setFirebaseParam(paramName, paramVal);
	}

	/**
	 * Returns a random UUID in its standard 36-character text form, or "" if generation throws.
	 */
	public static String getUUID()
	{
		try
		{
			return UUID.randomUUID().toString();
		}
		catch (Exception e)
		{
			AMTActivity.log("AMTRoot", "Exception occured while getting UUID string: " + e.toString());
			return "";
		}
	}
}
