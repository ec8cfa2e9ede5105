/*
 * Pulls translated text out of three JSON reply shapes and returns an empty string when the
 * expected part is missing. parseTransResult takes dst from the first trans_result entry,
 * getGoogleMsg takes Msg when Code is 0, and getGoogleMsg2 joins text found in a nested array
 * layout.
 */
package com.caltadex.philips.vtr5103.google;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParse {

    /**
     * Parse errors are logged and give an empty string, as does an empty or missing trans_result
     * array; entries after the first are ignored.
     */
    public static String parseTransResult(String res) {
        String result = "";
        try {
            JSONObject json = new JSONObject(res);
            JSONArray jsonArray = json.optJSONArray("trans_result");
            if (jsonArray != null && jsonArray.length() > 0) {
                result = jsonArray.getJSONObject(0).optString("dst");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unlike the other two methods, this one throws invalid JSON to the caller, which
     * GoogleTransTask turns into message 14. A missing Code reads as 0, so a reply without Code
     * counts as success and returns Msg, or an empty string if Msg is absent.
     */
    public static String getGoogleMsg(String json) throws JSONException {
        JSONObject j = new JSONObject(json);
        int code = j.optInt("Code");

        return code == 0 ? j.optString("Msg") : "";
    }

    public static String getGoogleMsg2(String json) {
        StringBuilder resultBuild = new StringBuilder();

        try {

            // Input not starting with '[', including input with leading whitespace, yields an
            // empty string without parsing.
            if (json.startsWith("["))  //  json对象是否属于Array类型数据
            {
                JSONArray rootArray = new JSONArray(json);
                // Only the sixth top-level element is read; each of its entries adds the first
                // string of the first array inside its third element.
                JSONArray dataArray = rootArray.getJSONArray(5);
                Log.e("tran", "getGoogleMsg2:   " + dataArray.length());
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONArray itemArray = dataArray.getJSONArray(i);
                    if (itemArray != null) {
                        String t2 = itemArray.getString(2);
                        // The text of element 2 is tested for brackets to tell a nested array from
                        // a plain value before getJSONArray is used.
                        if (t2 != null && t2.contains("[") && t2.contains("]")) {  //  是否为数组
                            String t3 = itemArray.getJSONArray(2).getString(0);
                            if (t3 != null && t3.contains("[") && t3.contains("]")) {
                                JSONArray temp = itemArray.getJSONArray(2).getJSONArray(0);
                                String subStr = (String) temp.get(0);
                                Log.e("tran", "getGoogleMsg2: " + subStr);
                                resultBuild.append(subStr);
                            }
                        }
                    }
                }


            }

        } catch (JSONException e) {
            // Pieces appended before the error are still returned.
            e.printStackTrace();
            Log.e("tran", "getGoogleMsg2: 出现异常  " + e.getLocalizedMessage());
        }
        return resultBuild.toString();
    }
}
