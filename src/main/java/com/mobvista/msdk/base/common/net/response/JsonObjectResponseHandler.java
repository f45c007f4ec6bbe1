/*
 * Turns a parsed JSON response into one of two callbacks: onData for a success status, and
 * onFailure for any other status or a transport error code.
 */
package com.mobvista.msdk.base.common.net.response;

import com.mobvista.msdk.base.utils.LogUtils;

import org.json.JSONObject;

public abstract class JsonObjectResponseHandler extends JsonBaseResponseHandler {
    private static final String TAG = JsonObjectResponseHandler.class.getSimpleName();

    public abstract void onData(JSONObject data);

    public abstract void onFailure(String message);

    @Override
    public final void onSuccess(Object result) {
        JSONObject content = (JSONObject) result;
        LogUtils.debug(TAG, "content = " + content);
        int status = content.optInt("status");
        if (status == 1 || status == 200) {
            onData(content.optJSONObject("data"));
        } else {
            onFailure(content.optString("msg"));
        }
    }

    @Override
    public final void onError(int errorCode) {
        LogUtils.warn(TAG, "errorCode = " + errorCode);
        onFailure(getErrorMessage(errorCode));
    }
}
