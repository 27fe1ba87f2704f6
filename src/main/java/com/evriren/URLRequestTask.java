package com.evriren;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

class URLRequestTask extends AsyncTask<String, Void, Void>
{
    @Override
    protected Void doInBackground(String... params)
    {
        try
        {
            if(params == null || params.length == 0)
                return null;
            
            AMTActivity activity = AMTActivity.get();
            if(activity == null)
                return null;
            
            String url = params[0];
            if(!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;
            
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch(Exception e)
        {
            // Failures, such as no app able to handle the intent, are only logged.
            AMTActivity.log("URLRequestTask", "URLRequestTask exception '" + e.toString());
        }
        
        return null;
    }
}
