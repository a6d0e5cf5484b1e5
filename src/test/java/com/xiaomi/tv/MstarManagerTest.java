/*
 * Checks MstarManager's wrappers around the UART binder. Calls must reach the UartService fields
 * from TvTestBase and its answers must map to booleans and ints. When the binder throws
 * RemoteException, or no service is registered, each wrapper must fall back to a fixed value. The
 * static remoteService field is swapped by reflection and restored in finally, because it outlives
 * the test.
 */
package com.xiaomi.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;

import java.lang.reflect.Proxy;

import mitv.ganfan.TvTestBase;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShadowServiceManager;

public class MstarManagerTest extends TvTestBase {

    @Test
    public void wrappersReachTheUartServiceAndMapItsAnswers() {
        MstarManager m = new MstarManager();
        // Creating a manager registers a listener with the service.
        assertNotNull(uart.listener);

        assertTrue(m.set3Dmode(MstarManager.Top_Bottom_3d));
        assertEquals(MstarManager.Top_Bottom_3d, uart.mode3D);
        assertTrue(m.setFRCRGBBypass(6));
        assertEquals(6, uart.frcBoard);
        uart.frcMuteAnswer = 1;
        // An answer of 1 from the service makes setFRCMute return false.
        assertFalse(m.setFRCMute(1));

        uart.currentPort = MstarManager.sourcetype_hdmi2;
        assertEquals(MstarManager.sourcetype_hdmi2, m.getCurrentPort());
        uart.portsWithSignal.add(MstarManager.sourcetype_hdmi2);
        assertTrue(m.getPortStatus(MstarManager.sourcetype_hdmi2));
        assertFalse(m.getPortStatus(MstarManager.sourcetype_av));

        byte[] key = new byte[289];
        // A non-zero byte makes the round trip show the key really came back, not just an array of
        // the same length.
        key[0] = 7;
        assertTrue(m.setHdcpKey(key));
        assertArrayEquals(key, m.getHdcpKey());
    }

    @Test
    public void aRemoteExceptionGivesEachWrappersDefault() {
        MstarManager m = new MstarManager();
        Object live = ReflectionHelpers.getStaticField(MstarManager.class, "remoteService");
        // Every method on this proxy throws RemoteException, so each wrapper takes its catch path.
        IUartService dead = (IUartService) Proxy.newProxyInstance(IUartService.class.getClassLoader(),
                new Class<?>[] {IUartService.class}, (p, method, args) -> {
                    throw new RemoteException("uart service died");
                });
        ReflectionHelpers.setStaticField(MstarManager.class, "remoteService", dead);
        try {
            // The fallbacks differ by wrapper: false, -1 for the port and the DTV channel, 0 for
            // the counts and the format, and an array of 13 zero bytes for the build version.
            assertFalse(m.setFRCMute(1));
            assertFalse(m.getPortStatus(0));
            assertEquals(-1, m.getCurrentPort());
            assertEquals(0, m.getAuto3DFormat());
            assertEquals(0, m.getCECNumber());
            assertEquals(0, m.sendIRCodeToCEC(1, 2));
            assertEquals(-1, m.setDTVChannel(3));
            assertArrayEquals(new byte[13], m.getMstarBuildVer());

            // no uart service to be found at all
            ReflectionHelpers.setStaticField(MstarManager.class, "remoteService", null);
            // With the cached field null and the registry empty, a new manager can't find the
            // service. It falls back the same way, and getHdcpKey returns 289 zero bytes.
            ShadowServiceManager.clear();
            MstarManager none = new MstarManager();
            assertFalse(none.setFRCMute(1));
            assertEquals(-1, none.getCurrentPort());
            assertArrayEquals(new byte[289], none.getHdcpKey());
        } finally {
            ReflectionHelpers.setStaticField(MstarManager.class, "remoteService", live);
        }
    }
}
