/*
 * Calls SplashActivity's private isNewerVersion through reflection, on an activity built with its
 * constructor and never started, to fix how it compares version strings.
 */
package com.briririo.smarthome.business.launch;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SplashActivityVersionTest {

    @Test
    public void offersAnUpdateOnlyForAHigherKnownVersion() throws Exception {
        Method isNewer = SplashActivity.class.getDeclaredMethod("isNewerVersion", String.class, String.class);
        isNewer.setAccessible(true);
        SplashActivity splash = new SplashActivity();

        // Parts compare as numbers, not text, so 10 beats 9; a longer version is newer only when
        // an extra part is non-zero.
        assertEquals(true, isNewer.invoke(splash, "1.2.9", "1.2.10"));
        assertEquals(true, isNewer.invoke(splash, "1.2", "1.2.0.1"));
        assertEquals(false, isNewer.invoke(splash, "1.10.0", "1.9.9"));
        assertEquals(false, isNewer.invoke(splash, "1.2", "1.2.0"));
        // An all-zero version on either side gives false, even where a plain numeric comparison
        // would say newer.
        assertEquals(false, isNewer.invoke(splash, "0.0.0.0", "9.9.9"));
        assertEquals(false, isNewer.invoke(splash, "1.0.0", "0.0.0.0"));
    }
}
