package com.dorlerex.sdk.channel;

/**
 * A plain holder with public fields. Nothing here checks ranges.
 */
public class BeautyOptions {
    /** Image contrast levels:*/

    /** Low contrast level. */
    public static final int CONTRAST_LOW = 0;
    /** (Default) Normal contrast level. */
    public static final int CONTRAST_NORMAL = 1;
    /** High contrast level. */
    public static final int CONTRAST_HIGH = 2;

    /** The contrast level, one of the CONTRAST_ constants. */
    public int lighteningContrast;

    /** The brightness level. */
    public float lightening;

    /** The smoothness level. */
    public float smoothness;

    /** The redness level. */
    public float redness;

    /** The sharpness level. */
    public float sharpness;

    /** Constructor. */
    public BeautyOptions(int contrast, float lightening, float smoothness, float redness,
        float sharpness) {
        // contrast is stored as given, with no check against the CONTRAST_ constants.
        this.lighteningContrast = contrast;
        this.lightening = lightening;
        this.smoothness = smoothness;
        this.redness = redness;
        this.sharpness = sharpness;
    }

    /** Constructor. */
    public BeautyOptions() {
        // Defaults use normal contrast with the listed levels.
        this.lighteningContrast = CONTRAST_NORMAL;
        this.lightening = 0.6f;
        this.smoothness = 0.5f;
        this.redness = 0.1f;
        this.sharpness = 0.3f;
    }
}
