/*
 * Compares version strings and parses numbers that fall back to 0 instead of throwing.
 */
package kr.co.milaro.utils;

public class Util {

    // 버전명 비교
    public static boolean isRequired(String installedVersion, String reqVersion) {
        // Only the first two dot segments count, and any difference returns true: ("1.2.9",
        // "1.2.0") gives false and ("1.3.0", "1.2.9") gives true. Each string needs at least one
        // dot, or the [1] index throws.
        String[] installedArray = installedVersion.split("\\.");
        String[] reqArray = reqVersion.split("\\.");

        int installedMajor = parseInt(installedArray[0]);
        int reqMajor = parseInt(reqArray[0]);
        int installedMinor = parseInt(installedArray[1]);
        int reqMinor = parseInt(reqArray[1]);

        // 앞의 두 자리가 모두 같을 때만 false
        return !(installedMajor == reqMajor && installedMinor == reqMinor);
    }

    public static int parseInt(String value) {
        int parseValue = 0;
        // Blank input returns 0 without parsing. Padded text such as " 5" fails parseInt and also
        // returns 0.
        if (value != null && !value.trim().equals("")) {
            try {
                parseValue = Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
        }
        return parseValue;
    }

    public static long parseLong(String value) {
        long parseValue = 0;
        if (value != null && !value.trim().equals("")) {
            try {
                parseValue = Long.parseLong(value);
            } catch (NumberFormatException e) {
            }
        }
        return parseValue;
    }

}
