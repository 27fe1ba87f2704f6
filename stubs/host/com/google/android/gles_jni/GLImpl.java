package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for Android's native GL binding (stubs/, part of the renderer stand-in), for the same
 * reason as EGLImpl beside it: EGL10's constants create contexts, whose real GL links native code
 * that the host has not. This one links nothing.
 */
public class GLImpl implements GL
{
}
