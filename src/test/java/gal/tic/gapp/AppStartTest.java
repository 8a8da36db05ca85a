/*
 * Checks that Robolectric starts the manifest's application as GLPIClass, and that once ServerTest
 * starts the content providers, time-zone rules load.
 */
package gal.tic.gapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import gal.tic.gapp.controlador.GLPIClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

import testsupport.ServerTest;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void hostCreatesApplicationAndTimeZoneProvider() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GLPIClass);
        // Must run before the ZoneId lookup below, which needs the provider's time-zone data.
        ServerTest.startContentProviders();
        // The provider initialised the time-zone data from the app's assets.
        ZonedDateTime madrid = LocalDateTime.of(2024, 7, 1, 12, 0).atZone(ZoneId.of("Europe/Madrid"));
        // July falls in Madrid's summer time, UTC+2, so the offset is 2 times 3600 = 7200 seconds.
        assertEquals(7200, madrid.getOffset().getTotalSeconds());
    }
}
