/*
 * Pins Constant's static lookups. convertHAL3DMode must pick one 3D mode from a set of HAL flags
 * in a fixed order of precedence. Each name function must map its known codes to names and any
 * other code to "UNKNOWN".
 */
package com.xiaomi.Settings;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConstantTest {

    @Test
    public void halFlagsMapToModesInTheirOrderOfPrecedence() {
        assertEquals(Constant.THREED_MODE_OFF, Constant.convertHAL3DMode(Constant.HAL_NO_3D));
        // Side-by-side and top-bottom are both set here and side by side wins, so the side-by-side
        // input flag is checked ahead of the top-bottom one.
        assertEquals(Constant.THREED_MODE_SIDE_BY_SIDE,
                Constant.convertHAL3DMode(Constant.HAL_3D_IN_SIDE_BY_SIDE_L_R | Constant.HAL_3D_IN_TOP_BOTTOM));
        // The HAL_3D_OUT_SIDE_BY_SIDE flag does not override an input flag: top-bottom still comes
        // back.
        assertEquals(Constant.THREED_MODE_TOP_AND_BOTTOM,
                Constant.convertHAL3DMode(Constant.HAL_3D_IN_TOP_BOTTOM | Constant.HAL_3D_OUT_SIDE_BY_SIDE));
        assertEquals(Constant.THREED_MODE_FRAMEPACKING, Constant.convertHAL3DMode(Constant.HAL_3D_IN_FRAME_PACKING));
        // Only the left-right side-by-side flag counts as side by side; the right-left one alone
        // gives off.
        assertEquals(Constant.THREED_MODE_OFF, Constant.convertHAL3DMode(Constant.HAL_3D_IN_SIDE_BY_SIDE_R_L));
    }

    @Test
    public void modeNamesCoverEachCodeAndUnknown() {
        assertEquals("ON", Constant.get3DModeName(Constant.THREED_MODE_ON));
        assertEquals("FRAMEPACKING", Constant.get3DModeName(Constant.THREED_MODE_FRAMEPACKING));
        assertEquals("SPORTS", Constant.getPictureModeName(Constant.PIC_MODE_SPORTS));
        assertEquals("MONITOR", Constant.getSceneModeName(Constant.SCENE_MODE_MONITOR));
        assertEquals("NEWS", Constant.getSoundModeName(Constant.SND_MODE_NEWS));
        assertEquals("WARM", Constant.getTempColorModeName(Constant.COLOR_TEMP_WARM));
        // THREED_MODE_MAX, PIC_MODE_UNKNOWN, the *_MAX values and 0 are not named codes, so each
        // lookup falls through to "UNKNOWN". For colour temperature this shows that 0 is not a
        // valid code.
        assertEquals("UNKNOWN", Constant.get3DModeName(Constant.THREED_MODE_MAX));
        assertEquals("UNKNOWN", Constant.getPictureModeName(Constant.PIC_MODE_UNKNOWN));
        assertEquals("UNKNOWN", Constant.getSceneModeName(Constant.SCENE_MODES_MAX));
        assertEquals("UNKNOWN", Constant.getSoundModeName(Constant.SND_MODES_MAX));
        assertEquals("UNKNOWN", Constant.getTempColorModeName(0));
    }
}
