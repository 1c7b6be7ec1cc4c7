package app.color;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ViewingConditionsJobTest {
    /**
     * CAM16 viewing conditions for the default environment (D65 white, adapting luminance from L* 50,
     * mid-grey background, average surround); expected values from the CAM16 formulas in double precision.
     */
    @Test
    public void defaultEnvironmentGivesTheKnownCam16Conditions() {
        ViewingConditions vc = ViewingConditions.DEFAULT;
        assertEquals(0.184187f, vc.getBackgroundInduction(), 1e-5f);   // n = Yb / Yw
        assertEquals(29.98100f, vc.getAchromaticResponse(), 2e-3f);   // Aw
        assertEquals(1.016919f, vc.getNbb(), 1e-5f);
        assertEquals(1.016919f, vc.getNcb(), 1e-5f);
        assertEquals(0.69f, vc.getSurround(), 1e-6f);                  // c, average surround
        assertEquals(1.0f, vc.getChromaticInduction(), 1e-6f);         // Nc
        assertEquals(0.388481f, vc.getAdaptationFactor(), 1e-5f);      // FL
        assertEquals(0.789483f, vc.getAdaptationFactorRoot(), 1e-5f);  // FL^0.25
        assertEquals(1.909170f, vc.getZFactor(), 1e-5f);
        assertArrayEquals(new float[]{1.021178f, 0.986308f, 0.933961f}, vc.getRgbDFactors(), 1e-5f);
    }
}
