package com.quavador;

/**
 * Replacement for the speech SDK's result type (the SDK is not served): the result object (a JSON
 * string for type 0), its type, whether it is the last one, and when it was made.
 */
public class AIResult {

    private int resultType;
    private Object resultObject;
    private boolean last;
    private long timestamp;

    public AIResult() {
    }

    public int getResultType() {
        return resultType;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    public Object getResultObject() {
        return resultObject;
    }

    public void setResultObject(Object resultObject) {
        this.resultObject = resultObject;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
