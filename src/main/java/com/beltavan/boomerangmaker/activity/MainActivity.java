/*
 * Hosts the video-editing screens and handles consent, ads, runtime permissions, in-app updates
 * and billing around them. After consent is gathered, ads may be started, the chooser screen is
 * shown and a billing client is built. Once billing connects, a chain of async calls runs in a
 * fixed order: subscription purchases are queried, then one-time purchases, then product details
 * for both kinds. That chain sets the static pro flag and the shared PriceFormatter prices, and
 * launchPurchase later reads the cached details. The editing steps move through fragment
 * callbacks: choosing leads to a permission check, then saving, then cutting, then editing, each
 * pushed onto the back stack. Each resume checks for an immediate app update.
 */
package com.beltavan.boomerangmaker.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.ump.FormError;
import com.google.common.collect.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.beltavan.boomerangmaker.MyApplication;
import com.beltavan.boomerangmaker.R;
import com.beltavan.boomerangmaker.fragment.ChooserFragment;
import com.beltavan.boomerangmaker.util.ConsentManager;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.boomerang.AnalyticsHelper;
import app.boomerang.CacheFileUtils;
import app.boomerang.Preferences;
import app.boomerang.PriceFormatter;
import app.cutter.CutterFragment;
import app.cutter.EditorFragment;
import app.cutter.SaveVideoFragment;
import ads.InterstitialAdManager;
import ads.RewardedAdManager;
import permission.PermissionState;

/**
 * Acts as the host for all four fragment callback interfaces, so each fragment hands its result
 * back here and this activity decides which fragment comes next.
 */
public class MainActivity extends AppCompatActivity implements SaveVideoFragment.OnFileSavedListener, EditorFragment.EditorHost, ChooserFragment.ChooserListener, CutterFragment.OnTrimListener {

    /**
     * Static, so other classes can read it without a reference to this activity; the purchase
     * callbacks set it to true and updateUi copies it into Preferences.
     */
    public static boolean isPro = false;
    public static long lastRatingTime = 0;
    public static boolean hasRated = false;
    /**
     * These two are overwritten on each purchase a query loop visits, so after a loop they hold
     * whatever the last purchase examined set.
     */
    private boolean autoRenewing = false;
    private String purchasedProductId = "";
    /**
     * Filled by both product-detail callbacks and cleared only in initBillingClient;
     * launchPurchase searches it by product id, so a purchase can only start after the details
     * query has returned.
     */
    private final List<ProductDetails> productDetailsList = new ArrayList<>();
    /**
     * Checked by connectBilling to skip a second startConnection, and reset to false in both
     * connection callbacks.
     */
    private boolean connectionInProgress = false;
    /**
     * Counts reconnect attempts after a disconnect; it drives the backoff delay and is reset to
     * zero once setup finishes.
     */
    private int retryCount = 0;

