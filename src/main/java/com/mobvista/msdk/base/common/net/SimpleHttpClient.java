/*
 * HTTP client built on bhu and configured from an HttpConfig. It sets an optional proxy, one
 * timeout value for both connecting and reading, an 8192 buffer size, no circular redirects,
 * UTF-8, and a retry handler created with (0, false). When the URL starts with "https", an https
 * scheme on port 443 is registered with the connection manager. Callers must call shutdown when
 * finished; a client that is never shut down logs its creation trace from finalize.
 */
package com.mobvista.msdk.base.common.net;

import android.os.Build;
import android.text.TextUtils;

import com.mobvista.msdk.base.utils.LogUtils;

import java.security.KeyStore;
import java.util.Locale;

import unnamed.bau;
import unnamed.bbc;
import unnamed.bfa;
import unnamed.bfe;
import unnamed.bfm;
import unnamed.bhu;
import unnamed.bhv;
import unnamed.bmf;
import unnamed.bmg;

public final class SimpleHttpClient extends bhu {
    private HttpConfig config;
    // Kept until shutdown(); reported from finalize() if the client was never closed.
    private RuntimeException leakTrace = new IllegalStateException("QihooHttpClient created and never closed");

    public static final class Protocol {
        public static final int HTTP = 1;
        public static final int HTTPS = 2;
        private static final int[] VALUES = new int[]{HTTP, HTTPS};
    }

    /**
     * The proxy port is read with Integer.parseInt, so a non-empty proxyHost with a non-numeric
     * port throws NumberFormatException out of the constructor.
     */
    private SimpleHttpClient(int protocol, int socketTimeout, HttpConfig config) {
        bmf params = getParams();
        this.config = config;
        if (!TextUtils.isEmpty(this.config.proxyHost)) {
            params.a("http.route.default-proxy", new bau(this.config.proxyHost, Integer.parseInt(this.config.proxyPort)));
        }
        // The same socketTimeout value sets both the connection timeout and the socket timeout.
        params.a("http.connection.timeout", Integer.valueOf(socketTimeout));
        params.a("http.socket.timeout", Integer.valueOf(socketTimeout));
        params.a("http.socket.buffer-size", Integer.valueOf(8192));
        params.a("http.protocol.allow-circular-redirects", Boolean.valueOf(false));
        // A failure here is only logged, and the settings already applied above stay in place.
        try {
            bmg.a(params, bbc.c);
            bmg.a(params, "UTF-8");
            setHttpRequestRetryHandler(new bhv(0, false));
        } catch (Throwable e) {
            LogUtils.warn("PPHttpClient", "setversion deprecated");
        }
        if (!TextUtils.isEmpty(null)) {
            bmg.b(params, null);
        }
        // Only the HTTPS protocol changes the scheme registry; any exception there is logged and
        // the client is still constructed.
        if (protocol != Protocol.HTTP) {
            try {
                if (protocol == Protocol.HTTPS) {
                    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    trustStore.load(null, null);
                    bfe registry = getConnectionManager().a();
                    if (Build.VERSION.SDK_INT < 8) {
                        LogUtils.info("PPHttpClient", "system api level lower than API 8 FROYO");
                        registry.a(new bfa("https", bfm.a(), 443));
                    } else {
                        registry.a(new bfa("https", bfm.a(), 443));
                    }
                }
            } catch (Exception e) {
                LogUtils.error("PPHttpClient", "Exception", e);
            }
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        if (this.leakTrace != null) {
            LogUtils.error("PPHttpClient", "Leak found", this.leakTrace);
        }
    }

    public SimpleHttpClient(String url, int socketTimeout, HttpConfig config) {
        this(getProtocol(url), socketTimeout, config);
    }

    /**
     * Safe to call more than once, since leakTrace is cleared after the first call and later calls
     * do nothing. Errors from the connection manager are swallowed, and leakTrace is cleared
     * anyway.
     */
    public final void shutdown() {
        if (this.leakTrace != null) {
            try {
                getConnectionManager().b();
            } catch (Throwable e) {
                e.getStackTrace();
            }
            this.leakTrace = null;
        }
    }

    @Override
    protected final bmf createHttpParams() {
        bmf params = null;
        try {
            params = super.createHttpParams();
            bmg.a(params, false);
            return params;
        } catch (Throwable e) {
            LogUtils.warn("PPHttpClient", "createHttpParams  failed");
            return params;
        }
    }

    public static int getProtocol(String url) {
        if (url.toLowerCase(Locale.US).startsWith("https")) {
            return Protocol.HTTPS;
        }
        return Protocol.HTTP;
    }
}
