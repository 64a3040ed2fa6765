/*
 * Runs one HTTP exchange for each Get or Post on a new background thread and reports back through
 * the callback on the main looper. send first checks connectivity. It then opens the connection
 * with 15-second timeouts and writes a JSON body for a POST. On a 2xx code it reads the whole body
 * into the IResponse through setResult before posting onResult. Any other code, an I/O failure or
 * a JSON parse failure posts onError instead. postMan holds the latest worker thread, and both
 * deliver methods post nothing when the current thread is interrupted.
 */
package app.com.lightwave.connected.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.com.lightwave.connected.services.callbacks.ICallback;
import app.com.lightwave.connected.services.callbacks.IResponse;
import app.com.lightwave.connected.services.queries.BaseQuery;
import app.com.lightwave.connected.utils.MyCarConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

/**
 * Sends one request to a web service on its own thread (the post man) and hands the answer to
 * the callback on the main thread: onResult for a 2xx code, onError with the HTTP code otherwise,
 * and -500 when no connection could be made.
 */
public class WebProxy<T> {

    /**
     * Negative, so it cannot be taken for an HTTP status. It is sent when the device is offline or
     * the exchange throws an IOException.
     */
    public static final int NO_CONNECTION = -500;

    private final Context context;
    private final String url;
    private final String authorization;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts as an unstarted thread so that getPostMan never returns null. Each send replaces it,
     * so it refers only to the latest request.
     */
    private Thread postMan = new Thread();

    public WebProxy(Context context, String url) {
        this(context, url, null);
    }

    /**
     * @param authorization the value of the Authorization header, or null
     */
    public WebProxy(Context context, String url, String authorization) {
        this.context = context;
        this.url = url;
        this.authorization = authorization;
    }

    public void Get(ICallback<T> callback, IResponse<T> response) {
        send("GET", null, callback, response);
    }

    public void Post(BaseQuery query, ICallback<T> callback, IResponse<T> response) {
        send("POST", query.queryJson().toString(), callback, response);
    }

    /**
     * The thread of the last request, or an idle one when none was sent; interrupting it drops
     * the answer.
     */
    public Thread getPostMan() {
        return postMan;
    }

    private void send(final String method, final String body, final ICallback<T> callback, final IResponse<T> response) {
        // The offline check runs on the caller's thread. Even so, onError arrives later through
        // the main handler and is never called from inside send.
        if (!MyCarConnectivityManager.getConnectivityManager(context).isConnected()) {
            deliverError(callback, NO_CONNECTION);
            return;
        }
        // A new thread is built for each call. Several requests from one proxy can run at once,
        // but postMan tracks only the last one.
        postMan = new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays at NO_CONNECTION until the server answers. If setResult then throws a
                // JSONException after a 200, onError receives 200, not -500.
                int code = NO_CONNECTION;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setRequestProperty("Accept", "application/json");
                    if (authorization != null) {
                        connection.setRequestProperty("Authorization", authorization);
                    }
                    // Only Post passes a body. Get opens no output stream and sends no
                    // Content-Type.
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = connection.getOutputStream();
                        // Encoded as UTF-8 to match the charset the Content-Type header declares.
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    // This call sends the request and waits up to the read timeout. A code outside
                    // 200–299, such as 404, goes to onError with that code, and the body is never
                    // read.
                    code = connection.getResponseCode();
                    if (code < 200 || code >= 300) {
                        connection.disconnect();
                        deliverError(callback, code);
                        return;
                    }
                    InputStream in = connection.getInputStream();
                    String text = read(in);
                    connection.disconnect();
                    // Parsing runs here on the worker thread, before the hop to the main thread,
                    // so a malformed body ends in the JSONException branch.
                    response.setResult(code, text);
                    deliver(callback, response);
                } catch (IOException e) {
                    deliverError(callback, NO_CONNECTION);
                } catch (JSONException e) {
                    deliverError(callback, code);
                }
            }
        });
        postMan.start();
    }

    /**
     * Reads until the end of the stream in 4 KB chunks and decodes everything as UTF-8 at once. A
     * multi-byte character split across two chunks therefore still decodes correctly.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    private void deliver(final ICallback<T> callback, final IResponse<T> response) {
        // Checks the interrupt flag of the thread that is delivering. Interrupting postMan before
        // this check drops the answer. Once the answer is posted, the callback still runs.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        // Posting to the main looper means callback code runs on the UI thread, after the current
        // main-thread work finishes.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(response);
            }
        });
    }

    private void deliverError(final ICallback<T> callback, final int code) {
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(code);
            }
        });
    }
}
