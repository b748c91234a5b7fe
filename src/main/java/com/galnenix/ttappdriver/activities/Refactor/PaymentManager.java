package com.galnenix.ttappdriver.activities.Refactor;

import com.galnenix.ttappdriver.activities.Logger;
import com.galnenix.ttappdriver.conekta.Payment;
import com.galnenix.ttappdriver.objects.TripInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cobra un viaje con tarjeta a través de Conekta (source App.CONEKTA). El requester recibe
 * paymentResult(true) solo cuando la respuesta del cobro trae "status":"paid"; cualquier otra
 * respuesta (o un error) es un pago no realizado.
 */
public class PaymentManager {

    public static void payTrip(final PaymentRequester requester, int source, TripInfo trip, float amount, String userId) {
        JSONObject json = new JSONObject();
        try {
            json.put("clientId", trip.getConectasClient());
            json.put("cardId", trip.getConectaId());
            json.put("monto", amount);
            json.put("mail", trip.getPassengerEmail());
            json.put("tripId", trip.getTripID());
            json.put("driverId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Payment payment = new Payment();
        payment.onCreatePaymentListener(new Payment.CreatePayment() {
            @Override
            public void onCreatePaymentReady(JSONObject result) {
                boolean pagado = "paid".equals(result.optString("status"));
                Logger.logMessage(PaymentManager.class, "Resultado del cobro: " + result + " pagado: " + pagado);
                requester.paymentResult(pagado);
            }
        });
        payment.create(json.toString());
    }
}
