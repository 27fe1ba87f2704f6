package com.mivadex.host;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the renderer (stubs/, not a GPU): a Robolectric shadow of GLSurfaceView, whose own
 * Robolectric shadow never calls the renderer. setRenderer starts a GL thread that runs queueEvent
 * work; once the view is in its window with a size, it creates the context through the view's
 * EGLContextFactory with a stand-in EGL whose calls succeed, then calls onSurfaceCreated,
 * onSurfaceChanged with the view's size, and onDrawFrame continuously, or on requestRender in
 * RENDERMODE_WHEN_DIRTY. The thread ends, after the queued work, when the view leaves its window.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView
{
    private static final long FRAME_MS = 16;
    private static final AtomicLong msNextContext = new AtomicLong(1);

    @RealObject
    private GLSurfaceView mView;
    private GLSurfaceView.EGLContextFactory mContextFactory;
    private final ConcurrentLinkedQueue<Runnable> mEvents = new ConcurrentLinkedQueue<Runnable>();
    private final Object mLock = new Object();
    private volatile int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private final AtomicBoolean mRenderRequested = new AtomicBoolean(false);

    @Implementation
    protected void setEGLContextFactory(GLSurfaceView.EGLContextFactory factory)
    {
        mContextFactory = factory;
    }

    /**
     * Calling this again starts a second GL thread, while GLSurfaceView throws
     * IllegalStateException once a renderer is set.
     */
    @Implementation
    protected void setRenderer(final GLSurfaceView.Renderer renderer)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                glLoop(renderer);
            }
        }, "GLThread");
        thread.setDaemon(true);
        thread.start();
    }

    @Implementation
    protected void queueEvent(Runnable r)
    {
        mEvents.add(r);
        wake();
    }

    /**
     * Any value is kept here, and every mode but RENDERMODE_CONTINUOUSLY draws only on request;
     * GLSurfaceView rejects values outside its two modes with IllegalArgumentException.
     */
    @Implementation
    protected void setRenderMode(int renderMode)
    {
        mRenderMode = renderMode;
        wake();
    }

    @Implementation
    protected int getRenderMode()
    {
        return mRenderMode;
    }

    @Implementation
    protected void requestRender()
    {
        mRenderRequested.set(true);
        wake();
    }

    /**
     * Empty here, so the GL thread keeps drawing and keeps its context, whereas GLSurfaceView's
     * onPause stops rendering and releases the EGL surface.
     */
    @Implementation
    protected void onPause()
    {
    }

    @Implementation
    protected void onResume()
    {
    }

    private void wake()
    {
        synchronized (mLock)
        {
            mLock.notifyAll();
        }
    }

    private void runEvents()
    {
        Runnable r;
        while ((r = mEvents.poll()) != null)
            r.run();
    }

    private void glLoop(GLSurfaceView.Renderer renderer)
    {
        GL10 gl = (GL10) stand(GL10.class);
        EGL10 egl = (EGL10) stand(EGL10.class);
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        EGLConfig config = new EGLConfig() {};
        EGLContext context = null;
        boolean wasAttached = false;
        int width = 0;
        int height = 0;

        while (true)
        {
            runEvents();
            boolean attached = mView.isAttachedToWindow();
            if (!attached && wasAttached)
                break;
            wasAttached |= attached;

            if (attached && mView.getWidth() > 0 && mView.getHeight() > 0)
            {
                if (context == null)
                {
                    // No EGLConfigChooser is consulted, so the config is an empty object, where
                    // GLSurfaceView picks one through its chooser.
                    context = mContextFactory != null ? mContextFactory.createContext(egl, display, config) : egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
                    renderer.onSurfaceCreated(gl, config);
                }
                if (width != mView.getWidth() || height != mView.getHeight())
                {
                    width = mView.getWidth();
                    height = mView.getHeight();
                    renderer.onSurfaceChanged(gl, width, height);
                }
                boolean requested = mRenderRequested.getAndSet(false);
                if (mRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || requested)
                    renderer.onDrawFrame(gl);
            }

            synchronized (mLock)
            {
                try
                {
                    if (mEvents.isEmpty() && !mRenderRequested.get())
                        mLock.wait(FRAME_MS);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }

        runEvents();
        if (context != null && mContextFactory != null)
            mContextFactory.destroyContext(egl, display, context);
    }

    /** A stand-in EGL or GL: every call succeeds, contexts and surfaces are plain objects. */
    private static Object stand(Class<?> type)
    {
        final EGLDisplay display = new EGLDisplay() {};
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
        {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args)
            {
                if (method.getName().equals("hashCode"))
                    return System.identityHashCode(proxy);
                if (method.getName().equals("equals"))
                    return proxy == args[0];
                if (method.getName().equals("toString"))
                    return "stand-in " + method.getDeclaringClass().getSimpleName();
                Class<?> r = method.getReturnType();
                if (r == boolean.class)
                    return true;
                if (r == int.class)
                    return method.getName().equals("eglGetError") ? EGL10.EGL_SUCCESS : 0;
                if (r == EGLDisplay.class)
                    return display;
                if (r == EGLSurface.class)
                    return new EGLSurface() {};
                if (r == EGLContext.class)
                    return newContext();
                return null;
            }
        });
    }

    /**
     * A context of Android's own EGL classes, which load outside Robolectric's sandbox (with
     * EGLImpl and GLImpl of stubs/), so that the app compares it with EGL10's constants as usual.
     */
    private static EGLContext newContext()
    {
        try
        {
            return (EGLContext) Class.forName("com.google.android.gles_jni.EGLContextImpl", true, EGLContext.class.getClassLoader())
                    .getConstructor(long.class).newInstance(msNextContext.getAndIncrement());
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
