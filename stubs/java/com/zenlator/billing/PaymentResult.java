// Stand-in for the app-store billing library (not served by a registry): the details of a purchase.
package com.zenlator.billing;

public class PaymentResult {
    public final String productId;

    public PaymentResult(String productId) {
        this.productId = productId;
    }
}
