/*
 * init ignores all its arguments; the scale type stays null until setScaleType.
 */
package com.dorlerex.sdk.video;

/**
 * Stand-in: the GL renderer is not rebuilt. It keeps the scale type, the mirror flag and whether
 * it is initialised, and draws nothing.
 */
public class EglRenderer {
    private RendererCommon.QttScalingType scaleType;
    private boolean mirror;
    private boolean initialized;

    public void init(EglBase.Context sharedContext, int[] configAttributes, GlRectDrawer drawer) {
        initialized = true;
    }

    public void release() {
        initialized = false;
    }

    public void setScaleType(RendererCommon.QttScalingType scaleType) {
        this.scaleType = scaleType;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public RendererCommon.QttScalingType getScaleType() {
        return scaleType;
    }

    public boolean isMirror() {
        return mirror;
    }

    /** True after init() until release(). */
    public boolean isInitialized() {
        return initialized;
    }
}
