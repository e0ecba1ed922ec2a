/*
 * CONFIG_PLAIN lists attribute and value pairs ended by EGL_NONE.
 */
package com.dorlerex.sdk.video;

import android.opengl.EGL14;

/**
 * Stand-in: no EGL context is made. Only the plain configuration and the shared-context type.
 */
public interface EglBase {
    int[] CONFIG_PLAIN = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_NONE
    };

    interface Context {
    }
}
