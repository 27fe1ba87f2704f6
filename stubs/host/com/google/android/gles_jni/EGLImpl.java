package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL;

/**
 * Stand-in for Android's native EGL binding (stubs/, part of the renderer stand-in). The EGL
 * classes (javax.microedition.khronos) come from the test class path, outside Robolectric's
 * sandbox, and EGLContext's class init creates this class, whose real one links native code that
 * the host has not. This one, first on the class path, links nothing; the renderer stand-in
 * (ShadowGLSurfaceView) hands the app its own EGL.
 */
public class EGLImpl implements EGL
{
}
