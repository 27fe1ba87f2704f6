/*
 * Uploads a byte array as the only file part of a multipart/form-data POST on a background thread,
 * and keeps the response body when the status is 200. It then hands the body, its length and the
 * native callback address to AMTRoot on the game thread. Any failure or other status leaves the
 * body null, reported as length 0.
 */
package com.evriren;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
        HttpURLConnection connection = null;
        try
        {
            // The boundary must match the one declared in Content-Type. The part opens with --
            // plus the boundary, and the body closes with -- plus the boundary plus --.
            String boundary = "*****";
            String lineEnd  = "\r\n";

            URL url = new URL(mURL);
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            // Getting the output stream connects, so every request property must already be set
            // here.
            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());

            dos.writeBytes("--" + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"userfile\";filename=\"" +
                "fuckedsomething" + "\"" + lineEnd);
            dos.writeBytes(lineEnd);
            // The raw bytes follow the blank line that ends the part headers, and the CRLF after
            // them separates them from the closing boundary.
            dos.write(mData, 0, mData.length);
            dos.writeBytes(lineEnd);

            dos.writeBytes("--" + boundary + "--" + lineEnd);
            dos.flush();

            // getResponseCode finishes sending and waits for the reply.
            if(connection.getResponseCode() == 200)
            {
                // Read to the end: the body may come in several chunks, and with no length.
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for(int read; (read = input.read(buffer)) != -1; )
                    response.write(buffer, 0, read);
                mResponseData = response.toByteArray();
            }

            dos.close();
        } catch(Exception e)
        {
            AMTActivity.log("SendTask", "SendTask exception '" + e.toString());
        } finally
        {
            // Disconnect sits in finally so the connection is released after an exception too.
            if(connection != null)
                connection.disconnect();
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
