/*
 * Follows the live sessions of both client roles against the test server. A broadcaster's start
 * sends an enter report that carries the seconds saved under "cost", starts costTimer, and on end
 * sends a quit and resets the saved seconds to "0". An audience keeps a watch time per broadcaster
 * in the "audience_inline_time" preferences: a leftover value is sent as a quit before the new
 * enter, and a saver thread replaces it until the watch ends. Background work finishes
 * asynchronously, so the tests poll with StandIns.await.
 */
package com.sensetime.sensear;

import static com.sensetime.sensear.StandIns.authorizedService;
import static com.sensetime.sensear.StandIns.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.sensetime.sensear.constant.ApiKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SenseArClientSessionTest {

    @Test
    public void aBroadcastStartsItsTimerAndAQuitResetsTheDuration() throws Exception {
        SenseArMaterialService service = authorizedService();
        final SenseArBroadcasterClient broadcaster = new SenseArBroadcasterClient();
        broadcaster.id = "b-start";
        service.configureClientWithType(SenseArClient.Type.Broadcaster, broadcaster);
        // The "cost" entry holds the previous broadcast's seconds as a string.
        final SharedPreferences seconds = SenseArBroadcasterClient.sharedPreferences;
        seconds.edit().putString("cost", "95").commit();

        broadcaster.broadcastStart();
        assertTrue(broadcaster.isActive());
        StandIns.serverSaw("/sensear/v1/broadcaster/enter", "\"broadcaster_id\":\"b-start\"",
                "\"last_broadcast_seconds\":\"95\"");
        // costTimer is set asynchronously after the enter request, so the test waits for it.
        StandIns.await(() -> broadcaster.costTimer != null);

        // The value is seeded again so that the reset to "0" on end can be seen.
        seconds.edit().putString("cost", "95").commit();
        broadcaster.broadcastEnd();
        assertFalse(broadcaster.isActive());
        StandIns.await(() -> broadcaster.costTimer == null && "0".equals(seconds.getString("cost", null)));
        StandIns.serverSaw("/sensear/v1/broadcaster/quit", "\"user_id\":\"b-start\"");
    }

    @Test
    public void aFailedQuitStillStopsTheTimerAndTheNextBroadcastStartsANewOne() throws Exception {
        SenseArMaterialService service = authorizedService();
        final SenseArBroadcasterClient broadcaster = new SenseArBroadcasterClient();
        broadcaster.id = "b-fail";
        service.configureClientWithType(SenseArClient.Type.Broadcaster, broadcaster);
        broadcaster.broadcastStart();
        StandIns.await(() -> broadcaster.costTimer != null);

        String server = ApiKeys.baseUrl;
        // The missing path makes the quit request fail while the rest of the flow runs.
        ApiKeys.baseUrl = server + "/missing";
        try {
            broadcaster.broadcastEnd();
            StandIns.await(() -> broadcaster.costTimer == null);
        } finally {
            // Restoring the address in finally keeps later tests on the working server.
            ApiKeys.baseUrl = server;
        }
        // A second start after a failed quit must create a new timer, not find the old one.
        broadcaster.broadcastStart();
        StandIns.await(() -> broadcaster.costTimer != null);
        broadcaster.broadcastEnd();
        StandIns.await(() -> broadcaster.costTimer == null);
    }

    @Test
    public void aWatchResendsAnUnfinishedWatchTimeAndEndsWithAQuit() throws Exception {
        authorizedService();
        final SharedPreferences times = context().getSharedPreferences("audience_inline_time",
                Context.MODE_PRIVATE);
        // A value left from an unfinished watch of b-watch must be sent before the new session's
        // enter.
        times.edit().putString("b-watch", "123456").commit();
        SenseArAudienceClient audience = new SenseArAudienceClient(context());
        audience.id = "f-watch";

        audience.watchBroadcastStart("b-watch");
        assertTrue(audience.isActive());
        // The leftover 123456 goes out as the duration of a fans/quit request before the
        // fans/enter.
        StandIns.serverSaw("/sensear/v1/fans/quit", "\"user_id\":\"b-watch\"", "\"duration\":123456");
        StandIns.serverSaw("/sensear/v1/fans/enter", "\"broadcaster_id\":\"b-watch\"", "\"fan_id\":\"f-watch\"");
        StandIns.await(() -> times.contains("b-watch"));
        // The saver thread has replaced the leftover with the current session's time.
        assertNotEquals("123456", times.getString("b-watch", null));

        audience.watchBroadcastEnd();
        assertFalse(audience.isActive());
        // The quit at the end carries a duration of -1.
        StandIns.serverSaw("/sensear/v1/fans/quit", "\"user_id\":\"b-watch\"", "\"duration\":-1");
        // Waiting for the saver thread to finish keeps it from writing the entry back after the
        // removal.
        StandIns.await(() -> !times.contains("b-watch") && !savingWatchTime());
    }

    /**
     * Whether an audience client's watch-time saver thread is still running.
     */
    private static boolean savingWatchTime() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Names with "$" belong to nested or anonymous classes of SenseArAudienceClient,
                // so any thread running inside such a run method counts as a saver.
                if (frame.getClassName().startsWith(SenseArAudienceClient.class.getName() + "$")
                        && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }
}
