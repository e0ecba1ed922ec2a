/*
 * Scale type goes straight to getEglRender's renderer; this view forwards only init, mirror and
 * release.
 */
package com.dorlerex.sdk.video;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Stand-in: a real SurfaceView that hands its renderer calls to a stand-in EglRenderer.
 */
public class SurfaceViewRenderer extends SurfaceView {
    private final EglRenderer eglRenderer = new EglRenderer();

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public EglRenderer getEglRender() {
        return eglRenderer;
    }

    /** rendererEvents is not used. */
    public void init(EglBase.Context sharedContext, Object rendererEvents, int[] configAttributes, GlRectDrawer drawer) {
        eglRenderer.init(sharedContext, configAttributes, drawer);
    }

    public void setMirror(boolean mirror) {
        eglRenderer.setMirror(mirror);
    }

    public void release() {
        eglRenderer.release();
    }
}
