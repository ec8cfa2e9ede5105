package com.caltadex.tranlibrary.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the text out of the two reply forms: {Code,Msg} from the fallback server and the array
 * from the first server.
 */
public class TranJsonParse {

    /**
     * {"Code":0,"Msg":"..."}: Msg when Code is 0, else "".
     */
    public static String getGoogleMsg(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return object.optInt("Code") == 0 ? object.optString("Msg") : "";
    }

    /**
     * The array form: element 5 lists the sentences; each sentence's element 2 holds its
     * translations, the first of which starts with the text. The sentences' texts are joined.
     * A reply that cannot be read gives what was read so far.
     */
    public static String getGoogleMsg2(String json) {
        StringBuilder result = new StringBuilder();
        try {
            JSONArray sentences = new JSONArray(json).getJSONArray(5);
            for (int i = 0; i < sentences.length(); i++) {
                JSONArray choices = sentences.getJSONArray(i).optJSONArray(2);
                if (choices == null) {
                    continue;
                }
                JSONArray first = choices.optJSONArray(0);
                if (first != null) {
                    result.append(first.getString(0));
                }
            }
        } catch (JSONException e) {
            Log.e("tran", "getGoogleMsg2: 出现异常  " + e.getLocalizedMessage());
        }
        return result.toString();
    }
}
