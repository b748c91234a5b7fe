package com.galnenix.ttappdriver.activities.Refactor;

/**
 * Recibe el resultado de un cobro hecho por PaymentManager.
 */
public interface PaymentRequester {
    void paymentResult(boolean result);

    void generatedToken(String id);
}
