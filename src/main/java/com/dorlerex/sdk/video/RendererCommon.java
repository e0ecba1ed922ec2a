/*
 * Holds the names of the scaling modes and a converter from GL 4 x 4 transform arrays to
 * android.graphics.Matrix.
 */
package com.dorlerex.sdk.video;

import android.graphics.Matrix;

public class RendererCommon {

    public enum QttScalingType {
        QTT_SCALE_ASPECT_FIT,
        QTT_SCALE_ASPECT_FILL,
        QTT_SCALE_ASPECT_HIDDEN
    }

    /**
     * A 4x4 column-major GL matrix (element at row r, column c is matrix4x4[c * 4 + r]) acting on
     * (x, y, 0, 1) becomes the 3x3 android Matrix acting on (x, y, 1): rows and columns 0, 1 and
     * 3 of the GL matrix, so the 2D affine part and the projective row.
     */
    public static Matrix convertMatrixToAndroidGraphicsMatrix(float[] matrix4x4) {
        // A GL translation by (tx, ty) is stored at indices 12 and 13, which land in Matrix's
        // MTRANS_X and MTRANS_Y slots. Indices 2, 6, 8 to 11 and 14, the z row and column, are
        // dropped. An array shorter than 16 throws ArrayIndexOutOfBoundsException.
        float[] values = {
                matrix4x4[0], matrix4x4[4], matrix4x4[12],
                matrix4x4[1], matrix4x4[5], matrix4x4[13],
                matrix4x4[3], matrix4x4[7], matrix4x4[15],
        };
        Matrix matrix = new Matrix();
        matrix.setValues(values);
        return matrix;
    }
}
