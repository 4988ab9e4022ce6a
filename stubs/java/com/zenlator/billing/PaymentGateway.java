// Stand-in for the app-store billing library (not served by a registry). It tells its listener
// onBillingInitialized after creation, answers isPurchased false unless a test's own call to
// setPurchased says otherwise, and answers a purchase with onBillingError: billing unavailable.
package com.zenlator.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class PaymentGateway {

    public static final int BILLING_UNAVAILABLE = 3;

    private static final Set<String> purchased = new HashSet<>();

    public interface PaymentGatewayListener {
        void onProductPurchased(String productId, PaymentResult details);

        void onPurchasesRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private final PaymentGatewayListener listener;

    public PaymentGateway(Activity activity, String licenseKey, final PaymentGatewayListener listener) {
        this.listener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingInitialized();
            }
        });
    }

    /** For tests only: marks a product as bought or not. */
    public static void setPurchased(String productId, boolean bought) {
        if (bought) {
            purchased.add(productId);
        } else {
            purchased.remove(productId);
        }
    }

    public boolean isPurchased(String productId) {
        return purchased.contains(productId);
    }

    public void purchase(Activity activity, String productId) {
        listener.onBillingError(BILLING_UNAVAILABLE, new Exception("Billing is not available on this device."));
    }

    public void reset() {
        purchased.clear();
    }
}
