/*
 * Verifies that Robolectric boots the app with ZApplication as its Application and that startup
 * logged a MobileAds line naming the package.
 */
package com.fenrato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZApplicationTest {
    @Test
    public void appStartInitializesAds() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ZApplication);
        // get(0) throws if no MobileAds line was logged, which also fails the test.
        assertEquals("initialized for com.fenrato", ShadowLog.getLogsForTag("MobileAds").get(0).msg);
    }
}
