package com.dd.catablackcardriver.model;

/**
 * The passenger's card on file. Only one of the profile keys is set, depending on the gateway.
 */
public class CreditCardInfo {
    private int paymentProfileId;
    private String stripeCustomerId;
    private int creditCardId;

    public CreditCardInfo(int paymentProfileId, String stripeCustomerId, int creditCardId) {
        this.paymentProfileId = paymentProfileId;
        this.stripeCustomerId = stripeCustomerId;
        this.creditCardId = creditCardId;
    }

    public int getPaymentProfileId() {
        return paymentProfileId;
    }

    public String getStripeCustomerId() {
        return stripeCustomerId;
    }

    public int getCreditCardId() {
        return creditCardId;
    }
}
