/*
 * Precomputes the fixed per-environment constants of a color appearance model from a white point,
 * an adapting luminance, a background L*, a surround factor and a flag for discounting the
 * illuminant. create derives every value once, using CamUtils for the cone matrix, L*-to-Y
 * conversion and interpolation, and passes them to the private constructor. The instance is then
 * read only through package-private getters, and DEFAULT is built once when the class loads.
 */
package app.color;

final class ViewingConditions {
    // Default conditions: D65 white point, adapting luminance derived from L* 50, mid-grey background, average surround.
    final static ViewingConditions DEFAULT = create(CamUtils.WHITE_POINT_D65, (float) ((200.0 / Math.PI) * CamUtils.lstarToY(50.0f) / 100.0), 50f, 2f, false);
    private final float achromaticResponse;
    private final float adaptationFactor;
    private final float adaptationFactorRoot;
    private final float backgroundInduction;
    private final float chromaticInduction;
    private final float ncb;
    private final float nbb;
    private final float[] rgbDFactors;
    private final float surround;
    private final float zFactor;

    /**
     * The parameter order differs from the field order: n becomes backgroundInduction, aw becomes
     * achromaticResponse, c becomes surround and nc becomes chromaticInduction, so any new call
     * must match these positions.
     */
    private ViewingConditions(float n, float aw, float nbb, float ncb, float c, float nc, float[] rgbD, float adaptationFactor, float adaptationFactorRoot, float zFactor) {
        backgroundInduction = n;
        achromaticResponse = aw;
        this.nbb = nbb;
        this.ncb = ncb;
        surround = c;
        chromaticInduction = nc;
        rgbDFactors = rgbD;
        this.adaptationFactor = adaptationFactor;
        this.adaptationFactorRoot = adaptationFactorRoot;
        this.zFactor = zFactor;
    }

    static ViewingConditions create(float[] whitePoint, float adaptingLuminance, float backgroundLstar, float surroundFactor, boolean discountingIlluminant) {
        final float[][] matrix = CamUtils.RGB_TO_CONE;
        // Each row of RGB_TO_CONE dotted with the white point gives one cone response of the
        // white, and these responses set the per-channel adaptation below.
        final float rW = matrix[0][0] * whitePoint[0] + matrix[0][1] * whitePoint[1] + matrix[0][2] * whitePoint[2];
        final float gW = matrix[1][0] * whitePoint[0] + matrix[1][1] * whitePoint[1] + matrix[1][2] * whitePoint[2];
        final float bW = matrix[2][0] * whitePoint[0] + matrix[2][1] * whitePoint[1] + matrix[2][2] * whitePoint[2];
        // Maps the surround factor onto f: 0 gives 0.8, 1 gives 0.9 and 2 gives 1.0.
        final float f = 0.8f + (surroundFactor / 10.0f);
        // Picks the half of the range that f falls in, so the third argument runs from 0 to 1
        // within each half; for f = 1.0 it is (1.0 - 0.9) * 10 = 1.
        final float c = f >= 0.9 ? CamUtils.interpolate(0.59f, 0.69f, (f - 0.9f) * 10.0f) : CamUtils.interpolate(0.525f, 0.59f, (f - 0.8f) * 10.0f);
        float d = discountingIlluminant
                ? 1.0f
                : f * (1.0f - (((1.0f / 3.6f) * ((float) Math.exp((-adaptingLuminance - 42.0f) / 92.0f)))));
        // Keeps the degree of adaptation within 0 to 1.
        d = d > 1.0 ? 1.0f : d < 0.0 ? 0.0f : d;
        final float nc = f;
        // Blends full white correction (100 / white response) with no correction by d, so d = 0
        // gives {1, 1, 1}.
        final float[] rgbDFactors = {d * (100.0f / rW) + 1.0f - d, d * (100.0f / gW) + 1.0f - d, d * (100.0f / bW) + 1.0f - d};
        final float k = 1.0f / (5.0f * adaptingLuminance + 1.0f);
        final float k4 = k * k * k * k;
        final float k4F = 1.0f - k4;
        final float fl = k4 * adaptingLuminance + 0.1f * k4F * k4F * (float) Math.cbrt(5.0 * adaptingLuminance);
        // Background luminance relative to the white's Y, used for z, nbb and backgroundInduction.
        final float n = CamUtils.lstarToY(backgroundLstar) / whitePoint[1];
        final float z = 1.48f + (float) Math.sqrt(n);
        final float nbb = 0.725f / (float) Math.pow(n, 0.2);
        final float[] rgbAFactors = {(float) Math.pow(fl * rgbDFactors[0] * rW / 100.0, 0.42), (float) Math.pow(fl * rgbDFactors[1] * gW / 100.0, 0.42), (float) Math.pow(fl * rgbDFactors[2] * bW / 100.0, 0.42)};
        final float ray = 400.0f * rgbAFactors[0] / (rgbAFactors[0] + 27.13f);
        final float gay = 400.0f * rgbAFactors[1] / (rgbAFactors[1] + 27.13f);
        final float bay = 400.0f * rgbAFactors[2] / (rgbAFactors[2] + 27.13f);
        final float aw = (2.0f * ray + gay + 0.05f * bay) * nbb;
        // The same nbb value fills both nbb and ncb, and fl is stored together with its fourth
        // root.
        return new ViewingConditions(n, aw, nbb, nbb, c, nc, rgbDFactors, fl, (float) Math.pow(fl, 0.25), z);
    }

    float getAchromaticResponse() {
        return achromaticResponse;
    }

    float getSurround() {
        return surround;
    }

    float getAdaptationFactor() {
        return adaptationFactor;
    }

    float getAdaptationFactorRoot() {
        return adaptationFactorRoot;
    }

    float getBackgroundInduction() {
        return backgroundInduction;
    }

    float getNbb() {
        return nbb;
    }

    float getChromaticInduction() {
        return chromaticInduction;
    }

    float getNcb() {
        return ncb;
    }

    /**
     * Returns the stored array itself, so a caller that writes to it changes this instance for
     * every other user, including DEFAULT.
     */
    float[] getRgbDFactors() {
        return rgbDFactors;
    }

    float getZFactor() {
        return zFactor;
    }
}
