package com.evriren;

import android.os.AsyncTask;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts mData as a single multipart file field and hands any 200 response body to native code on
 * the game thread.
 */
class SendTask extends AsyncTask<Void, Void, Void>
{
    private String mURL;
    private long mCompleteCallbackAddress;
    private byte[] mData;
    private byte[] mResponseData;

    public SendTask(String url, byte[] data, long pCompleteCallbackAddress)
    {
        mURL                   = url;
        mData                  = data;
        mCompleteCallbackAddress = pCompleteCallbackAddress;
    }
    
    @Override
    protected Void doInBackground(Void... params)
    {
        try
        {
            // The boundary must match the one declared in Content-Type and must not appear in the
            // data.
            String boundary = "*****";
            String lineEnd  = "\r\n";

            URL url = new URL(mURL);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());

            dos.writeBytes("--" + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"userfile\";filename=\"" +
                "fuckedsomething" + "\"" + lineEnd);
            dos.writeBytes(lineEnd);
            dos.write(mData, 0, mData.length);
            dos.writeBytes(lineEnd);

            // The closing delimiter adds a trailing "--" after the boundary.
            dos.writeBytes("--" + boundary + "--" + lineEnd);
            dos.flush();

            // On any status other than 200, or on an exception, the response stays null and the
            // callback gets a length of 0.
            if(connection.getResponseCode() == 200)
            {
                mResponseData = new byte[connection.getContentLength()];
                connection.getInputStream().read(mResponseData);
            }

            dos.close();
        } catch(Exception e)
        {
            AMTActivity.log("SendTask", "SendTask exception '" + e.toString());
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        AMTActivity activity = AMTActivity.get();
        if(activity != null)
        {
            activity.runInGameThread(new Runnable()
            {
                @Override
                public void run()
                {
                    int len = 0;
                    if(mResponseData != null)
                        len = mResponseData.length;

                    AMTRoot.onSendComplete(mResponseData, len, mCompleteCallbackAddress);
                }
            });
        }
    }
}
