/*
 * Holds the fixed strings for requests to the sig-cap service: the OS name sent when resuming, the
 * User-Agent, and the HMAC key, algorithm and header names that CBAuthorizedGsonRequestHMAC uses
 * to sign requests.
 */
package com.elrito;

/**
 * Constants of the sig-cap client. Never instantiated.
 */
public final class CBConfig {

    /**
     * Sent as osName in the body of POST /users/resume.
     */
    public static final String OS_NAME = "Android";

    /**
     * User-Agent of every request to the sig-cap service.
     */
    public static final String REQ_USER_AGENT = "ScanBizCardESC/1.0 (Android)";

    /**
     * CBAuthorizedGsonRequestHMAC signs METHOD + "\n" + path-and-query + "\n" + timestamp, where
     * path-and-query is the raw path of the request URL followed by "?" and its raw query when it
     * has one, and timestamp is the epoch milliseconds sent in HMAC_TIMESTAMP_HEADER. The signature
     * is the Base64 (standard alphabet, padded, no line breaks) of the HMAC_ALGORITHM digest keyed
     * with HMAC_KEY as UTF-8 bytes, sent in HMAC_SIGNATURE_HEADER. Example: GET
     * https://svc.sigcap.example/v1_6/settings/oauth?isCbGmailApp=true at 1700000000000 signs
     * "GET\n/v1_6/settings/oauth?isCbGmailApp=true\n1700000000000".
     */
    public static final String HMAC_KEY = "sigcap-esc-android-7f3c9a51d2e84b06";
    /**
     * A JCA algorithm name, passed both to Mac.getInstance and to SecretKeySpec, so the key and
     * the Mac always agree.
     */
    public static final String HMAC_ALGORITHM = "HmacSHA256";
    /**
     * The timestamp header must carry the same value as the timestamp inside the signed text, or
     * the signature will not match.
     */
    public static final String HMAC_SIGNATURE_HEADER = "CB-Signature";
    public static final String HMAC_TIMESTAMP_HEADER = "CB-Timestamp";

    private CBConfig() {
    }
}
