/*
 * Asks a server for a resource's size with a HEAD request on a background thread. It then reports
 * the URL, the length and the native callback address to AMTRoot on the game thread.
 */
package com.evriren;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

class RequestDataSizeTask extends AsyncTask<Void, Void, Void>
{
    private String mURL;
    private long mCompleteCallbackAddress;
    /**
     * Stays 0 when the request throws; getContentLength gives -1 when the server sends no length.
     */
    private int  mExpectedLength;

    public RequestDataSizeTask(String url, long cb)
    {
        mURL                   = url;
        mCompleteCallbackAddress = cb;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        try
        {
            URL url = new URL(mURL);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("HEAD");
            // Connection attempts give up after 5000 ms.
            connection.setConnectTimeout(5000);

            mExpectedLength = connection.getContentLength();
            connection.disconnect();
        } catch(Exception e)
        {
            AMTActivity.log("download", "RequestDataSizeTask exception '" + e.toString() + "' for url: " + mURL);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        // onPostExecute runs on the UI thread, so the result is forwarded once more to the game
        // thread.
        AMTActivity activity = AMTActivity.get();
        if(activity != null)
        {
            activity.runInGameThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AMTRoot.onRequestDataSizeComplete(mURL, mCompleteCallbackAddress, mExpectedLength);
                }
            });
        }
    }
}