    private AppUpdateManager appUpdateManager;
    private PriceStatusListener uiListener;
    private PurchaseCompletedListener purchaseCallback;

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED; handleUpdateResult receives the outcome of the update
     * flow.
     */
    private final ActivityResultLauncher<IntentSenderRequest> updateResultLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartIntentSenderForResult(), this::handleUpdateResult);

    /**
     * Held in one field so that the same instance registered in checkForUpdates can later be
     * unregistered in onPause and onDestroy.
     */
    private final InstallStateUpdatedListener installStateListener = this::handleInstallState;
    /**
     * Retry counters are kept per product type, so in-app and subscription detail queries each get
     * their own budget of three retries.
     */
    private int productQueryRetries = 0;  // retry counter for in-app product queries
    private int subsQueryRetries = 0;
    /**
     * Passed to the BillingClient builder; every purchase made through launchBillingFlow reports
     * back through onPurchasesUpdated.
     */
    PurchasesUpdatedListener purchasesUpdatedListener = this::onPurchasesUpdated;
    /**
     * Rebuilt on each requestPermissions call with only the permissions still missing;
     * onRequestPermissionsResult marks each entry granted or not.
     */
    ArrayList<PermissionState> permissionStates = new ArrayList<>();
    private BillingClient billingClient;

    /**
     * Called from onConsentGathered once the consent flow ends, whatever its outcome.
     */
    private void setupMainScreen() {

        // Safety check: Don't proceed if context/activity is no longer valid

        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Clear cached files to free up storage

        clearCacheFiles(this);

        // Allow vector drawables from resources

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);


        // Configure the Action Bar / Toolbar

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Safely inject ChooserFragment (The "Trim/Select Video" step)

        // Check if it exists first to avoid adding it twice on rotation/resume

        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            try {
                // Final check right before committing
                if (!isFinishing() && !isDestroyed()) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, new ChooserFragment())
                            .commit();
                }
            } catch (IllegalStateException e) {
                Log.e("MainActivity", "Error adding ChooserFragment: " + e.getMessage());
            }
        }

        // Handle Error Messages: In case the activity was restarted due to an error

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String error = extras.getString("error");
            if (error != null) {
                findViewById(R.id.container).setVisibility(View.GONE);
                findViewById(R.id.errorView).setVisibility(View.VISIBLE);
                ((EditText) findViewById(R.id.message)).setText(error);
            }
        }

        // Re-initialize Billing: Ensuring the user is still flagged as Pro

        initBillingClient();
    }

    /**
     * Any exception from the temp-dir lookup or the deletion is printed and swallowed, so callers
     * such as the back handler always continue.
     */
    public static void clearCacheFiles(Context context) {
        try {
            deleteRecursively(CacheFileUtils.getTempDir(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first and stops at the first failure, returning false. Null and a path that is
     * neither a file nor a directory also give false. Example: a directory holding a.txt and
     * sub/b.txt has b.txt, then sub, then a.txt removed (in the order list() returns them) before
     * the directory itself.
     */
    public static boolean deleteRecursively(File file) {
        if (file == null) return false;
        if (file.isDirectory()) {
            // list() returns null on an I/O error; the loop is then skipped and the final delete
            // fails if the directory still has contents.
            String[] children = file.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteRecursively(new File(file, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }
            return file.delete();
        } else if (file.isFile()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Maps the four billing codes the user can act on to localized text; any other code falls back
     * to a plain message that includes the raw number.
     */
    private String billingErrorMessage(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return getString(R.string.message_billing_service_disconnected);
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                return getString(R.string.message_billing_network_error);
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return getString(R.string.message_billing_already_owned);
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return getString(R.string.message_billing_cancelled);
        }
        return "Unexpected response code: " + responseCode;
    }

    /**
     * Collects only the storage or media permissions not yet granted for this API level. Example:
     * on API 30 both write and read external storage may be added; on API 31–32 only read; on API
     * 33 and up only READ_MEDIA_VIDEO.
     */
    private void requestPermissions() {

        permissionStates.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int readVideoPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO);
            if (readVideoPermission != PackageManager.PERMISSION_GRANTED) {
                PermissionState p = new PermissionState(Manifest.permission.READ_MEDIA_VIDEO, false);
                permissionStates.add(p);
            }
        } else {
            int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            // Write access is requested only up to API 30 (Build.VERSION_CODES.R).
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    PermissionState p1 = new PermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
                    permissionStates.add(p1);
                }
            }
            if (readPermission != PackageManager.PERMISSION_GRANTED) {
                PermissionState p = new PermissionState(Manifest.permission.READ_EXTERNAL_STORAGE, false);
                permissionStates.add(p);
            }
        }
        // An empty list leaves the array null, which routes straight to the main menu without a
        // system prompt.
        String[] permissionsToRequest = permissionStates.isEmpty() ? null : new String[permissionStates.size()];
        if (permissionStates.size() != 0) {
            for (int i = 0; i < permissionStates.size(); i++) {
                permissionsToRequest[i] = permissionStates.get(i).getPermission();
            }
        }
        if (permissionsToRequest != null) {
            // The request code 100 is the one onRequestPermissionsResult checks.
            ActivityCompat.requestPermissions(MainActivity.this, permissionsToRequest, 100);
        } else {
            showMainMenu();
        }
    }

    void setLoading(boolean isLoading) {
    }

    /**
     * Retries a failed details query only for SERVICE_TIMEOUT or ERROR; other failure codes fall
     * through with no retry and no message. Each type gets up to three retries, so at most four
     * queries per type before the error dialog.
     */
    private void retryQueryProducts(BillingResult billingResult, boolean isInApp) {
        int maxRetries = 3;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT
                || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {

            if (isInApp && productQueryRetries < maxRetries) {
                productQueryRetries++;
                // Retrying calls queryInAppDetails again, whose callback may land back here on a
                // further failure; the counter is what ends that loop.
                ImmutableList<QueryProductDetailsParams.Product> inAppProducts = ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("com.beltavan.purchase.forever")
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                );
                queryInAppDetails(inAppProducts);
            } else if (!isInApp && subsQueryRetries < maxRetries) {
                subsQueryRetries++;
                // The subscription retry rebuilds its own product list; it covers two subscription
                // ids, not the three that queryProducts asks for.
                ImmutableList<QueryProductDetailsParams.Product> subsProducts = ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("com.beltavan.subscription")
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build(),
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("com.beltavan.oneyear")
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()
                );
                querySubsDetails(subsProducts);
            } else {
                // Reached once the retries for that type are used up; the failure is logged to
                // analytics and shown to the user.
                AnalyticsHelper.logException(new Exception(billingResult.getDebugMessage()));
                showError("Failed to query inventory: " + billingResult);
            }
        }
    }

    /**
     * Last of the purchase checks in the chain. Any purchased one-time product with at least one
     * product id marks the user pro. Only an OK result continues on to queryProducts; any other
     * result ends the chain here.
     */
    private void onInAppPurchasesQueried(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // help check if they've bought in-app purchase for any product
                    if (!purchase.getProducts().isEmpty()) {
                        purchasedProductId = purchase.getProducts().get(0);
                        autoRenewing = true;
                        isPro = true;
                        Log.e("MainActivity", "onQueryPurchasesResponse: isPro" + isPro);
                    }
                } else {
                    purchasedProductId = "";
                    autoRenewing = false;
                }
            }
            queryProducts();
        }
    }

    /**
     * First step after billing connects. A purchased subscription marks the user pro; this method
     * only ever sets isPro to true, never back to false. Only an OK result moves on to the
     * one-time purchase query.
     */
    private void onSubsPurchasesQueried(BillingResult billingResult, List<Purchase> purchases) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.getProducts().isEmpty()) {
                        purchasedProductId = purchase.getProducts().get(0);
                        autoRenewing = true;
                        isPro = true;
                        Log.e("MainActivity", "onQueryPurchasesResponse: isPro" + isPro);
                    }
                } else {
                    purchasedProductId = "";
                    autoRenewing = false;
                }
            }
            queryPurchases();
        }
    }

    /**
     * Starts an immediate update when one is available and allowed. An update already in progress
     * (DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) is resumed the same way, so a user who left
     * mid-update is sent back into it. A failed task does nothing.
     */
    private void handleUpdateCheck(Task<AppUpdateInfo> task) {
        if (task.isSuccessful()) {
            AppUpdateInfo info = task.getResult();
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    appUpdateManager.startUpdateFlowForResult(info, updateResultLauncher, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                try {
                    appUpdateManager.startUpdateFlowForResult(info, updateResultLauncher, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build());
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Closes the activity when the update flow is cancelled or returns RESULT_FIRST_USER, so the
     * app is not used while skipping an immediate update; RESULT_OK leaves it open.
     */
    private void handleUpdateResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_CANCELED) {
            finish();
        } else if (result.getResultCode() == RESULT_FIRST_USER) {
            finish();
        }
    }

    /**
     * Used for the flexible update path: once the download reports DOWNLOADED, the install is
     * completed.
     */
    private void handleInstallState(InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            completeFlexibleUpdate();
        }
    }

    /**
     * Adds each in-app product to the cached list and records the currency code and the lifetime
     * price in PriceFormatter. On a non-OK result or a null list, the query is handed to the retry
     * logic as an in-app query.
     */
    private void onInAppDetailsLoaded(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {

        List<ProductDetails> fetchedDetailsList = productDetailsResult.getProductDetailsList();
        Log.d("testing", "prodInApp " + fetchedDetailsList);

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && fetchedDetailsList != null) {
            for (ProductDetails productDetail : fetchedDetailsList) {
                Log.d("testing", "Product ID: " + productDetail.getProductId());
                Log.d("testing", "Product title: " + productDetail.getTitle());
                Log.d("testing", "Product price: " + productDetail.getDescription());

                productDetailsList.add(productDetail);

                // The currency comes only from the one-time offer; the subscription callback
                // reuses this shared value when it parses its prices.
                PriceFormatter.currency = productDetail.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();

                if (productDetail.getProductId().equals("com.beltavan.purchase.forever")) {
                    // Micros are divided by one million to get the display amount; for example,
                    // 4_990_000 micros becomes the string "4.99", and stripping whitespace, commas
                    // and the currency code leaves a string that BigDecimal can parse.
                    String pricesub = "" + (productDetail.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000.0);
                    PriceFormatter.lifetimePrice = new BigDecimal(pricesub.replace(PriceFormatter.currency, "").replaceAll("\\s+", "").replace(",", ""));
                    PriceFormatter.items.add(PriceFormatter.lifetimePrice);
                }
            }
        } else {
            retryQueryProducts(billingResult, true);
        }
    }

    /**
     * Caches each subscription's details and stores the weekly, monthly or yearly price by product
     * id, using the first paid pricing phase from getPriceMicros. A non-OK result goes to the
     * retry logic as a subscription query.
     */
    private void onSubsDetailsLoaded(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
        List<ProductDetails> fetchedDetailsList = productDetailsResult.getProductDetailsList();

        Log.d("testing", "prodSub " + fetchedDetailsList.toString());

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (ProductDetails productDetail : fetchedDetailsList) {

                Log.d("testing", "Product ID: " + productDetail.getProductId());
                Log.d("testing", "Product title: " + productDetail.getTitle());
                Log.d("testing", "Product price: " + productDetail.getDescription());
                productDetailsList.add(productDetail);

                if (productDetail.getProductId().equals("com.beltavan.weekly")) {
                    // Example: a first paid phase of 2_990_000 micros gives 2.99, which is stored
                    // as the weekly price and appended to PriceFormatter.items.
                    String pricesub = "" + (getPriceMicros(productDetail).longValue() / 1000000.0);
                    PriceFormatter.weeklyPrice = new BigDecimal(pricesub.replace(PriceFormatter.currency, "").replaceAll("\\s+", "").replace(",", ""));
                    PriceFormatter.items.add(PriceFormatter.weeklyPrice);
                } else if (productDetail.getProductId().equals("com.beltavan.subscription")) {
                    String pricesub = "" + (getPriceMicros(productDetail).longValue() / 1000000.0);
                    PriceFormatter.monthlyPrice = new BigDecimal(pricesub.replace(PriceFormatter.currency, "").replaceAll("\\s+", "").replace(",", ""));
                    PriceFormatter.items.add(PriceFormatter.monthlyPrice);
                } else if (productDetail.getProductId().equals("com.beltavan.oneyear")) {
                    String pricesub = "" + (getPriceMicros(productDetail).longValue() / 1000000.0);
                    PriceFormatter.yearlyPrice = new BigDecimal(pricesub.replace(PriceFormatter.currency, "").replaceAll("\\s+", "").replace(",", ""));
                    PriceFormatter.items.add(PriceFormatter.yearlyPrice);
                }
            }
        } else {
            retryQueryProducts(billingResult, false);
        }
    }

    /**
     * Receives the result of each purchase started by launchPurchase. A non-OK code shows a short
     * toast. On OK, each purchase is acknowledged first, then pro is granted only if it is in
     * PURCHASED state and its first product id is one of the four known ones.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Toast.makeText(MainActivity.this, billingErrorMessage(billingResult.getResponseCode()), Toast.LENGTH_SHORT).show();
            setLoading(false);
        } else if (purchases != null) {
            for (Purchase purchase : purchases) {
                // Runs before the state check, so pending purchases also reach
                // acknowledgePurchase, which skips any that are already acknowledged.
                acknowledgePurchase(purchase);
                List<String> productIds = purchase.getProducts();
                if (!productIds.isEmpty() && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (productIds.get(0).equals("com.beltavan.weekly") || productIds.get(0).equals("com.beltavan.subscription") || purchase.getProducts().get(0).equals("com.beltavan.oneyear") || purchase.getProducts().get(0).equals("com.beltavan.purchase.forever")) {
                        Toast.makeText(MainActivity.this, getString(R.string.message_purchase_successful), Toast.LENGTH_SHORT).show();
                        MainActivity.isPro = true;
                        Preferences.setPro(true);
                        this.autoRenewing = purchase.isAutoRenewing();
                        String pId = productIds.get(0);
                        this.purchasedProductId = pId;
                        // Analytics and the completion callback fire only when a screen has
                        // registered through setPurchaseCallback; the pro flag and preference are
                        // set either way.
                        if (purchaseCallback != null) {
                            AnalyticsHelper.logPurchase(pId);
                            purchaseCallback.onPurchaseCompleted();
                        }
                        setLoading(false);
                    }
                }
            }
        }
    }

    /**
     * A consent error is only logged; whether ads start depends on canRequestAds alone, and the
     * main screen is set up in every case.
     */
    private void onConsentGathered(FormError error) {
        if (error != null) {
            Log.e("MainActivity", "Consent gathering error: " + error.getMessage());
        }
        
        // If can request ads, initialize them (personalized or non-personalized based on user consent)
        if (ConsentManager.getInstance().canRequestAds(this)) {
            Log.d("MainActivity", "Can request ads - initializing (personalized or non-personalized based on consent)");
            initAds();
        } else {
            Log.d("MainActivity", "Cannot request ads - consent form error or not available");
        }
        
        // Proceed to setup the main screen
        setupMainScreen();
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * The settings screen is opened before the dialog is dismissed.
     */
    private void openSettingsFromDialog(DialogInterface dialog, int id) {
        openAppSettings();
        dialog.dismiss();
    }

    /**
     * completeUpdate triggers installation of the already-downloaded update.
     */
    private void completeFlexibleUpdate() {
        Toast.makeText(this, "An update has just been downloaded.", Toast.LENGTH_SHORT).show();
        appUpdateManager.completeUpdate();
    }

    //initialize ads
    private void initAds() {
        try {
            // Check if activity is still valid before initializing ads
            if (isFinishing() || isDestroyed()) {
                Log.w("MainActivity", "Activity is finishing/destroyed, skipping ad initialization");
                return;
            }

            // Check if application instance is available
            if (getApplication() == null) {
                Log.e("MainActivity", "Application is null, cannot initialize ads");
                return;
            }

            // Initialize the ads SDK
            MyApplication.initializeAds((MyApplication) getApplication());

            try {    // Preload rewarded ad
                if (!RewardedAdManager.loading && RewardedAdManager.rewardedAd == null) {
                    RewardedAdManager.loadRewarded(this, false);
                }
            } catch (Exception e) {
                Log.e("MainActivity", "Error loading reward ads: " + e.getMessage());
            }

            try {
                // Preload interstitial ad
                if (!InterstitialAdManager.loading && InterstitialAdManager.interstitialAd == null) {
                    InterstitialAdManager.loadInterstitial(this);
                }
            } catch (Exception e) {
                Log.e("MainActivity", "Error loading interstitial ads: " + e.getMessage());
            }

            Log.d("MainActivity", "Ads initialized successfully");
        } catch (Exception e) {
            Log.e("MainActivity", "Error initializing ads: " + e.getMessage());
        }
    }

    /**
     * Shown when a permission is denied and no rationale is to be shown. The positive button opens
     * this app's system settings page; the negative one only closes the dialog.
     */
    private void showPermissionDialog() {
        try {
            // Check if activity is still valid before showing dialog
            if (isFinishing() || isDestroyed()) {
                Log.w("MainActivity", "Activity is finishing/destroyed, cannot show permission dialog");
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.app_name));
            builder.setMessage(Html.fromHtml("<p>Dear User, </p><p>Seems like you have <b>\"Denied\"</b> the minimum requirement permission to access more features of application.</p><p>You must have to <b>\"Allow\"</b> all permission. We will not share your data with anyone else.</p><p>Do you want to enable all requirement permission ?</p><p>Go To : Settings >> App > " + getResources().getString(R.string.app_name) + " Permissions : Allow ALL" + "</p>", Html.FROM_HTML_MODE_LEGACY));

            builder.setPositiveButton("Allow All", (dialog, which) -> openSettingsFromDialog(dialog, which));

            builder.setNegativeButton("Remind Me Later", (dialog, which) -> dismissDialog(dialog, which));
            
            // Final check before showing dialog
            if (!isFinishing() && !isDestroyed()) {
                builder.show();
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error showing permission dialog: " + e.getMessage());
        }
    }

    /**
     * Builds a new client on each call, enabling pending purchases for one-time products. Clearing
     * productDetailsList first keeps the details query that follows connection from adding
     * duplicates. Called from setupMainScreen and loadPrices.
     */
    private void initBillingClient() {

        PendingPurchasesParams params = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();

        productDetailsList.clear();

        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases(params)
                .setListener(purchasesUpdatedListener)
                .build();

        connectBilling();
    }

    /**
     * Updates only the first entry whose permission matches; results for permissions not in the
     * list are ignored.
     */
    private void markPermissionResult(String permission, int result) {
        if (this.permissionStates != null) {
            for (PermissionState ps : this.permissionStates) {
                if (ps.getPermission().equals(permission)) {
                    ps.setGranted(result == PackageManager.PERMISSION_GRANTED);
                    break;
                }
            }
        }
    }


    /**
     * The analytics event is logged even when the activity is finishing; only the fragment change
     * is skipped. The save screen is pushed onto the back stack.
     */
    private void showMainMenu() {
        AnalyticsHelper.logMainMenuShown();
        if (isFinishing() || isDestroyed()) {
            return;
        }
        showFragment(new SaveVideoFragment());
    }

    /**
     * Returns true only when every tracked entry is granted, so an empty list counts as granted.
     * When some are denied and shouldShowRationale is false, the settings dialog is shown as a
     * side effect and false is returned.
     */
    private boolean allPermissionsGranted(boolean shouldShowRationale) {
        boolean all = true;
        if (this.permissionStates == null) {
            return false;
        }
        for (PermissionState ps : this.permissionStates) {
            if (!ps.isGranted()) {
                all = false;
            }
        }
        if (all) {
            return true;
        }
        if (!shouldShowRationale) {
            showPermissionDialog();
        }
        return false;
    }

    /**
     * Connection is asynchronous. A successful setup starts the purchase-query chain, while a
     * disconnect schedules a retry with growing delay on the main thread.
     */
    void connectBilling() {
        if (this.connectionInProgress) {
            return;
        }

        billingClient.startConnection(new BillingClientStateListener() {
            private void retryConnection() {
                connectBilling(); // Retry the connection
            }

            @Override
            public void onBillingServiceDisconnected() {
                connectionInProgress = false;
                if (retryCount < 5) {
                    retryCount++;
                    // The delay doubles with each attempt: 2 s, 4 s, 8 s, 16 s, then 32 s on the
                    // fifth; after five attempts no further retry is scheduled.
                    long retryDelay = (long) (Math.pow(2.0, retryCount) * 1000.0);
                    new Handler(Looper.getMainLooper()).postDelayed(this::retryConnection, retryDelay);
                } else {
                    Log.d("testing", "Max retry attempts reached. Cannot establish connection.");
                }
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                connectionInProgress = false;
                // Resetting here means a later disconnect starts again from the 2 s delay.
                retryCount = 0;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("testing", "Connected");
                    // Subscription purchases are queried first; their callback triggers the
                    // one-time purchase query, which in turn triggers the product details queries.
                    querySubsPurchases();
                }
            }
        });
    }

    /**
     * Called by the editor host contract: the listener is stored first so that updateUi can reach
     * it, then the billing client is rebuilt, which reruns the whole query chain.
     */
    @Override
    public void loadPrices(MainActivity.PriceStatusListener listener) {
        setUiListener(listener);
        initBillingClient();
    }

    public void setPurchaseCallback(PurchaseCompletedListener listener) {
        this.purchaseCallback = listener;
    }

    /**
     * Needs a ready client and product details already cached by the query chain; otherwise it
     * logs or toasts and returns. The call only starts the purchase UI, and the outcome arrives in
     * onPurchasesUpdated.
     */
    @Override
    public void launchPurchase(String productId, String productType) {

        try {
            if (isFinishing() || isDestroyed()) {
                Log.w("MainActivity", "Activity is finishing/destroyed, cannot start billing flow");
                setLoading(false);
                return;
            }

            // Check if billing client is ready
            if (billingClient == null || !billingClient.isReady()) {
                Log.e("MainActivity", "Billing client is not ready");
                Toast.makeText(this, "Billing not available. Please try again.", Toast.LENGTH_SHORT).show();
                setLoading(false);
                return;
            }

            setLoading(true);
            ProductDetails pd = null;
            for (ProductDetails p : this.productDetailsList) {
                if (p.getProductId().equals(productId)) {
                    pd = p;
                    break;
                }
            }
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            if (pd != null) {
                BillingFlowParams.ProductDetailsParams.Builder productParamsBuilder = BillingFlowParams.ProductDetailsParams
                        .newBuilder()
                        .setProductDetails(pd);
                
                if (!Objects.equals(productType, BillingClient.ProductType.INAPP)) {
                    if (pd.getSubscriptionOfferDetails() != null && !pd.getSubscriptionOfferDetails().isEmpty()) {
                        // Subscriptions need an offer token, and the first offer in the list is
                        // used. One-time products are sent without a token.
                        String offerToken = pd.getSubscriptionOfferDetails().get(0).getOfferToken();
                        productParamsBuilder.setOfferToken(offerToken);
                    }
                }
                productDetailsParamsList.add(productParamsBuilder.build());
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();

                if (!isFinishing() && !isDestroyed()) {
                    BillingResult result = billingClient.launchBillingFlow(this, billingFlowParams);
                    // This code reports only whether the flow could be launched, not whether the
                    // user bought anything.
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.e("MainActivity", "Error launching billing flow: " + result.getDebugMessage());
                        setLoading(false);
                    }
                } else {
                    Log.w("MainActivity", "Activity state changed, cannot launch billing flow");
                    setLoading(false);
                }
            } else {
                Log.e("MainActivity", "Product details not found for sku: " + productId);
                setLoading(false);
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error in billing flow: " + e.getMessage());
            setLoading(false);
            Toast.makeText(this, "Purchase error. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    public void setUiListener(MainActivity.PriceStatusListener listener) {
        this.uiListener = listener;
    }

    /**
     * Sends the in-app and subscription detail queries, which complete asynchronously. updateUi
     * runs right after both requests are dispatched, so it reads whatever PriceFormatter already
     * holds rather than waiting for these callbacks.
     */
    void queryProducts() {

        Log.d("testing", "Querying Products");
        ImmutableList<QueryProductDetailsParams.Product> inAppProducts = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder().setProductId("com.beltavan.purchase.forever").setProductType(BillingClient.ProductType.INAPP).build());

        ImmutableList<QueryProductDetailsParams.Product> subsProducts = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder().setProductId("com.beltavan.weekly").setProductType(BillingClient.ProductType.SUBS).build(), QueryProductDetailsParams.Product.newBuilder().setProductId("com.beltavan.subscription").setProductType(BillingClient.ProductType.SUBS).build(), QueryProductDetailsParams.Product.newBuilder().setProductId("com.beltavan.oneyear").setProductType(BillingClient.ProductType.SUBS).build());

        queryInAppDetails(inAppProducts);
        querySubsDetails(subsProducts);
        updateUi();
        setLoading(false);
        Log.d("testing", "prod ");
    }

    private void queryInAppDetails(ImmutableList<QueryProductDetailsParams.Product> productList) {
        // Results go to onInAppDetailsLoaded, which may loop back through retryQueryProducts.
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(productList).build(), this::onInAppDetailsLoaded);
    }

    private void querySubsDetails(ImmutableList<QueryProductDetailsParams.Product> productList) {
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(productList).build(), this::onSubsDetailsLoaded);
    }

    /**
     * Each call replaces the container and pushes a back-stack entry, which the back handler
     * counts. Any exception, such as a commit after state was saved, is printed and the screen
     * stays as it was.
     */
    public void showFragment(Fragment frag) {
        try {
            Objects.requireNonNull(frag);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, frag);
            ft.addToBackStack(null);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onChosen() {
        requestPermissionsFlow();
    }

    /**
     * Reports prices as unavailable when the item list is empty or any of the four prices is still
     * null, and as loaded only when all four are set. It also writes the current pro flag to
     * Preferences, whether or not a listener is set.
     */
    public void updateUi() {
        if (this.uiListener != null) {
            if (PriceFormatter.items.isEmpty() || PriceFormatter.weeklyPrice == null || PriceFormatter.monthlyPrice == null || PriceFormatter.yearlyPrice == null || PriceFormatter.lifetimePrice == null) {
                this.uiListener.onPricesUnavailable();
            } else {
                this.uiListener.onPricesLoaded();
            }
        }
        Log.e("MainActivity", "updateUi:isPro " + isPro);
        Preferences.setPro(isPro);
    }

    /**
     * Returns the first paid pricing phase of the first subscription offer, checking at most two
     * phases. Example: a free-trial phase of 0 micros followed by 4_990_000 gives 4_990_000. A
     * null argument or no paid phase gives 0.
     */
    public Long getPriceMicros(ProductDetails pDetail) {
        List<ProductDetails.PricingPhase> pricingPhasesSub = null;
        if (pDetail != null) {
            pricingPhasesSub = pDetail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
        }
        if (pricingPhasesSub == null) {
            return 0L;
        }
        if (!pricingPhasesSub.isEmpty()) {
            if (pricingPhasesSub.get(0).getPriceAmountMicros() > 0 && !pricingPhasesSub.get(0).getFormattedPrice().toLowerCase(Locale.getDefault()).equals("free")) {
                return Long.valueOf(pricingPhasesSub.get(0).getPriceAmountMicros());
            }
            if (pricingPhasesSub.size() > 1 && pricingPhasesSub.get(1).getPriceAmountMicros() > 0 && !pricingPhasesSub.get(1).getFormattedPrice().toLowerCase(Locale.getDefault()).equals("free")) {
                return Long.valueOf(pricingPhasesSub.get(1).getPriceAmountMicros());
            }
        }
        return 0L;
    }

    /**
     * Opens the system app-details page for this package, where the user can grant permissions by
     * hand.
     */
    public void openAppSettings() {
        Intent i = new Intent();
        i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        i.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(i);
    }

    /**
     * Passes the trimmed video's uri and duration as arguments to a new editor screen, pushed onto
     * the back stack.
     */
    @Override
    public void onTrimmed(String uri, Long duration) {
        Bundle bundle = new Bundle();
        bundle.putString("uri", uri);
        bundle.putLong("duration", duration);
        EditorFragment editorFragment = new EditorFragment();
        editorFragment.setArguments(bundle);
        showFragment(editorFragment);
    }

    /**
     * Resets the stored trim range to the full clip (0 to 1, not trimmed) before opening the
     * cutter, so it starts untrimmed for the newly saved file.
     */
    @Override
    public void onFileSaved(String outputPath) {
        Preferences.putFloat("START_TRIM", 0.0f);
        Preferences.putFloat("END_TRIM", 1.0f);
        Preferences.putBoolean("IS_TRIM", false);
        Bundle bundle = new Bundle();
        bundle.putString("uri", outputPath);
        CutterFragment cutterFragment = new CutterFragment();
        cutterFragment.setArguments(bundle);
        showFragment(cutterFragment);
    }

    /**
     * Setup order matters: Preferences must be initialized before consent starts, because the
     * steps that follow consent read and write them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // From API 30 the window draws behind the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }

        // Back pops a fragment only when more than one entry is stacked. The chooser is not on the
        // back stack, so from the save screen (one entry) back clears the cache and exits, while
        // from the cutter (two entries) it returns to the save screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Check if we are on the main chooser screen or a sub-fragment
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    getSupportFragmentManager().popBackStack(); // Pop back if current fragment is stacked
                } else {
                    // Exit the app, but ensure cache is cleared first
                    clearCacheFiles(MainActivity.this);
                    finish();
                }
            }
        });

        final View content = getWindow().getDecorView();
        // The listener adds keep-screen-on once the decor view is attached, then removes itself so
        // it runs only once.
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (content.isAttachedToWindow()) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        Preferences.initialize(getApplicationContext());

        FirebaseAnalytics.getInstance(this);

        // Consent is gathered asynchronously; ads, the main screen and billing all start from
        // onConsentGathered.
        ConsentManager.getInstance().gatherConsent(this, error -> onConsentGathered(error));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The same listener instance is unregistered here and in onPause; onResume creates a new
        // manager and registers it again.
        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(installStateListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(installStateListener);
        }
    }

    /**
     * Marks each result in permissionStates. The rationale flag is overwritten on each pass, so it
     * ends up holding the value for the last permission in the array. Only when all are granted is
     * the list cleared and the main menu shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            boolean shouldShowRequestPermissionRationale = false;
            for (int i = 0; i < permissions.length; i++) {
                markPermissionResult(permissions[i], grantResults[i]);
                shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
            }
            if (allPermissionsGranted(shouldShowRequestPermissionRationale)) {
                permissionStates.clear();
                showMainMenu();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The update check runs on every resume, so returning from a cancelled update flow or from
        // settings triggers it again.
        checkForUpdates();
    }

    /**
     * Creates a fresh manager each time, and the install listener is registered on that new
     * instance.
     */
    private void checkForUpdates() {
        appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.getAppUpdateInfo().addOnCompleteListener(task -> handleUpdateCheck(task));
        appUpdateManager.registerListener(installStateListener);
    }

    /**
     * Only unacknowledged purchases are sent; the result goes to logAcknowledgeResult.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> logAcknowledgeResult(billingResult));
        }
    }

    private static void logAcknowledgeResult(BillingResult result) {
        result.getResponseCode();
    }

    /**
     * Checks that the activity is still usable both before building and again before showing,
     * since the message can come from an async billing callback.
     */
    void showAlert(String message) {
        try {
            // Final check for valid context before showing alert
            if (isFinishing() || isDestroyed()) {
                Log.w("MainActivity", "Activity is finishing/destroyed, cannot show alert: " + message);
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            builder.setNeutralButton("OK", null);
            Log.d("MainActivity", "Showing alert dialog: " + message);
            Dialog dialog = builder.create();

            if (!isFinishing() && !isDestroyed()) {
                dialog.show();
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error showing alert dialog: " + e.getMessage());
        }
    }

    /**
     * Protected entry point used by onChosen, so the permission step runs through a single method.
     */
    protected void requestPermissionsFlow() {
        requestPermissions();
    }

    /**
     * Adds an "Error: " prefix and shows the text in the plain alert dialog.
     */
    void showError(String s) {
        showAlert("Error: " + s);
    }

    /**
     * Starts the purchase-query chain for subscriptions; it is called only after billing setup
     * succeeds.
     */
    private void querySubsPurchases() {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (billingResult, purchases) -> onSubsPurchasesQueried(billingResult, purchases));
    }

    /**
     * Second step of the chain, run only after the subscription query returns OK.
     */
    private void queryPurchases() {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (billingResult, purchases) -> {
            onInAppPurchasesQueried(billingResult, purchases);
        });
    }

    /**
     * updateUi calls exactly one of these two methods on the stored listener, depending on whether
     * all four prices are set.
     */
    public interface PriceStatusListener {
        void onPricesUnavailable();

        void onPricesLoaded();
    }

    /**
     * Called from onPurchasesUpdated after a known product is purchased, when a screen has
     * registered through setPurchaseCallback.
     */
    public interface PurchaseCompletedListener {
        void onPurchaseCompleted();
    }
}
