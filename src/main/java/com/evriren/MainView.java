/*
 * A GLSurfaceView that installs the EGL context factory and renderer and forwards touch input to
 * the native side. init picks the GL major version from the device configuration. dumpEvent packs
 * each touch event into fixed arrays and queues them to run on the GL thread. The shared-context
 * methods pass through to ContextFactory; they and the renderer methods return false or do nothing
 * if init found no activity.
 */
package com.evriren;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;

public class MainView extends GLSurfaceView
{
	private MainViewRenderer mRenderer;
	private ContextFactory mContextFactory;
	private SparseArray<PointF> mActivePointers;
	
	public MainView(Context context)
	{
		super(context);
		init(context);
	}

	public MainView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		AMTActivity activ = AMTActivity.get();
		if(activ == null)
		{
			return;
		}

		ActivityManager am = (ActivityManager) activ.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x30000 or more means
		// OpenGL ES 3.0 or later.
		boolean is3DSupported = info.reqGlEsVersion >= 0x30000;
		int majorVersion = 2;
		if (is3DSupported)
			majorVersion = 3;

		setEGLContextClientVersion(2);//The actual version is set by the context factory.
		mContextFactory = new ContextFactory(majorVersion);
		setEGLContextFactory(mContextFactory);

		setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR | GLSurfaceView.DEBUG_LOG_GL_CALLS);
		mRenderer = new MainViewRenderer();
		setRenderer(mRenderer);

		mActivePointers = new SparseArray<PointF>();
	}

	public void onGameReadyToStart()
	{
		if(mRenderer != null)
		{
			mRenderer.onGameReadyToStart();
		}
	}

	/**
	 * Packs touch data into two arrays of 4 x/y pairs, -1 meaning none: data holds the pointers in
	 * this event by id, allData holds all tracked pointers. eventType is 0 for down, 1 for move and
	 * 2 for up or cancel.
	 */
	public boolean dumpEvent(MotionEvent event)
	{
		// While the renderer is skipping frames, events are dropped and false is returned.
		if (mRenderer != null && mRenderer.isSkipFramesNow())
			return false;

		int maxCount = 4;

		float[] data = new float[maxCount * 2];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = -1;
		}

		float[] allData = new float[maxCount * 2];
		for (int i = 0; i < allData.length; i++)
		{
			allData[i] = -1;
		}

		//Pointer to remove from the active list after the event is queued.
		int liftedPointerId = -1;
		int eventType = -1;
		
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				int idx = event.getActionIndex();
				int id = event.getPointerId(idx);
				// Only pointer ids 0 to 3 fit in the arrays; higher ids are still tracked in
				// mActivePointers but never reported.
				if (id < data.length / 2)
				{
					data[id * 2 + 0] = event.getX(idx);
					data[id * 2 + 1] = event.getY(idx);
				}

				PointF f = new PointF();
				f.x = event.getX(idx);
				f.y = event.getY(idx);
				mActivePointers.put(id, f);

				eventType = 0;
			}
			break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
			{
				int idx = event.getActionIndex();
				int id = event.getPointerId(idx);
				if (id < data.length / 2)
				{
					data[id * 2 + 0] = event.getX(idx);
					data[id * 2 + 1] = event.getY(idx);
				}

				// The lifted pointer keeps its final position and stays tracked until after
				// allData is built, so the up event still reports it.
				PointF f = mActivePointers.get(id);
				if (f != null)
				{
					f.x = event.getX(idx);
					f.y = event.getY(idx);
				}

				liftedPointerId = id;
				eventType = 2;
			}
			break;
			case MotionEvent.ACTION_MOVE:
			{
				for (int idx = 0, imax = event.getPointerCount(); idx < imax; idx++)
				{
					int id = event.getPointerId(idx);
					if (id < maxCount)
					{
						PointF f = mActivePointers.get(id);
						if (f != null)
						{
							f.x = event.getX(idx);
							f.y = event.getY(idx);
						}

						data[id * 2 + 0] = event.getX(idx);
						data[id * 2 + 1] = event.getY(idx);
					}
				}

				eventType = 1;
			}
			break;
		}

		if (eventType >= 0)
		{
			// allData is indexed by pointer id. With fingers 0 and 1 down and finger 1 lifting,
			// data is [-1,-1,x1,y1,-1,-1,-1,-1] and allData holds both fingers.
			for (int idx = 0; idx < allData.length / 2; idx++)
			{
				PointF f = mActivePointers.get(idx);
				if (f != null)
				{
					allData[idx * 2 + 0] = f.x;
					allData[idx * 2 + 1] = f.y;
				}
			}

			final int type = eventType;
			// Fresh arrays are built on each call, so the queued runnable owns them even after
			// later events arrive.
			queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					AMTRoot.onInputEvent(data, maxCount, allData, maxCount, type);
				}
			});
		}

		// Removal comes last so that later events no longer list the lifted finger.
		if (liftedPointerId >= 0)
			mActivePointers.remove(liftedPointerId);

		return true;
	}
	
	public boolean createSharedGLContext()
	{
		if(mContextFactory == null)
		{
			return false;
		}
		return mContextFactory.createSharedContext();
	}
	
	public boolean releaseSharedGLContext()
	{
		if(mContextFactory == null)
		{
			return false;
		}
		return mContextFactory.releaseSharedContext();
	}
	
	public void setFramesToSkip(int f)
	{
		if (mRenderer != null)
			mRenderer.setFramesToSkip(f);
	}
}
