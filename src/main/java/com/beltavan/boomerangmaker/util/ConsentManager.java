package com.beltavan.boomerangmaker.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Lazily created singleton; getInstance is not synchronized, so it should only be called from one
 * thread.
 */
public class ConsentManager {
    private static final String TAG = "ConsentManager";
    private static ConsentManager instance;
    /**
     * Replaced on every call that takes a context, so callbacks read whichever instance was stored
     * last.
     */
    private ConsentInformation consentInformation;
    /**
     * Cached after any successful load and reused by showPrivacyOptionsForm.
     */
    private ConsentForm consentForm;

    private ConsentManager() {
    }

    public static ConsentManager getInstance() {
        if (instance == null) {
            instance = new ConsentManager();
        }
        return instance;
    }

    /**
     * Gather consent from user
     *
     * @param activity The activity to use for the consent form
     * @param callback The callback to be called after consent is gathered
     */
    public void gatherConsent(Activity activity, ConsentCallback callback) {
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);

        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity)
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                .build();

        // Create consent request parameters with debug settings
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setConsentDebugSettings(debugSettings)
                .setTagForUnderAgeOfConsent(false)
                .build();

        // Each path ends in one onResult call: null when no form is available or consent is not
        // required, the error on an update or load failure, or the form error after the form is
        // dismissed.
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> {
                    // Consent info updated successfully
                    Log.d(TAG, "Consent info update successful");

                    if (consentInformation.isConsentFormAvailable()) {
                        loadConsentForm(activity, callback);
                    } else {
                        Log.d(TAG, "No consent form available");
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }
                },
                error -> {
                    // Consent info update failed
                    Log.e(TAG, "Consent info update failed: " + error.getMessage());
                    if (callback != null) {
                        callback.onResult(error);
                    }
                }
        );
    }

    /**
     * Load consent form
     *
     * @param activity The activity to use for the consent form
     * @param callback The callback to be called after consent is gathered
     */

    private void loadConsentForm(Activity activity, ConsentCallback callback) {
        UserMessagingPlatform.loadConsentForm(
                activity,
                form -> {
                    consentForm = form;
                    Log.d(TAG, "Consent form loaded successfully");

                    // The form is shown only when the status is REQUIRED; other statuses finish
                    // with onResult(null), but the loaded form stays cached.
                    if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                        showConsentForm(activity, callback);
                    } else {
                        Log.d(TAG, "Consent not required. Status: " + consentInformation.getConsentStatus());
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }
                },
                error -> {
                    Log.e(TAG, "Failed to load consent form: " + error.getMessage());
                    if (callback != null) {
                        callback.onResult(error);
                    }
                }
        );
    }

    /**
     * Show consent form
     *
     * @param activity The activity to use for the consent form
     * @param callback The callback to be called after consent is gathered
     */
    private void showConsentForm(Activity activity, ConsentCallback callback) {
        // A missing form finishes like a success: the callback gets null, not an error.
        if (consentForm == null) {
            Log.e(TAG, "Consent form is null, cannot show");
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }

        consentForm.show(
                activity,
                formError -> {
                    // After dismissal a new form is loaded with a null callback, so that reload
                    // never reports to the caller; the caller gets formError once (null on
                    // success).
                    if (formError != null) {
                        // Form was closed with an error
                        Log.e(TAG, "Consent form error: " + formError.getMessage());
                    } else {
                        // Form was closed successfully
                        Log.d(TAG, "Consent form dismissed. Status: " + consentInformation.getConsentStatus());
                    }

                    // Load a new form
                    loadConsentForm(activity, null);

                    // Call callback with the form error result
                    if (callback != null) {
                        callback.onResult(formError);
                    }
                }
        );
    }

    /**
     * Check if consent status allows ad requests
     *
     * @param context Application context
     * @return true if ads can be requested, false otherwise
     */
    public boolean canRequestAds(Context context) {
        // Fetched again from the context, replacing the instance stored by gatherConsent.
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
        return consentInformation.canRequestAds();
    }

    /**
     * Check if privacy options are required
     *
     * @param context Application context
     * @return true if privacy options are required, false otherwise
     */
    public boolean isPrivacyOptionsRequired(Context context) {
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
        return consentInformation.getPrivacyOptionsRequirementStatus() ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * Show privacy options form
     *
     * @param activity The activity to use for the privacy options form
     * @param callback The callback to be called after form is dismissed
     */
    public void showPrivacyOptionsForm(Activity activity, PrivacyFormCallback callback) {
        // Reuses the form cached by gatherConsent; otherwise one is loaded, cached, then shown.
        // A shown form is spent, so the cache is cleared when it is dismissed and the next call
        // loads a new one.
        if (consentForm != null) {
            consentForm.show(
                    activity,
                    formError -> {
                        consentForm = null;
                        if (formError != null) {
                            Log.e(TAG, "Privacy options form error: " + formError.getMessage());
                        }
                        if (callback != null) {
                            callback.onConsentFormDismissed(formError);
                        }
                    }
            );
        } else {
            // Load the form first if it's not already loaded
            UserMessagingPlatform.loadConsentForm(
                    activity,
                    form -> {
                        consentForm = form;

                        form.show(
                                activity,
                                formError -> {
                                    consentForm = null;
                                    if (formError != null) {
                                        Log.e(TAG, "Privacy options form error: " + formError.getMessage());
                                    }
                                    if (callback != null) {
                                        callback.onConsentFormDismissed(formError);
                                    }
                                }
                        );
                    },
                    error -> {
                        Log.e(TAG, "Failed to load privacy options form: " + error.getMessage());
                        if (callback != null) {
                            // A load failure comes through the same dismissal callback, so callers
                            // see load and show errors the same way.
                            callback.onConsentFormDismissed(error);
                        }
                    }
            );
        }
    }

    /**
     * Get the current consent status
     *
     * @param context Application context
     * @return The consent status
     */
    public int getConsentStatus(Context context) {
        // Returns one of the ConsentInformation.ConsentStatus int constants, such as REQUIRED.
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
        return consentInformation.getConsentStatus();
    }

    /**
     * Reset consent for testing purposes
     *
     * @param context Application context
     */
    public void resetConsentForTesting(Context context) {
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
        // Clears the stored consent state; a consentForm already cached in this manager is kept.
        consentInformation.reset();
        Log.d(TAG, "Consent reset for testing");
    }

    /**
     * Callback interface for consent gathering
     */
    public interface ConsentCallback {
        void onResult(FormError formError);
    }

    /**
     * Callback interface for privacy form
     */
    public interface PrivacyFormCallback {
        void onConsentFormDismissed(FormError formError);
    }
}
