/*
 * Push providers, each carrying the one-letter code sent as pushServiceType in device requests.
 */
package kr.co.milaro.api;

public enum PushServiceType {
    FIREBASE("F"),
    BAIDU("B");

    private String serviceType;

    PushServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getServiceType() { return this.serviceType; }
}
