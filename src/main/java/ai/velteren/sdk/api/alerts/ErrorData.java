/*
 * Immutable error report made of a domain name and a numeric code, as received by
 * SessionInfoListener.onError.
 */
package ai.velteren.sdk.api.alerts;

public class ErrorData {
    private final String domain;
    private final int code;

    public ErrorData(String domain, int code) {
        this.domain = domain;
        this.code = code;
    }

    public String getDomain() {
        return domain;
    }

    public int getCode() {
        return code;
    }
}
