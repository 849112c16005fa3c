/*
 * Runs one fingerprint check and reports it as the activity's result. onCreate first presets a
 * cancelled result, then starts authentication with a callback. Each callback ends the activity,
 * and only success first overwrites the result. The CancellationSignal field ties the sensor
 * request to the activity's life, so onDestroy stops a request that is still waiting.
 */
package kr.co.milaro.apm.mobile;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

/**
 * Asks the fingerprint sensor for one touch. Ends with result 200 when it is recognised, with
 * RESULT_CANCELED when it is not, on an error, or when the user leaves.
 */
public class FingerprintRecognitionActivity extends Activity {
    public static final int RESULT_RECOGNIZED = 200;

    private final CancellationSignal cancellationSignal = new CancellationSignal();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint);
        // Preset so that leaving by back, or any finish without success, reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        // No crypto object, flags 0 and a null handler, so the callbacks come on the main thread.
        fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                setResult(RESULT_RECOGNIZED);
                finish();
            }

            @Override
            public void onAuthenticationFailed() {
                // Called for each unrecognised touch, so finishing here allows only one attempt.
                finish();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                finish();
            }
        }, null);
    }

    @Override
    protected void onDestroy() {
        // Stops the pending authentication so the sensor stops listening once the activity is
        // gone.
        cancellationSignal.cancel();
        super.onDestroy();
    }
}
