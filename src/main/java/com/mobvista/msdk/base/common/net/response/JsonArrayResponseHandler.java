/*
 * Parses a response body into a JSONArray through the inherited parseJsonArray. Malformed JSON is
 * logged with the exception and the body text read by readBody, and a null result is returned
 * instead.
 */
package com.mobvista.msdk.base.common.net.response;

import com.mobvista.msdk.base.common.net.BaseResponseHandler;
import com.mobvista.msdk.base.utils.LogUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.bar;

public abstract class JsonArrayResponseHandler extends BaseResponseHandler<JSONArray> {
    @Override
    public final Object parseResponse(bar response) throws IOException {
        return parseOrNull(response);
    }

    /**
     * Only JSONException is mapped to null, and IOException still propagates to the caller.
     */
    private JSONArray parseOrNull(bar response) throws IOException {
        try {
            return parseJsonArray(response);
        } catch (JSONException e) {
            LogUtils.logException("JSONArrayResponseHandler", e);
            LogUtils.error("JSONArrayResponseHandler", "wrong json format : " + readBody(response));
            return null;
        }
    }
}
