package kr.co.milaro.apm.mobile;

import java.net.URI;

/**
 * The mall's address. DOMAIN is read once from the system property "apm.domain", which points the
 * app at another server (the stand-in one of the tests); without it the mall's own address stands.
 */
public class Constants {
    public static final String DOMAIN = System.getProperty("apm.domain", "http://apm.example:8080");
    public static final String HOST = URI.create(DOMAIN).getHost();

    public static void Log(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
