/*
 * Runs a screen where the user buys an in-app product that turns ads off, showing either their VK
 * profile or the device's ANDROID_ID. onCreate finds the views, starts a Checkout billing session,
 * creates its purchase flow and loads the inventory, and InventoryCallback then unlocks the
 * activate button. A tap on activate makes a new UUID, posts a pre-purchase record to the pay API
 * and launches the purchase. The billing result comes back through onActivityResult to
 * PurchaseCallback. On success the purchase details are posted, the "is_amk" preference is set and
 * the process restarts into MainActivity.
 */
package com.valnerix.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.valnerix.android.BuildConfig;
import com.valnerix.android.R;
import com.valnerix.android.app.App;
import com.valnerix.android.helper.Helper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DisableAdsActivity extends AppCompatActivity implements View.OnClickListener {
    private Helper helper;
    private ProgressBar progressBar;
    private ImageView btnCancel, cover;
    private FrameLayout btnActivate;
    private TextView txtActivate, fullName, userId;
    private final String TAG = DisableAdsActivity.class.getSimpleName();
    /**
     * Built when the field is initialised, from the application's shared billing object. It does
     * nothing until initializeComponents calls start on it.
     */
    private final ActivityCheckout mCheckout = Checkout.forActivity(this, App.get().getBilling());
    private Inventory mInventory;
    /**
     * Stays false until InventoryCallback.onLoaded runs, so taps on activate before then are
     * ignored without any message.
     */
    private boolean isPaymentLoaded = false;
    /**
     * A new value is made on each activate tap, and sendPayRequest sends it as developer_payload.
     */
    private String uuid;
    private String deviceID;
    private SharedPreferences pref;
    private String photo200, name, surname;
    private LinearLayout secPlaylist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags are added before super.onCreate and setContentView, so they are in place
        // before the layout is inflated.
        setWindowFlag();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disable_ads);
        // Must run before powerOff and isVkAuthorize, because both read pref and views that are
        // only assigned here.
        initializeComponents();
        powerOff();
        setOnClickListeners(btnCancel, btnActivate);
        setActionBarTextColor();
        setStatusBarTextColor();
        isVkAuthorize();
        getDeviceID();
    }

    private void powerOff() {
        // vk_enable defaults to false, so the section stays hidden unless the flag was stored as
        // true. INVISIBLE keeps the section's space in the layout.
        if (!pref.getBoolean("vk_enable", false)) {
            secPlaylist.setVisibility(View.INVISIBLE);
        }
    }

    private void isVkAuthorize() {
        // The literal "default" marks that no VK user id was saved. In that case the device's
        // ANDROID_ID is shown in place of a profile.
        if (!pref.getString("user_id", "default").equals("default")) {
            setData();
        } else {
            String idNotLogin = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            userId.setText("id " + idNotLogin);
        }
    }

    private void setWindowFlag() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    private void getDeviceID() {
        deviceID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    private void setStatusBarTextColor() {
        // The light status bar flag only exists from API 23, so older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setSystemBarTheme(this, false);
        }
    }

    private void setActionBarTextColor() {
        View view = getWindow().getDecorView();
        // Resetting to 0 clears every earlier UI flag, so the next call leaves only the light
        // navigation bar flag set and does not add to old flags.
        view.setSystemUiVisibility(0);
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    public static void setSystemBarTheme(final Activity activity, final boolean isDark) {
        final int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Reads the current flags so the others survive. With isDark false the light-status flag
        // is ORed in next to the navigation flag set in setActionBarTextColor. With isDark true it
        // is masked out.
        activity.getWindow().getDecorView().setSystemUiVisibility(isDark ? (flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : (flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
    }

    private void setData() {
        // Asks for the saved user with the photo_200 field, using the stored access token and user
        // id. Both fall back to "default" if they are missing.
        VKRequest request = VKApi.users().get(VKParameters.from(VKApiConst.FIELDS, "photo_200", VKApiConst.COUNT, 1, VKApiConst.ACCESS_TOKEN, pref.getString("access_token", "default"), VKApiConst.OWNER_ID, pref.getString("user_id", "default")));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    // Takes the first entry of the "response" array. A missing key throws, and the
                    // catch below leaves the layout texts unchanged and name and surname null.
                    JSONObject jsonObject = response.json.getJSONArray("response").getJSONObject(0);
                    photo200 = jsonObject.getString("photo_200");
                    name = jsonObject.getString("first_name");
                    surname = jsonObject.getString("last_name");
                    fullName.setText(name + " " + surname);
                    userId.setText("id " + pref.getString("user_id", "default"));
                    Glide.with(DisableAdsActivity.this).load(photo200).into(cover);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
            }
        });
    }

    private void setOnClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    private void initializeComponents() {
        helper = Helper.getInstance(this);
        progressBar = findViewById(R.id.prog_snackbar);
        btnCancel = findViewById(R.id.btn_cancel);
        btnActivate = findViewById(R.id.btn_activate);
        txtActivate = findViewById(R.id.txt_activate);
        cover = findViewById(R.id.cover);
        fullName = findViewById(R.id.full_name);
        userId = findViewById(R.id.user_id);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        secPlaylist = findViewById(R.id.sec_amk);

        // The session is started before the purchase flow and the inventory are created from it.
        mCheckout.start();
        mCheckout.createPurchaseFlow(new PurchaseCallback());

        mInventory = mCheckout.makeInventory();
        // Loads all owned purchases plus the details of the single IN_APP SKU, and
        // InventoryCallback is told when loading ends.
        mInventory.load(Inventory.Request.create()
                .loadAllPurchases()
                .loadSkus(ProductTypes.IN_APP, "player.frogomusic"), new InventoryCallback());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_activate:
                if (helper.isNetworkReady()) {
                    if (isPaymentLoaded) {
                        generateUUID();
                        // whenReady runs the listener once billing is connected. sendPayRequest
                        // goes out just before the purchase is launched, and the purchase call
                        // passes null as its payload argument.
                        mCheckout.whenReady(new Checkout.EmptyListener() {
                            @Override
                            public void onReady(@Nonnull BillingRequests requests) {
                                sendPayRequest();
                                requests.purchase(ProductTypes.IN_APP, "player.frogomusic", null, mCheckout.getPurchaseFlow());
                            }
                        });
                        // The spinner replaces the label for a fixed 1500 ms, whatever the billing
                        // outcome, and then the label comes back.
                        progressBar.setVisibility(View.VISIBLE);
                        txtActivate.setVisibility(View.GONE);
                        new Handler().postDelayed(() -> {
                            progressBar.setVisibility(View.GONE);
                            txtActivate.setVisibility(View.VISIBLE);
                        }, 1500);
                    }
                } else {
                    Toast.makeText(this, R.string.msj_no_internet_connection, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_cancel:
                finish();
                break;
        }
    }

    private void generateUUID() {
        uuid = UUID.randomUUID().toString();
    }

    private void sendPayRequest() {
        Map<String, Object> map = new HashMap<>();
        map.put("device_id", deviceID);
        map.put("user_id", pref.getString("user_id", "default"));
        map.put("developer_payload", uuid);
        // If the VK profile was never loaded, both fields are null and the concatenation gives
        // "null null".
        map.put("name", name + " " + surname);

        App.getPayApi().sendPayRequest(map).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t.getMessage() != null)
                    Log.e(TAG, t.getMessage());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on to Checkout, which lets the purchase flow deliver its outcome to
        // PurchaseCallback.
        mCheckout.onActivityResult(requestCode, resultCode, data);
    }

    private class PurchaseCallback extends EmptyRequestListener<Purchase> {

        @Override
        public void onSuccess(@Nonnull Purchase purchase) {
            Log.e(TAG, "onSuccess");
            Toast.makeText(DisableAdsActivity.this, getString(R.string.msj_payment_successful), Toast.LENGTH_SHORT).show();
            // Shows the success toast before the server is told, so it appears even if
            // sendPaidRequest later fails.
            sendPaidRequest(purchase);
        }

        @Override
        public void onError(int response, @Nonnull Exception e) {
            // A null message returns at once, so no toast is shown for such errors.
            if (e.getMessage() == null) return;
            Log.e(TAG, "onError: " + e.getMessage());
            // Only a message ending in ITEM_ALREADY_OWNED gets the owned message, and every other
            // failure gets the generic payment-failed toast.
            if (e.getMessage().endsWith("ITEM_ALREADY_OWNED")) {
                Toast.makeText(DisableAdsActivity.this, getString(R.string.msj_item_owned), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(DisableAdsActivity.this, getString(R.string.msj_payment_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void sendPaidRequest(Purchase purchase) {
        Map<String, Object> map = new HashMap<>();
        map.put("device_id", deviceID);
        map.put("user_id", pref.getString("user_id", "default"));
        // Copies each Purchase field under its own key, so the server gets the order id, token,
        // state and time as the billing library reported them.
        map.put("order_id", purchase.orderId);
        map.put("package_name", purchase.packageName);
        map.put("product_id", purchase.sku);
        map.put("purchase_time", purchase.time);
        map.put("purchase_state", purchase.state);
        map.put("developer_payload", purchase.payload);
        map.put("purchase_token", purchase.token);

        App.getPayApi().sendPaidRequest(map).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                Log.e(TAG, "");
                // Retrofit calls onResponse for any HTTP status, so is_amk is set to true whenever
                // the server answers at all, error codes included.
                pref.edit().putBoolean("is_amk", true).apply();

                // Waits 1500 ms before restartApp, which gives the apply() write time to land
                // before the process ends.
                new Handler().postDelayed(() -> {
                    restartApp();
                }, 1500);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, @NonNull Throwable t) {
                if (t.getMessage() != null)
                    Log.e(TAG, t.getMessage());
            }
        });
    }

    private void restartApp() {
        Intent mStartActivity = new Intent(DisableAdsActivity.this, MainActivity.class);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mStartActivity);
        finish();
        // Ends the process after MainActivity has been started in a new task, so the app comes
        // back up in a fresh process.
        Runtime.getRuntime().exit(0);
    }

    private void setEvent(String message) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle bundle = new Bundle();
        bundle.putInt("VERSION_NAME", Integer.parseInt(BuildConfig.VERSION_NAME));
        firebaseAnalytics.logEvent("SHOW_NOTIFICATION_AUTO", bundle);
    }

    private class InventoryCallback implements Inventory.Callback {
        @Override
        public void onLoaded(@Nonnull Inventory.Products products) {
            Log.e(TAG, "onLoaded");
            // Sets the flag as soon as loading finishes, whatever products came back.
            isPaymentLoaded = true;
        }
    }
}
