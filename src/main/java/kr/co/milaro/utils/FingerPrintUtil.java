package kr.co.milaro.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

/**
 * Whether the device can log in by fingerprint: a sensor, and a secure lock with enrolled
 * fingerprints.
 */
public class FingerPrintUtil {
    private final FingerprintManager fingerprintManager;
    private final KeyguardManager keyguardManager;

    public FingerPrintUtil(Context context) {
        fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    public boolean isFingerHardWare() {
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }

    public boolean isFingerPassCode() {
        return keyguardManager.isKeyguardSecure() && fingerprintManager.hasEnrolledFingerprints();
    }
}
