/*
 * Connects GLSurfaceView render-thread callbacks to the game. Initialization waits until
 * onGameReadyToStart has been called and a surface callback arrives. Sizes seen before that are
 * held in mLastW and mLastH and replayed once the game starts. After that, AMTRoot.process runs
 * each frame unless an outside frame-skip count holds it back.
 */
package com.evriren;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MainViewRenderer implements GLSurfaceView.Renderer
{
    private boolean mGameInited = false;
    private int mLastW = 0;
    private int mLastH = 0;
    private boolean mGameReadyToStart = false;
    private int mNumFramesToSkip = 0;
    
    public void onGameReadyToStart()
    {
        mGameReadyToStart = true;
    }
    
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // If initialization succeeds here, the size still reaches AMTRoot: GLSurfaceView calls
        // onSurfaceChanged after creation, and that call then finds the game initialized.
        if(!mGameInited && mGameReadyToStart)
            if(initGameImpl())
                mGameReadyToStart = false;
    }
    
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        if(gl == null)
            return;

        AMTActivity activity = AMTActivity.get();
        if(activity == null)
            return;
        
        activity.setFirebaseParam("display_resolution", "" + width + "x" + height);
        
        if(!mGameInited)
        {
            mLastW = width;
            mLastH = height;
        } else
            onScreenSizeChanged(width, height);
    }
    
    @Override
    public void onDrawFrame(GL10 gl)
    {
        if(gl == null)
        	return;
        
        if(!mGameInited)
        {
            if(!mGameReadyToStart)
                return;
            
            if(initGameImpl())
            {
                mGameReadyToStart = false;
                
                if(mLastW > 0 && mLastH > 0)
                    onScreenSizeChanged(mLastW, mLastH);
            }
        }

        AMTActivity activity = AMTActivity.get();
        if(activity == null)
            return;

        // The counter is decremented before it is tested, so setting 3 gives 3→2 skip, 2→1 skip,
        // then 1→0 process: N lets N minus one frames pass.
        if(mNumFramesToSkip > 0)
        {
            --mNumFramesToSkip;
            if(mNumFramesToSkip > 0)
                return;
        }

        AMTRoot.process();
    }
    
    private boolean initGameImpl()
    {
        // Returns true only on the call that actually initializes. It returns false when the game
        // is already initialized or the activity is missing, so callers keep mGameReadyToStart set
        // and retry on a later callback.
        if(!mGameInited)
        {
            AMTActivity activity = AMTActivity.get();
            if(activity != null)
            {
                activity.gameInit();

                mGameInited = true;
                return true;
            }
        }

        return false;
    }
    
    private void onScreenSizeChanged(int w, int h)
    {
        AMTActivity activity = AMTActivity.get();
        if(activity != null)
        {
            // Landscape passes the longer side as width and portrait passes it as height. For
            // example, 1080x1920 in landscape becomes (1920, 1080), and equal sides pass through
            // unchanged.
            if(activity.isLandscapeOrientation())
            {
                if(w > h)
                    AMTRoot.onSurfaceChanged(w, h);
                else
                    AMTRoot.onSurfaceChanged(h, w);
            } else
            {
                if(h > w)
                    AMTRoot.onSurfaceChanged(w, h);
                else
                    AMTRoot.onSurfaceChanged(h, w);
            }
        }
    }
    
    public boolean isSkipFramesNow()
    {
        return mNumFramesToSkip > 0;
    }
    
    public void setFramesToSkip(int framesToSkip)
    {
        mNumFramesToSkip = framesToSkip;
    }
}
