package com.obmenia;

import org.json.JSONObject;

/**
 * An order handed to the pay status worker, read from the order JSON.
 */
public class PayParams {
    private String orderID;

    public PayParams fromJson(JSONObject json) {
        orderID = json.optString("orderID");
        return this;
    }

    public String getOrderID() {
        return orderID;
    }
}
