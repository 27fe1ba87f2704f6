/*
 * Passes a request to the native side on the game thread and routes its result back to a Java
 * listener on the UI thread. make registers the listener under the id that AMTRoot.makeGSRequest
 * returns. onFinished looks the listener up by that id, decodes the key|value result and removes
 * the entry.
 */
package com.evriren;

import java.util.HashMap;

public class GSProtocolRequest
{
	private static HashMap<Integer, Listener> msRequests = new HashMap<Integer, Listener>();
	
	/**
	 * Returns true once the request is queued, not when it succeeds. With no activity, the
	 * listener is called at once on the caller's thread and false is returned.
	 */
	public static boolean make(final String method, final String params, final Listener listener)
	{
		AMTActivity activ = AMTActivity.get();
		if (activ == null)
		{
			if (listener != null)
			listener.onRequestFinished(false, new HashMap<String, String>());
			return false;
		}
		
		activ.runInGameThread(new Runnable()
		{
			@Override
			public void run()
			{
				int reqId = AMTRoot.makeGSRequest(method, params);
				// An id of 0 means the native side refused the request; the listener then gets
				// failure and an empty map.
				if (reqId == 0)
				{
					if (listener != null)
					{
						AMTActivity activ = AMTActivity.get();
						if (activ != null)
							activ.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									listener.onRequestFinished(false, new HashMap<String, String>());
								}
							});
					}
				}
				else
				{
					// Without a listener nothing is stored, so onFinished for that id does
					// nothing.
					if (listener != null)
						msRequests.put(reqId, listener);
				}
			}
		});
		
		return true;
	}
	
	public static void onFinished(int id, final boolean success, final String data)
	{
		final Listener listener = msRequests.get(id);
		if (listener != null)
		{
			final HashMap<String, String> map = new HashMap<String, String>();
			if (data != null && !data.isEmpty())
			{
				// Pairs are key|value; an odd trailing item is dropped, and a repeated key keeps
				// its last value.
				String[] str = data.split("\\|", -1);
				for(int i = 0, imax = str.length / 2; i < imax; i++)
				{
					String key = str[i * 2 + 0];
					String val = str[i * 2 + 1];
					map.put(key, val);
				}
			}
			
			msRequests.remove(id);
			
			AMTActivity activ = AMTActivity.get();
			if (activ != null)
				activ.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onRequestFinished(success, map);
					}
				});
		}
	}
	
	public interface Listener
	{
		public void onRequestFinished(boolean success, HashMap<String, String> params);
	}
}
