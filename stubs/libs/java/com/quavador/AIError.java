package com.quavador;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for the speech SDK's error type (the SDK is not served). An error id and its text;
 * toString gives the JSON {"errId":..,"error":".."} that the app's screens parse.
 */
public class AIError {

    private final int errId;
    private final String error;

    public AIError(int errId, String error) {
        this.errId = errId;
        this.error = error;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("errId", errId);
            json.put("error", error == null ? "" : error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
