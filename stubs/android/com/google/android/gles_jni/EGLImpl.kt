package com.google.android.gles_jni

import java.lang.reflect.Proxy
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface
import javax.microedition.khronos.opengles.GL

/**
 * Host stand-in for the device's EGL (a GPU this JVM host has not). The framework's EGLImpl calls a native library that
 * is not here, and javax.microedition.khronos.egl.EGLContext, which creates it, is loaded outside Robolectric's sandbox,
 * so no shadow reaches it; this class comes first on the test class path instead. It answers as EGL does on a device
 * with no display: no display, context or surface, false, and EGL_NOT_INITIALIZED as the error. (The image cropper asks
 * EGL for the GPU's texture limit before it decodes a picked image; the framework's copy threw an Error it does not
 * catch, so the image never loaded.)
 */
class EGLImpl : EGL10 by noDisplay

private val noDisplay = Proxy.newProxyInstance(EGL10::class.java.classLoader, arrayOf(EGL10::class.java)) { _, method, _ ->
    when (method.returnType) {
        Boolean::class.javaPrimitiveType -> false
        Int::class.javaPrimitiveType -> EGL10.EGL_NOT_INITIALIZED
        EGLDisplay::class.java -> EGL10.EGL_NO_DISPLAY
        EGLContext::class.java -> EGL10.EGL_NO_CONTEXT
        EGLSurface::class.java -> EGL10.EGL_NO_SURFACE
        else -> null
    }
} as EGL10

/** The device's OpenGL ES beside it: EGL10's no-context constant makes one at class init, and nothing here draws with it. */
class GLImpl : GL
