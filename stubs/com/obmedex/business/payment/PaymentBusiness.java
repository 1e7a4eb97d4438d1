package com.obmedex.business.payment;

/**
 * Stand-in for the billing service (no billing server here): the app only creates it; it sells
 * nothing, so nothing ever counts as paid.
 */
public class PaymentBusiness {
}
