/*
 * Builds and checks SHA-1 signatures, written as lowercase hex. signQuery joins the parameters
 * into a URL-encoded query, leaving out the "sign" entry, and hashes the query with the secret
 * appended. verifySignature hashes the data entry with the secret appended and compares the result
 * to the "sign" entry.
 */
package com.sensetime.sensear.codec;

import com.sensetime.sensear.constant.ApiKeys;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;

public class SignUtils {
    private static String signKey = "sign";
    private static String charset = "UTF-8";

    /**
     * Pairs follow the map's iteration order; keys are not encoded, while values are URL-encoded
     * as UTF-8 and nulls become empty, so {a=1, b="x y"} gives "a=1&b=x+y".
     */
    public static String buildQuery(Map<String, Object> params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        if (params == null || params.isEmpty()) {
            return query.toString();
        }

        Iterator<Map.Entry<String, Object>> iter = params.entrySet().iterator();
        Map.Entry<String, Object> entry;
        while (iter.hasNext()) {
            entry = iter.next();
            String key = entry.getKey();
            String value = entry.getValue() == null ? "" : entry.getValue().toString();
            if (!key.equals(signKey)) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(key).append('=').append(URLEncoder.encode(value, charset));
            }
        }

        return query.toString();
    }


    public static String signQuery(Map<String, Object> params, String secret) throws UnsupportedEncodingException {
        String query = buildQuery(params);
        return sha1(query + secret);
    }


    public static boolean verifySignature(Map<String, Object> dataToVerify, String secret){
        String sign = (String) dataToVerify.get(signKey);
        if(sign == null || sign.isEmpty()) return false; // no signature present: rejected
        // The match is exact and case-sensitive against the 40-character lowercase hex digest.
        return sha1(dataToVerify.get(ApiKeys.dataKey) + secret).equals(sign);
    }

    public static String toHex(byte[] hash) {
        String ret = "";
        String hex = "";
        for (int n = 0; n < hash.length; n++) {
            // Masking with 0xFF turns the signed byte into 0..255, so -1 becomes "ff"; single
            // digits are padded, so 10 becomes "0a".
            hex = Integer.toHexString(hash[n] & 0XFF);
            ret += hex.length() == 1 ? "0" + hex : hex;
        }
        return ret;
    }

    public static String sha1(String src) {
        byte[] hash = null;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(src.getBytes(charset));
            hash = sha.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return toHex(hash);
    }
}
