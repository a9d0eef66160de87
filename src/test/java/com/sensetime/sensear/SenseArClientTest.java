/*
 * Checks the mapping from a server type name to client types and how a client instance matches a
 * type.
 */
package com.sensetime.sensear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SenseArClientTest {

    @Test
    public void liveNamesBothLiveTypesAndSetsTheirReportFlag() {
        // "live" maps to Broadcaster then Audience, and the flag is stored on each enum constant,
        // so a later call with false clears it for both.
        ArrayList<SenseArClient.Type> types = SenseArClient.Type.getClientType("live", true);
        assertEquals(Arrays.asList(SenseArClient.Type.Broadcaster, SenseArClient.Type.Audience), types);
        assertTrue(SenseArClient.Type.Audience.getIsReport());
        SenseArClient.Type.getClientType("live", false);
        assertFalse(SenseArClient.Type.Broadcaster.getIsReport());
        // An unknown type name returns null, not an empty list.
        assertNull(SenseArClient.Type.getClientType("radio", true));
    }

    @Test
    public void aTypeMatchesOnlyItsExactClientClass() {
        assertTrue(new SenseArShortVideoClient().matchesType(SenseArClient.Type.ShortVideo));
        assertFalse(new SenseArBroadcasterClient().matchesType(SenseArClient.Type.ShortVideo));
        // An anonymous subclass of the broadcaster client fails to match, so the check compares
        // the exact class rather than using instanceof.
        assertFalse(new SenseArBroadcasterClient() { }.matchesType(SenseArClient.Type.Broadcaster));
    }
}
