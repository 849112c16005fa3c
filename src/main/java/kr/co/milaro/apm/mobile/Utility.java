/*
 * Static helpers for a timestamp string, an MD5-based string digest, a one-button alert and an
 * installed-package check.
 */
package kr.co.milaro.apm.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

class Utility {

    /**
     * Returns 14 digits from year to second, with a 24-hour hour, in the device's default time
     * zone.
     */
    public static String getyyyyMMddHHmmss() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        java.util.Date newdate = new java.util.Date();

        return(sdf.format(newdate));
    }

    /**
     * Hashes input with MD5 and writes the 16 digest bytes as 32 lowercase hex characters. That
     * hex text is then Base64-encoded with flags 0 (Base64.DEFAULT). Input must be non-null, and
     * if MD5 is unavailable the result is "".
     */
    public static  String   encrypt(String input)
    {
        String output = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.reset();
            md.update(input.getBytes());

            byte[] digestBytes = md.digest();
            StringBuffer sb;
            sb = new StringBuffer();

            for (int i=0; i<digestBytes.length; i++) {
                // Masking with 0xff turns a negative byte such as -1 into 255 ("ff"). A byte of 10
                // gives "a", which is padded below to "0a" so every byte takes two characters.
                String temp = Integer.toHexString(digestBytes[i] & 0xff);

                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                sb.append(temp);
            }
            output = sb.toString();
            output = new String(Base64.encode(output.getBytes(), 0));
        } catch (NoSuchAlgorithmException e) {
        }
        return output;
    }

    public static void AlertDialog(String title, String msg, Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(msg);
        // A null listener means OK just dismisses the dialog.
        alert.setPositiveButton(android.R.string.ok, null);
        alert.setTitle(title);
        alert.show();
    }

    /**
     * Returns false only on NameNotFoundException, and true whenever getPackageInfo finds the
     * package.
     */
    public static boolean isPackageInstalled(Context context, String pkg) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
