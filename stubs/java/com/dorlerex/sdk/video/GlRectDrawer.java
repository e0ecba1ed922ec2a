package com.dorlerex.sdk.video;

/**
 * Stand-in: the GL drawer is not rebuilt; it draws nothing.
 */
public class GlRectDrawer {
}
