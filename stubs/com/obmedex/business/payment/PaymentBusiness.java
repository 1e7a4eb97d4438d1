package com.obmedex.business.payment;

/**
 * Stand-in for the billing service (no billing server here): every item counts as unpaid.
 */
public class PaymentBusiness {

    public boolean isPaid(String productId) {
        return false;
    }
}
