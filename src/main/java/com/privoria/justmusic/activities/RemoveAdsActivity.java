package com.privoria.justmusic.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.privoria.justmusic.JustMusicApplication;
import com.privoria.justmusic.R;
import com.privoria.justmusic.sharedpreferences.SharedHelper;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Buys the "no ads" item through the Play billing service bound by JustMusicApplication (In-app
 * Billing API v3). An item already owned is restored on open; a completed purchase switches the
 * ads off and closes this screen, and MainActivity then drops the ad rows from the drawer.
 */
public class RemoveAdsActivity extends AppCompatActivity implements View.OnClickListener {
    private static final int BILLING_API_VERSION = 3;
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int BUY_REQUEST_CODE = 1001;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Product id of the managed "no ads" item in the store listing.
     */
    private static final String SKU_NO_ADS = "remove_ads";
    private TextView status;
    private View buy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Same theme rule as MainActivity: 1 is the light theme.
        if (SharedHelper.initSharedPreferences(this).getTheme() == 1) {
            setTheme(R.style.AppTheme1);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remove_ads_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.removeADS);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        status = (TextView) findViewById(R.id.status);
        buy = findViewById(R.id.buy);
        buy.setOnClickListener(this);

        // The service is null when the Play Store is missing or has not connected yet.
        IInAppBillingService billing = JustMusicApplication.getBillingSevice();
        try {
            if (billing == null || billing.isBillingSupported(BILLING_API_VERSION, getPackageName(), ITEM_TYPE_INAPP)
                    != BILLING_RESPONSE_RESULT_OK) {
                showUnavailable();
            } else if (isOwned(billing)) {
                adsRemoved();
            }
        } catch (RemoteException e) {
            showUnavailable();
        }
    }

    @Override
    public void onClick(View v) {
        IInAppBillingService billing = JustMusicApplication.getBillingSevice();
        if (billing == null) {
            showUnavailable();
            return;
        }
        try {
            Bundle buyIntent = billing.getBuyIntent(BILLING_API_VERSION, getPackageName(), SKU_NO_ADS, ITEM_TYPE_INAPP, "");
            int response = getResponseCode(buyIntent);
            if (response == BILLING_RESPONSE_RESULT_OK && buyIntent.getParcelable("BUY_INTENT") != null) {
                // The store's own purchase screen answers in onActivityResult.
                PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
                startIntentSenderForResult(pendingIntent.getIntentSender(), BUY_REQUEST_CODE, new Intent(), 0, 0, 0);
            } else if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                adsRemoved();
            } else {
                notCompleted();
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            notCompleted();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != BUY_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (resultCode == RESULT_OK && data != null && getResponseCode(data.getExtras()) == BILLING_RESPONSE_RESULT_OK
                && isNoAdsPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"))) {
            adsRemoved();
        } else {
            notCompleted();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isOwned(IInAppBillingService billing) throws RemoteException {
        Bundle owned = billing.getPurchases(BILLING_API_VERSION, getPackageName(), ITEM_TYPE_INAPP, null);
        if (getResponseCode(owned) != BILLING_RESPONSE_RESULT_OK) {
            return false;
        }
        ArrayList<String> items = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        return items != null && items.contains(SKU_NO_ADS);
    }

    /**
     * The purchase data is the store's JSON: it must name this item and be in state 0
     * (purchased).
     */
    private boolean isNoAdsPurchase(String purchaseData) {
        try {
            JSONObject purchase = new JSONObject(purchaseData);
            return SKU_NO_ADS.equals(purchase.optString("productId")) && purchase.optInt("purchaseState", 0) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The store may send the code as an Integer or a Long; a missing code means OK.
     */
    private int getResponseCode(Bundle bundle) {
        if (bundle == null) {
            return BILLING_RESPONSE_RESULT_ERROR;
        }
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_ERROR;
    }

    private void adsRemoved() {
        SharedHelper.getSharedPreferences().setWithoutAds();
        Toast.makeText(this, R.string.ads_removed, Toast.LENGTH_LONG).show();
        finish();
    }

    private void notCompleted() {
        status.setText(R.string.purchase_not_completed);
        Toast.makeText(this, R.string.purchase_not_completed, Toast.LENGTH_LONG).show();
    }

    private void showUnavailable() {
        status.setText(R.string.billing_unavailable);
        buy.setEnabled(false);
        Toast.makeText(this, R.string.billing_unavailable, Toast.LENGTH_LONG).show();
    }
}
