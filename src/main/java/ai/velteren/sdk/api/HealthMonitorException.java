/*
 * Unchecked SDK error whose message joins the domain and the code with a space, so domain "DEVICE"
 * and code 14 give "DEVICE 14"; the getters return both parts.
 */
package ai.velteren.sdk.api;

/**
 * Unchecked error of the SDK, identified by its domain (for example "SESSION") and its error code
 * within that domain.
 */
public class HealthMonitorException extends RuntimeException {
    private final String domain;
    private final int errorCode;

    public HealthMonitorException(String domain, int errorCode) {
        super(domain + " " + errorCode);
        this.domain = domain;
        this.errorCode = errorCode;
    }

    public String getDomain() {
        return domain;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
