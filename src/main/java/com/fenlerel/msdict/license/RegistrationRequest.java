package com.fenlerel.msdict.license;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Registers the app with a licence key: sends the key to the licence server through an
 * {@link ActivationThread} and, when the server accepts it, stores it in the {@link TrialManager}.
 * The outcome goes back to the activity on its main thread.
 */
public class RegistrationRequest {

    /**
     * An activity that starts a registration and hears its outcome.
     */
    public interface ActivityProvider {
        Activity getHostActivity();

        void onRegistrationResult(boolean success);
    }

    private final ActivityProvider provider;

    public RegistrationRequest(ActivityProvider provider) {
        this.provider = provider;
    }

    public void submit(final String key) {
        Activity activity = provider.getHostActivity();
        final TrialManager trial = TrialManager.getInstance();
        // Without a trial manager the failure comes back at once, on the caller's thread.
        if (trial == null) {
            provider.onRegistrationResult(false);
            return;
        }
        // The listener is called on the request thread; both results are posted here to reach the
        // main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new ActivationThread(activity, new ResultListener() {
            @Override
            public void onResult(final int rc) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The key is stored before the activity is told, and only when the server
                        // answers 0.
                        if (rc == 0) {
                            trial.setLicenseKey(key);
                        }
                        provider.onRegistrationResult(rc == 0);
                    }
                });
            }

            @Override
            public void onError(Throwable error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        provider.onRegistrationResult(false);
                    }
                });
            }
        }, key, null, trial.getCurrentSerial(), trial.getProductId(), trial.getPlatformId(),
                false).start();
    }
}
