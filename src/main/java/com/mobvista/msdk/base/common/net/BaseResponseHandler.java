/*
 * Turns request lifecycle calls into Message objects with codes 100 to 106 and dispatches them to
 * onStart, onSuccess and onError. Before enableHandler runs, messages are dispatched inline on the
 * sending thread. After it runs, they are queued to a MessageHandler, so the callbacks run on the
 * Looper thread that enabled it. Helpers read a response entity as text in the stored charset and
 * parse it as JSON, and getErrorMessage maps error codes to text.
 */
package com.mobvista.msdk.base.common.net;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mobvista.msdk.base.utils.LogUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.bal;
import unnamed.bar;
import unnamed.bmy;

/** 响应处理的基类 */
public abstract class BaseResponseHandler<T> implements RequestListener {
    /** 上次报告进度的时间 */
    private long lastProgressTime;
    private String charset;
    /**
     * False until enableHandler runs; it decides both how messages are obtained and whether they
     * are dispatched inline or queued.
     */
    private boolean ready;
    private MessageHandler handler;

    public BaseResponseHandler() {
        this("UTF-8");
    }

    /**
     * A null or empty charset falls back to UTF-8; the public constructor always passes UTF-8.
     */
    private BaseResponseHandler(String charset) {
        if (TextUtils.isEmpty(charset)) {
            this.charset = "UTF-8";
        } else {
            this.charset = charset;
        }
    }

    /**
     * 请求开始的时候触发
     */
    public void onStart() {
    }

    /**
     * Only codes 100, 101 and 102 reach a callback; 103 to 106 (cancel, exception, finish,
     * progress) fall to the default branch and do nothing. For 101 the body sits at index 1
     * because sendSuccess packs the headers first.
     */
    private void dispatchMessage(Message msg) {
        Object[] response = (Object[]) msg.obj;
        switch (msg.what) {
            case 100:
                onStart();
                break;
            case 101:
                onSuccess((T) response[1]);
                break;
            case 102:
                onError((Integer) response[0]);
                break;
            default:
                break;
        }
    }

    private void postMessage(Message msg) {
        if (!ready) {
            dispatchMessage(msg);
        } else {
            // A sending thread whose interrupt flag is set has its message dropped instead of
            // queued.
            if (Thread.currentThread().isInterrupted() || !Thread.currentThread().isAlive()) {
                return;
            }
            handler.sendMessage(msg);
        }
    }

    /**
     * The varargs array becomes msg.obj; sendError passes an Object[] directly, so its status
     * lands at index 0, where dispatchMessage reads it.
     */
    private Message obtainMessage(int responseMessage, Object... response) {
        Message msg;
        if (ready)
            msg = Message.obtain(handler);
        else
            msg = new Message();
        msg.what = responseMessage;
        msg.obj = response;
        return msg;
    }

    @Override
    public final void sendStart() {
        postMessage(obtainMessage(100));
    }

    @Override
    public final void sendSuccess(bal[] headers,
                                  Object body) {
        postMessage(obtainMessage(101, headers, body));
    }

    @Override
    public final void sendError(int errorStatus) {
        postMessage(obtainMessage(102, new Object[]{errorStatus}));
    }

    @Override
    public final void sendCancel() {
        postMessage(obtainMessage(103));
    }

    @Override
    public final void sendException(int errorStatus, Exception e) {
        postMessage(obtainMessage(104, errorStatus, e));
    }

    @Override
    public final void sendFinish() {
        postMessage(obtainMessage(105));
    }

    @Override
    public final void sendProgress(int transferedBytes, int totalBytes) {
        if (totalBytes > 0 && transferedBytes >= 0) {
            // Allows at most one progress message per second; lastProgressTime starts at 0, so the
            // first valid call always passes and a call 500 ms after it is dropped.
            if (System.currentTimeMillis() - lastProgressTime >= 1000) {
                lastProgressTime = System.currentTimeMillis();
                postMessage(obtainMessage(106, transferedBytes, totalBytes));
            }
        }
    }

    /**
     * Handler's no-argument constructor binds to the calling thread's Looper, so this must run on
     * a thread that has one, and the callbacks then run there.
     */
    final void enableHandler() {
        handler = new MessageHandler(this);
        ready = true;
    }

    protected final String readBody(bar entity)
            throws IOException {
        return bmy.a(entity, charset);
    }

    /**
     * 解析json
     */
    protected JSONObject parseJson(bar entity) {
        // Returns null instead of throwing on any read or parse failure; the logged text is empty
        // when readBody itself failed.
        String json = "";
        JSONObject jo = null;
        try {
            json = readBody(entity);
            jo = new JSONObject(json);
        } catch (Exception e) {
            LogUtil.warn("BaseResponseHandler", "wrong json  : " + json);
        } catch (Throwable e) {
            LogUtil.warn("BaseResponseHandler", "wrong json : " + json);
        }
        return jo;
    }

    protected final JSONArray parseJsonArray(bar entity)
            throws IOException, JSONException {
        return new JSONArray(readBody(entity));
    }

    /**
     * 请求成功的时候触发
     */
    public abstract void onSuccess(T response);

    /**
     * 请求失败的时候触发
     */
    public abstract void onError(int error);

    /**
     * Any code not listed, such as 1, gets the generic load-failed text.
     */
    public static String getErrorMessage(int errorStatus) {
        String msg = "Network error,Load failed";
        if (errorStatus == 2) {
            msg = "Network error,I/O exception";
        } else if (errorStatus == 3) {
            msg = "Network error,timeout exception";
        } else if (errorStatus == 5) {
            msg = "Network unknown error";
        } else if (errorStatus == 4) {
            msg = "Network error,please use 3gnet and retry";
        } else if (errorStatus == -2) {
            msg = "Network is canceled";
        } else if (errorStatus == 6) {
            msg = "Network error，https is not work,please check your phone time";
        } else if (errorStatus == 7) {
            msg = "Network error,please check";
        } else if (errorStatus == 8) {
            msg = "The server returns an exception";
        }
        return msg;
    }

    private static final class MessageHandler extends Handler {
        /**
         * Weak, so a queued message does not keep the response handler alive; handleMessage skips
         * messages whose target was collected.
         */
        private WeakReference<BaseResponseHandler<?>> ref;

        MessageHandler(BaseResponseHandler<?> target) {
            ref = new WeakReference<BaseResponseHandler<?>>(target);
        }

        @Override
        public final void handleMessage(Message msg) {
            BaseResponseHandler<?> handler = ref.get();
            if (handler != null) {
                handler.dispatchMessage(msg);
            }
        }
    }
}
