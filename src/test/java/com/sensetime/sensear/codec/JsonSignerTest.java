/*
 * Tests SignUtils query signing and JsonSigner.parseAndVerify. The verifier accepts a reply only
 * when its sign equals the SHA-1 of its data, serialized again with object keys sorted, followed
 * by the key.
 */
package com.sensetime.sensear.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonSignerTest {
    private static final String KEY = "secret";

    @Test
    public void signsTheSortedEncodedQueryWithTheKey() throws Exception {
        TreeMap<String, Object> params = new TreeMap<>();
        params.put("timestamp", 12);
        params.put("data", "{\"a\":\"b c\"}");
        params.put("appKey", "app");
        // Keys come out sorted and values are form-encoded. The space in the JSON becomes + and
        // the quotes, braces and colon become percent escapes.
        String query = "appKey=app&data=%7B%22a%22%3A%22b+c%22%7D&timestamp=12";
        assertEquals(query, SignUtils.buildQuery(params));
        // The signature is the SHA-1 of the encoded query with the key appended.
        assertEquals(SignUtils.sha1(query + KEY), SignUtils.signQuery(params, KEY));
    }

    @Test
    public void acceptsOnlyAReplySignedOverItsSortedData() throws Exception {
        String data = "[{\"name\":\"Hats\",\"group_id\":\"g1\",\"rank\":2}]";
        // The sign covers group_id, name and rank in alphabetical order, not in the order the
        // reply text lists them.
        String sign = SignUtils.sha1("[{\"group_id\":\"g1\",\"name\":\"Hats\",\"rank\":2}]" + KEY);
        String reply = "{\"status\":\"OK\",\"data\":" + data + ",\"sign\":\"" + sign + "\"}";
        JSONObject verified = JsonSigner.parseAndVerify(reply, KEY);
        assertNotNull(verified);
        assertEquals("g1", verified.getJSONArray("data").getJSONObject(0).getString("group_id"));

        // Changed data, a different key or a missing sign each yield null.
        assertNull(JsonSigner.parseAndVerify(reply.replace("Hats", "Caps"), KEY));
        assertNull(JsonSigner.parseAndVerify(reply, "other"));
        assertNull(JsonSigner.parseAndVerify("{\"status\":\"OK\",\"data\":" + data + "}", KEY));

        String object = "{\"result_code\":0,\"id\":\"m\"}";
        String objectSign = SignUtils.sha1("{\"id\":\"m\",\"result_code\":0}" + KEY);
        assertNotNull(JsonSigner.parseAndVerify(
                "{\"status\":\"OK\",\"data\":" + object + ",\"sign\":\"" + objectSign + "\"}", KEY));

        // Sorting reaches objects nested inside arrays, while the order of array elements stays as
        // given.
        String nested = "{\"tags\":[\"a\",{\"y\":1,\"x\":true}],\"id\":\"m\"}";
        String nestedSign = SignUtils.sha1("{\"id\":\"m\",\"tags\":[\"a\",{\"x\":true,\"y\":1}]}" + KEY);
        assertNotNull(JsonSigner.parseAndVerify(
                "{\"status\":\"OK\",\"data\":" + nested + ",\"sign\":\"" + nestedSign + "\"}", KEY));
        assertNotNull(JsonSigner.parseAndVerify("{\"status\":\"OK\",\"data\":[" + nested + "],\"sign\":\""
                + SignUtils.sha1("[{\"id\":\"m\",\"tags\":[\"a\",{\"x\":true,\"y\":1}]}]" + KEY) + "\"}", KEY));
    }

    @Test
    public void passesAReplyWithoutDataUnchecked() {
        // With no data field there is nothing to check, so even a null key passes, and a leading
        // newline is accepted.
        assertNotNull(JsonSigner.parseAndVerify("\n{\"status\":\"OK\",\"sign_key\":\"k\"}", null));
        // Null input or text that is not JSON gives null instead of throwing.
        assertNull(JsonSigner.parseAndVerify(null, KEY));
        assertNull(JsonSigner.parseAndVerify("not json", KEY));
    }
}
