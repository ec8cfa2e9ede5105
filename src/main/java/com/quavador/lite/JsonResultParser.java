/*
 * Turns engine JSON strings into ResultListener callbacks: a wakeup result becomes a final
 * AIResult of type 0, and a doa field is forwarded as an int. Malformed JSON is printed and
 * dropped with no callback.
 */
package com.quavador.lite;

import com.quavador.AIResult;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonResultParser {

	private ResultListener listener;
	
	public JsonResultParser(ResultListener listener){
		this.listener = listener;
	}
	
	public interface ResultListener{
		void onResult(AIResult result);

        void onDoa(int doa);
	}
	

	public final void notifyWakeup(String result) {
		try {
			// only validates that the result is JSON
			new JSONObject(result);
			AIResult wakeupResult = new AIResult();
			wakeupResult.setLast(true);
			wakeupResult.setResultType(0);
			wakeupResult.setResultObject(result);
			wakeupResult.setTimestamp(System.currentTimeMillis());

			if (listener != null) {
                // This is only a raw substring match: any valid JSON whose text contains
                // wakeupWord anywhere is delivered.
                if (result.contains("wakeupWord")) {
                    listener.onResult(wakeupResult);
                }
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    public static int parseWakeupType(String result) {
        int type = 0;
        try {
            JSONObject jobj = new JSONObject(result);
            if (jobj.has("wakeup_type")) {
                // Yields 0 when the key is absent, the input is malformed, or the value is not
                // numeric.
                type = jobj.optInt("wakeup_type");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return type;
    }

    public final void notifyDoa(String result) {
        try {
            JSONObject jobj = new JSONObject(result);
            // Without a doa key nothing is reported.
            if (jobj.has("doa")) {
                int doa = jobj.optInt("doa");
                if (listener != null) {
                    listener.onDoa(doa);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
