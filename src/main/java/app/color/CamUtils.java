/*
 * Colour maths used by ViewingConditions (CAM16): the D65 white point, the XYZ to cone-response
 * matrix, L* to relative luminance Y, and linear interpolation.
 */
package app.color;

final class CamUtils {
    // D65 white point in XYZ, Y = 100.
    static final float[] WHITE_POINT_D65 = {95.047f, 100.0f, 108.883f};

    // XYZ to CAM16 cone responses (RGB).
    static final float[][] RGB_TO_CONE = {
            {0.401288f, 0.650173f, -0.051461f},
            {-0.250268f, 1.204414f, 0.045854f},
            {-0.002079f, 0.048952f, 0.953127f}
    };

    /**
     * Relative luminance Y (0-100) of a lightness L* (0-100).
     */
    static float lstarToY(float lstar) {
        if (lstar > 8.0f) {
            return (float) Math.pow((lstar + 16.0) / 116.0, 3) * 100f;
        }
        return lstar / (24389f / 27f) * 100f;
    }

    static float interpolate(float start, float stop, float amount) {
        return start + (stop - start) * amount;
    }
}
