/*
 * Creates and tracks the EGL contexts of a GLSurfaceView. createContext makes the main context
 * plus a spare persistent context in the same share group, and it records the EGL handle and
 * config that createSharedContext needs later. createSharedContext binds a context from that share
 * group to a 1x1 pbuffer surface on the calling thread, and releaseSharedContext unbinds it while
 * keeping the surface for reuse. destroyContext tears down the whole share group when the main
 * context goes. createContext must run before the shared-context methods, which return false
 * otherwise.
 */
package com.evriren;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class ContextFactory implements GLSurfaceView.EGLContextFactory
{
	private static String TAG = "ContextFactory";
	/**
	 * EGL attribute key for the client API major version; in mContextAttribList its value sits at
	 * index 1, and EGL_NONE ends the list.
	 */
	private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private EGL10 mEGL = null;
	private EGLContext mMainContext = null;
	private EGLContext mPersistentSharedContext = null;
	private EGLContext mThreadSharedContext = null;
	private EGLConfig mCurrentConfig = null;
	private EGLSurface mCurrentSurface = null;
	private int[] mContextAttribList = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};

	/**
	 * glMajorVersion replaces the default 2 in the attribute list, which every context this
	 * factory creates uses.
	 */
	ContextFactory(int glMajorVersion)
	{
		mContextAttribList[1] = glMajorVersion;
	}

	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
	{
		mMainContext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, mContextAttribList);
		// The retry happens only when version 3 was asked for. The list stays lowered to 2, so
		// later shared contexts also use version 2.
		if(mMainContext == EGL10.EGL_NO_CONTEXT)
		{
			AMTActivity.log(TAG, "Can not create GL context for version " + mContextAttribList[1]);
			
			if(mContextAttribList[1] == 3)
			{
				mContextAttribList[1] = 2;
				
				mMainContext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, mContextAttribList);
				if(mMainContext == EGL10.EGL_NO_CONTEXT)
				{
					AMTActivity.log(TAG, "Can not create GL context for version 2");
					throw new RuntimeException("Fail to recreate EGL context to v2");
				}
			}
		}

		// Created against the main context so it shares its objects. A failure is tolerated and
		// leaves the field null, which createSharedContext treats as having no fallback.
		mPersistentSharedContext = egl.eglCreateContext(display, eglConfig, mMainContext, mContextAttribList);
		if(mPersistentSharedContext == EGL10.EGL_NO_CONTEXT)
		{
			mPersistentSharedContext = null;
		}

		mEGL = egl;
		mCurrentConfig = eglConfig;
		return mMainContext;
	}

	/**
	 * Destroys the context. The main context takes the contexts shared with it along, so a new
	 * main context starts a new share group.
	 */
	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
	{
		if(mMainContext == context)
		{
			mMainContext = null;
			if(mPersistentSharedContext != null)
				egl.eglDestroyContext(display, mPersistentSharedContext);
			mPersistentSharedContext = null;
			if(mThreadSharedContext != null)
				egl.eglDestroyContext(display, mThreadSharedContext);
			mThreadSharedContext = null;
		}
		if(mPersistentSharedContext == context)
		{
			mPersistentSharedContext = null;
		}
		if(mThreadSharedContext == context)
		{
			mThreadSharedContext = null;
		}
		egl.eglDestroyContext(display, context);
	}

	public boolean createSharedContext()
	{
		// Only createContext sets these, so a call before it, or after the main context is
		// destroyed, returns false.
		if(mEGL == null || mMainContext == null || mCurrentConfig == null)
		{
			AMTActivity.log(TAG, "Fail to create shared context, because params are invalid!");
			return false;
		}

		EGLDisplay display = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		EGLSurface tmpSurface = null;
		// The 1x1 pbuffer exists only so the context has a surface to be current on. It is kept
		// between calls and rebuilt only after it has been destroyed on a failure.
		if(mCurrentSurface == null)
		{
			int[] att = new int[]
			{
				EGL10.EGL_WIDTH, 1,
				EGL10.EGL_HEIGHT, 1,
				EGL10.EGL_NONE
			};
			
			tmpSurface = mEGL.eglCreatePbufferSurface(display, mCurrentConfig, att);
			if(tmpSurface == EGL10.EGL_NO_SURFACE)
			{
				AMTActivity.log(TAG, "Fail to create surface for shared context! EGL error is " + mEGL.eglGetError());
				return false;
			}

			mCurrentSurface = tmpSurface;
		}

		EGLContext context = null;
		// The thread context is created once and then reused. If creation fails, the persistent
		// context is borrowed for this call only, so the next call tries creating again.
		if(mThreadSharedContext == null)
		{
			context = mEGL.eglCreateContext(display, mCurrentConfig, mMainContext, mContextAttribList);
			if(context == EGL10.EGL_NO_CONTEXT)
			{
				AMTActivity.log(TAG, "Fail to create shared context for thread, error is " + mEGL.eglGetError() + ". Try to use persistent shared context.");
				
				if(mPersistentSharedContext == null)
				{
					AMTActivity.log(TAG, "Fail to use persistent shared context, it's null.");
					
					mEGL.eglDestroySurface(display, mCurrentSurface);
					mCurrentSurface = null;
					return false;
				}
				
				context = mPersistentSharedContext;
				//Do not assign this shared context to thread-based.
			}
			else
			{
				//Shared context were created for thread.
				mThreadSharedContext = context;
			}
		}
		else
		{
			context = mThreadSharedContext;
		}

		boolean res = mEGL.eglMakeCurrent(display, mCurrentSurface, mCurrentSurface, context);
		if(!res)
		{
			AMTActivity.log(TAG, "Fail to make shared context current, error is " + mEGL.eglGetError());
			
			//Do not destroy context here, it is reused on the next call.
			mEGL.eglDestroySurface(display, mCurrentSurface);
			mCurrentSurface = null;
		}

		return res;
	}

	public boolean releaseSharedContext()
	{
		if(mEGL == null)
		{
			return false;
		}

		EGLDisplay display = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		// EGL binding is per thread, so this releases only a context made current on the calling
		// thread.
		boolean res = mEGL.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

		//Do not destroy surface here, reuse it for the next shared context.

		return res;
	}
}
