/*
 * Checks that the Glide cache key of StrippedGlideUrl is the URL without its query string. The
 * same image fetched with different signature or expiry parameters, or with none, therefore maps
 * to one cache entry.
 */
package com.briririo.smarthome.business.workbench.messagecenter.bean;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StrippedGlideUrlTest {

    @Test
    public void cacheKeyDropsTheQuerySoSignedUrlsShareOneEntry() throws Exception {
        String first = new StrippedGlideUrl(new URL("https://host/img/a.jpg?sig=1&exp=2")).getCacheKey();
        // A different query value and a different number of parameters must still give the same
        // key.
        String second = new StrippedGlideUrl(new URL("https://host/img/a.jpg?sig=9")).getCacheKey();
        String plain = new StrippedGlideUrl(new URL("https://host/img/a.jpg")).getCacheKey();

        assertEquals("https://host/img/a.jpg", first);
        assertEquals(first, second);
        assertEquals(first, plain);
    }
}
