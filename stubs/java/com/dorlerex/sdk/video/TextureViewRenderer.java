/*
 * Scale type goes straight to getEglRender's renderer; this view forwards only init, mirror and
 * release.
 */
package com.dorlerex.sdk.video;

import android.content.Context;
import android.view.TextureView;

/**
 * Stand-in: a real TextureView that hands its renderer calls to a stand-in EglRenderer.
 */
public class TextureViewRenderer extends TextureView {
    private final EglRenderer eglRenderer = new EglRenderer();

    public TextureViewRenderer(Context context) {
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
