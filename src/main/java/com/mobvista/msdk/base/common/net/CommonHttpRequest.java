/*
 * Runs one HTTP request as a CommonTask and reports its progress through a RequestListener.
 * runTask calls doRequest, which loops over attempts. Each attempt builds a SimpleHttpClient with
 * gzip interceptors, executes the request and lets the listener parse the entity; on an exception,
 * RetryPolicy decides whether to try again. Callbacks are gated on the weakly held Context still
 * being alive. isRunning blocks while the task is PAUSED, and cancelTask interrupts the worker and
 * wakes that wait, so a stop shows up as status -2.
 */
package com.mobvista.msdk.base.common.net;

import android.content.Context;
import android.text.TextUtils;

import com.mobvista.msdk.base.common.task.CommonTask;
import com.mobvista.msdk.base.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

import unnamed.bal;
import unnamed.bam;
import unnamed.bar;
import unnamed.bax;
import unnamed.bay;
import unnamed.baz;
import unnamed.bbb;
import unnamed.bdi;
import unnamed.bgl;
import unnamed.bmn;

public final class CommonHttpRequest extends CommonTask {

    /**
     * Held weakly; once the Context is collected, a parsed success is reported as error 5 instead.
     */
    private WeakReference<Context> contextRef;
    private RetryPolicy retryPolicy;
    private HttpClient httpClient;
    private RequestListener listener;
    /**
     * Set by doRequest to the thread running it so cancelTask can interrupt it; it stays null
     * until a request starts.
     */
    private Thread workerThread;
    private bdi request;
    private int maxRetries;
    private boolean followRedirects;
    private Object lock = new Object();


    CommonHttpRequest(Context context, bdi request,
                      RequestListener listener, int maxRetries,
                      int connectTimeout, int dataResponseTimeout,
                      boolean followRedirects) {
        contextRef = new WeakReference<Context>(context);
        httpClient = HttpClient.getInstance(context.getApplicationContext());
        // init is called on the client again for every new request object.
        httpClient.init();
        this.request = request;
        this.listener = listener;
        this.maxRetries = maxRetries;
        retryPolicy = new RetryPolicy(connectTimeout, dataResponseTimeout);
        this.followRedirects = followRedirects;
    }

