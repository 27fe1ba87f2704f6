/*
 * Downloads one URL on an AsyncTask worker thread and reports to native callbacks on the game
 * thread. doInBackground reads the body either into one buffer that holds all of it or, when a
 * stream callback address is set, chunk by chunk through onDataStream; progress goes from
 * publishProgress to onProgressUpdate. onPostExecute hands mData and mDataSize to the completion
 * callback, and onCancelled reports no data. A false return from a streaming or progress callback
 * cancels the task from the UI thread, and a callback address of 0 disables that callback.
 */
package com.evriren;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class DownloadTask extends AsyncTask<Void, Integer, Void>
{
	private String mURL;
	private String mParams;
	private long mCompleteCallbackAddress;
	private long mProgressCallbackAddress;
	private long mStreamCallbackAddress;
	private byte[] mData;
	private int mDataSize;

	public DownloadTask(String url, long completeCallbackAddress, long progressCallbackAddress, long streamCallbackAddress, String params)
	{
		super();
		mURL = url;
		mCompleteCallbackAddress = completeCallbackAddress;
		mProgressCallbackAddress = progressCallbackAddress;
		mStreamCallbackAddress = streamCallbackAddress;
		mParams = params;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		InputStream input = null;
		try
		{
			URL url = new URL(mURL);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(7000);
			
			if(mParams != null && mParams.length() > 0)
			{
				// mParams holds header name|value pairs. The -1 limit keeps empty fields, and an
				// odd trailing item is dropped, so "A|1|B" adds only header A.
				String[] str = mParams.split("\\|", -1);
				for(int i = 0, imax = str.length / 2; i < imax; i++)
				{
					conn.addRequestProperty(str[i * 2 + 0], str[i * 2 + 1]);
				}
			}
			
			conn.connect();

			final int contentLength = conn.getContentLength();
			input = new BufferedInputStream(conn.getInputStream());
			final int BUFFER_SIZE = 32768;

			int initSize = contentLength;//Use content length as default size, if it presented.
			// In stream mode the buffer holds only one chunk: mDataSize stays 0, so each read
			// writes at offset 0 and is handed off before the next one.
			if(mStreamCallbackAddress != 0 || contentLength < 0)//In several cases content length is -1, or data streaming is enabled, force expected size to be buffer size.
			{
				initSize = BUFFER_SIZE;
			}
			mData = new byte[initSize];
			mDataSize = 0;

			int capacity = initSize;
			int total = 0;
			for (; total < contentLength || contentLength < 0; )
			{
				if(isCancelled())
				{
					mData = null;
					mDataSize = 0;
					break;
				}

				// With a known length, a read never goes past the remaining byte count, so the
				// buffer sized to contentLength is filled exactly.
				int bytesToRead = Math.min(BUFFER_SIZE, capacity - mDataSize);
				if(contentLength >= 0)
				{
					bytesToRead = Math.min(BUFFER_SIZE, contentLength - total);
				}
				
				final int bytes = input.read(mData, mDataSize, bytesToRead);
				if (bytes < 0)
				{
					// A stream that ends before a known length was cut off.
					if(contentLength >= 0)
						throw new EOFException("Unexpected end of stream");
					break;
				}

				total += bytes;
				
				if (mStreamCallbackAddress != 0)
				{
					onDataStream(mData, bytes);
				}
				else
				{
					mDataSize += bytes;
					if(contentLength < 0)//In several cases content length is -1, try to resize expected size.
					{
						if(mDataSize == capacity)
						{
							// The buffer doubles until 8MB (256 x 32768 bytes), then grows by 8MB
							// at a time: 32768, 65536, 131072 and so on. mData can end larger than
							// mDataSize, so only the first mDataSize bytes are valid.
							capacity += Math.min(capacity, BUFFER_SIZE * 256);//Grow the buffer, but by no more than 8MB at a time.
							byte[] arr = new byte[capacity];
							System.arraycopy(mData, 0, arr, 0, mData.length);
							mData = arr;
						}
					}
				}

				if (mProgressCallbackAddress != 0 && contentLength > 0)
				{
					// Computed in long because total * 100 overflows int past about 21MB; for
					// example, 30,000,000 * 100 is 3,000,000,000.
					int progress = (int)((long)total * 100 / contentLength);
					publishProgress(progress, total);
				}
			}

			// A finished stream reports only its byte count, since every chunk was already
			// delivered.
			if (mStreamCallbackAddress != 0)
			{
				mData = null;
				mDataSize = total;
			}
		}
		catch (Exception e)
		{
			AMTActivity.log("download",  "DownloadTask exception '" + e.toString() + "' for url: " + mURL);
			// A failed download completes with no data, as a cancelled one does.
			mData = null;
			mDataSize = 0;
		}
		finally
		{
			try
			{
				if (input != null)
					input.close();
			}
			catch (IOException e)
			{
			}
		}
		return null;
	}

	void onDataStream(byte[] data, int size)
	{
		// The chunk is copied because doInBackground overwrites the shared buffer on its next
		// read, possibly before the game thread has run.
		final byte[] finalData = new byte[size];
		System.arraycopy(data, 0, finalData, 0, size);

		AMTActivity activity = AMTActivity.get();
		if (activity != null)
			activity.runInGameThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!AMTRoot.onDownloadStreaming(mURL, mStreamCallbackAddress, finalData, size))
				{
					AMTActivity activity = AMTActivity.get();
					if(activity != null)
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							cancel(true);
						}
					});
				}
			}
		});
	}

	@Override
	protected void onProgressUpdate(final Integer... values)
	{
		AMTActivity activity = AMTActivity.get();

		if (activity != null)
			activity.runInGameThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!AMTRoot.onDownloadProgress(mURL, mProgressCallbackAddress, values[0], values[1]))
				{
					AMTActivity activity = AMTActivity.get();
					if(activity != null)
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							cancel(true);
						}
					});
				}
			}
		});
	}

	@Override
	protected void onPostExecute(Void result)
	{
		AMTActivity activity = AMTActivity.get();
		if (activity != null)
		activity.runInGameThread(new Runnable()
		{
			@Override
			public void run()
			{
				AMTRoot.onDownloadComplete(mURL, mCompleteCallbackAddress, mData, mDataSize);
			}
		});
	}

	@Override
	protected void onCancelled()
	{
		// AsyncTask calls this instead of onPostExecute once the task is cancelled, so completion
		// is still reported, with no data.
		AMTActivity activity = AMTActivity.get();
		if (activity != null)
		activity.runInGameThread(new Runnable()
		{
			@Override
			public void run()
			{
				AMTRoot.onDownloadComplete(mURL, mCompleteCallbackAddress, null, 0);
			}
		});
	}
}
