/*
 * Requests a media handle for track 111 before and after redeeming a coupon. The first reply is a
 * 30-second preview marked not to be cached. After the coupon, the reply may be cached and its
 * handle URL serves the whole file.
 */
package com.elveto.playanywhere_backend_v3.managers.comm;

import com.elveto.SermonsNLIM.AppRule;
import com.elveto.SermonsNLIM.TestApp;
import com.elveto.playanywhere_backend_v3.config.Configuration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** Track 111 of Add Content's catalogue: a preview, neither cached nor downloaded, until the coupon GRACE-SPRING grants album 11. */
@RunWith(RobolectricTestRunner.class)
public class MediaStreamingManagerTest {
    @Rule
    public AppRule app = new AppRule();

    private static Map<Object, Object> handle(long trackId) {
        MediaStreamingManager manager = new MediaStreamingManager();
        manager.setMediaId(trackId);
        // The supported formats are one comma-separated setting, sent as separate values.
        manager.setFormats(Configuration.getContentSupportTypes().split(","));
        return manager.webServiceCallExecution("MediaHandle.py", "Create", "json-rpc");
    }

    @Test
    public void handleForATrackNotOwnedIsAPreviewUntilACouponGrantsIt() throws Exception {
        TestApp.signIn();
        Map<?, ?> preview = handle(111);
        // do_not_cache sits inside data and is a string, but limit_duration is read from the top
        // level of the reply.
        assertEquals("true", ((Map<?, ?>) preview.get("data")).get("do_not_cache"));
        assertEquals("30", preview.get("limit_duration"));
        // The coupon redemption must answer 200 before the second handle request, or that request
        // would still be a preview.
        assertEquals("200", new CouponReadManager("GRACE-SPRING").webServiceCallExecution("Coupon.py", "Read", "jsonrpc")
                .get("code").toString());
        Map<?, ?> granted = (Map<?, ?>) handle(111).get("data");
        assertEquals("false", granted.get("do_not_cache"));
        HttpURLConnection media = (HttpURLConnection) new URL((String) granted.get("handle")).openConnection();
        assertEquals(200, media.getResponseCode());
        assertEquals("audio/mp3", media.getContentType());
        // The served length equals the file on disk, so the full track is delivered, not a cut
        // preview.
        assertEquals(new File("stubs/server/media/tracks/sermon.mp3").length(), media.getContentLengthLong());
    }
}