    /** 执行请求，失败时按重试策略重试 */
    private ResponseResult doRequest() {
        RequestStats requestStats = new RequestStats();
        long requestStartTime = System.nanoTime();
        long currentTimeStart = requestStartTime;
        long currentTimeEnd;
        workerThread = Thread.currentThread();
        // errorType is also the final status; each pass resets it to 1, so a successful request
        // ends with status 1.
        int errorType = 0;

        ResponseResult result = new ResponseResult();
        // A task already stopped before starting returns -2 without any callback.
        if (!isRunning()) {
            result.status = -2;
            return result;
        }
        if (contextRef.get() != null) {
            listener.sendStart();
        }
        LogUtil.debug("CommonHttpRequest", "request is started");
        retryPolicy.reset();

        Object body = null;

        boolean isRetry = true;
        // The loop ends by a break in finally after a parsed body, by isRetry being cleared on a
        // non-retryable failure, or by an early return of -2 when the task stops.
        while (isRetry) {
            errorType = 1;
            SimpleHttpClient client = null;
            try {
                client = new SimpleHttpClient(request.getURI().toString(), maxRetries, httpClient.getConfig());
                requestStats.url = request.getURI().toString();
                client.addRequestInterceptor(new AcceptEncodingInterceptor());
                client.addResponseInterceptor(new GzipResponseInterceptor());
                baz response = null;
                try {
                    response = client.execute(request);
                } catch (Throwable e) {
                    // A connection failure or timeout goes on to the retry policy below.
                    throw e;
                }
                // A missing response or an unavailable client counts as error 7 and is not
                // retried.
                if (httpClient.isAvailable() && response != null) {
                    if (!isRunning()) {
                        result.status = -2;
                        return result;
                    }
                    int status = response.a().b();

                    // Nanoseconds become milliseconds: 250,000,000 ns gives firstDataCost 250. The
                    // start mark is then reset, so readCost covers only reading and parsing.
                    currentTimeEnd = (System.nanoTime() - currentTimeStart) / 1000000;
                    requestStats.firstDataCost = currentTimeEnd;
                    currentTimeStart = System.nanoTime();

                    LogUtil.debug("CommonHttpRequest", "request status code " + status);
                    if (status == 200 || status == 206) {
                        bal[] headers = response.getAllHeaders();
                        bar entity = response.b();
                        if (entity != null) {
                            result.headers = headers;
                            try {
                                // Parse failures are swallowed and leave body null, which ends the
                                // request with error 8 and no retry.
                                body = listener.parseEntity(entity);
                            } catch (Exception e) {
                            }
                            requestStats.totalData = entity.getContentLength();
                            // A GzipEntity reports -1, so for gzip responses the size falls back
                            // to the Content-Length header. Only all-digit values that fit in an
                            // int are used; otherwise totalData stays negative.
                            if (requestStats.totalData < 0) {
                                bal[] lengthHeaders = response.getHeaders("Content-Length");
                                if (lengthHeaders != null && lengthHeaders.length > 0) {
                                    String value = lengthHeaders[0].d();
                                    if (!TextUtils.isEmpty(value) && value.matches("[0-9]+")) {
                                        try {
                                            requestStats.totalData = Integer.parseInt(lengthHeaders[0].d());
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                        }
                        currentTimeEnd = (System.nanoTime() - currentTimeStart) / 1000000;
                        requestStats.readCost = currentTimeEnd;
                        requestStats.totalCost = (System.nanoTime() - requestStartTime) / 1000000;
                        if (body != null) {
                            if (contextRef.get() != null) {
                                listener.sendSuccess(headers, body);
                            } else {
                                listener.sendError(5);
                            }
                        } else {
                            errorType = 8;
                            isRetry = false;
                        }
                    } else {
                        // Any status other than 200 or 206 becomes a ConnectException so that
                        // RetryPolicy decides, and its errorType then replaces this 8.
                        errorType = 8;
                        throw new ConnectException();
                    }
                } else {
                    errorType = 7;
                    isRetry = false;
                }
            } catch (Exception e) {
                // sendException reports only a failure that will be retried; the final failure is
                // reported by sendError in finally.
                RetryPolicy.RetryResult toRetry = retryPolicy.handleException(e);
                errorType = toRetry.errorType;
                isRetry = toRetry.shouldRetry;
                if (isRetry && isRunning() && contextRef.get() != null) {
                    listener.sendException(toRetry.errorStatus, e);
                }
            } catch (OutOfMemoryError e) {
                errorType = 5;
                isRetry = false;
            } finally  {
                // The client is shut down after every attempt, including a successful one.
                if (client != null) {
                    client.shutdown();
                }
                // A parsed body with isRetry still true means success, so the loop breaks.
                // Otherwise a final failure is sent as sendError(errorType) while running, and a
                // collected Context is reported as error 5.
                if (!isRetry || body == null) {
                    if (!isRetry && isRunning() && contextRef.get() != null) {
                        listener.sendError(errorType);
                    } else if (contextRef.get() == null) {
                        listener.sendError(5);
                    }
                } else {
                    break;
                }
            }
        }

        // A stop during the last attempt takes precedence over its result and yields -2.
        if (!isRunning()) {
            result.status = -2;
            return result;
        }

        if (contextRef.get() != null) {
            listener.sendCancel();
        }

        LogUtil.debug("CommonHttpRequest", "request is finished");
        result.status = errorType;
        result.body = body;
        return result;
    }

    /**
     * Status is -2 when the task stopped, else the last errorType; headers are set only for a 200
     * or 206 response that has an entity.
     */
    static final class ResponseResult {
        int status;
        bal[] headers;
        Object body;
    }

    private final class AcceptEncodingInterceptor implements bay {
        @Override
        public final void process(bax request, bmn context) {
            // An Accept-Encoding header already set by the caller is left untouched.
            if (!request.containsHeader("Accept-Encoding")) {
                request.addHeader("Accept-Encoding", "gzip");
            }
        }
    }

    private final class GzipResponseInterceptor implements bbb {
        @Override
        public final void process(baz response, bmn context) {
            bar entity = response.b();
            if (entity != null) {
                bal contentEncoding = entity.getContentEncoding();
                if (contentEncoding != null) {
                    bam[] codecs = contentEncoding.e();
                    // The first element named gzip, matched case-insensitively, wraps the entity;
                    // other encodings pass through unchanged.
                    for (bam codec : codecs) {
                        if (codec.a().equalsIgnoreCase("gzip")) {
                            response.a(new GzipEntity(entity));
                            return;
                        }
                    }
                }
            }
        }

        private final class GzipEntity extends bgl {

            public GzipEntity(bar entity) {
                super(entity);
            }

            @Override
            public final InputStream getContent() throws IOException {
                // Each call wraps a new GZIPInputStream around the wrapped entity's content, so
                // reads return decompressed bytes.
                return new GZIPInputStream(wrappedEntity.getContent());
            }

            @Override
            public final long getContentLength() {
                // The decompressed size is not known in advance, so -1 marks the length as
                // unknown.
                return -1;
            }
        }
    }

    /** 暂停时阻塞等待，返回任务是否仍在运行 */
    private boolean isRunning() {
        synchronized (lock) {
            // Interrupts are swallowed so the wait resumes; cancelTask's notifyAll wakes it to
            // recheck the state. Only RUNNING returns true, so any other state stops the request.
            while (state == State.PAUSED) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        return state == State.RUNNING;
    }


    @Override
    public final void runTask() {
        try {
            // The ResponseResult is discarded; results reach callers only through the listener.
            doRequest();
        } catch (Exception e) {
            LogUtil.error("CommonHttpRequest", "unknow exception", e);
        }
    }

    @Override
    public final void cancelTask() {
        LogUtil.debug("CommonHttpRequest", "request is canceled");
        if (contextRef.get() != null) {
            listener.sendFinish();
        }
        if (workerThread != null) {
            // With a BaseResponseHandler listener whose handler is enabled, messages sent later
            // from the interrupted worker are dropped.
            workerThread.interrupt();
        }
        synchronized (lock) {
            // Wakes a worker paused in isRunning so it sees the new state.
            lock.notifyAll();
        }
    }


    public static final class RequestStats {
        private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        String url = "";
        long firstDataCost = 0;
        long totalData = 0;
        long readCost = 0;
        long totalCost = 0;

        @Override
        public final String toString() {
            // Builds a JSON object from the fields plus record_time in the default locale; an
            // empty url or a JSON failure falls back to Object's toString.
            try {
                if (!TextUtils.isEmpty(url)) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("url", url);
                    jsonObject.put("first_data_cost", firstDataCost);
                    jsonObject.put("total_data", totalData);
                    jsonObject.put("read_cost", readCost);
                    jsonObject.put("total_cost", totalCost);
                    jsonObject.put("record_time", dateFormat.format(Calendar.getInstance().getTime()));
                    return jsonObject.toString();
                }
            } catch (Exception e) {
            }
            return super.toString();
        }

    }


}
