/*
 * Turns the JSON string of a recogniser callback into fields: the error code, the sub-error, the
 * description, the result type and the candidate texts. Callers use hasError, isFinalResult and
 * isPartialResult instead of comparing the raw values themselves.
 */
package com.caltadex.philips.vtr5103.speech.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 识别结果：the JSON parameters of a recogniser event, parsed.
 */
public class RecogResult {

    private String[] resultsRecognition;
    private String resultType = "";
    /**
     * -1 stays when "error" is absent or the JSON fails to parse, and hasError counts that as an
     * error.
     */
    private int error = -1;
    private int subError = -1;
    private String desc;

    public static RecogResult parseJson(String jsonStr) {
        RecogResult result = new RecogResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            result.error = json.optInt("error", -1);
            result.subError = json.optInt("sub_error", -1);
            result.desc = json.optString("desc");
            result.resultType = json.optString("result_type");
            JSONArray arr = json.optJSONArray("results_recognition");
            // With no "results_recognition" array, resultsRecognition stays null, so callers must
            // check for null before indexing it.
            if (arr != null) {
                result.resultsRecognition = new String[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    result.resultsRecognition[i] = arr.optString(i);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean hasError() {
        // Only an explicit 0 is success. For example, {"error":0} gives false, while {} keeps -1
        // and gives true.
        return error != 0;
    }

    public boolean isFinalResult() {
        return "final_result".equals(resultType);
    }

    public boolean isPartialResult() {
        return "partial_result".equals(resultType);
    }

    public String[] getResultsRecognition() {
        return resultsRecognition;
    }

    public int getError() {
        return error;
    }

    public int getSubError() {
        return subError;
    }

    public String getDesc() {
        return desc;
    }
}
