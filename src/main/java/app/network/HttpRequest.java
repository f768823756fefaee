package app.network;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.MediaType;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.FormBody;

import java.io.IOException;
import java.net.ConnectException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Holds one request at a time: the busy flag, redirect set and form fields are per-instance state
 * cleared by reset, so one instance should not run overlapping requests.
 */
public abstract class HttpRequest<D> {

    public static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");

    /**
     * The user-agent to be used for requests
     */
    private static String userAgent = "Android " + android.os.Build.VERSION.RELEASE;

    /**
     * Indicates whether request is called
     */
    protected boolean busy = false;

    /**
     * The timeout passed to the HTTP client, in seconds
     */
    protected int timeoutSeconds = 10;

    /**
     * A map of form fields - sent as the form body of POST requests without a JSON body
     */
    protected Map<String, String> formFields;

    /**
     * A map of additional headers - this map will be added to request headers
     */
    protected Map<String, String> headers;

    /**
     * The request method: get, post etc
     */
    protected HttpMethod method;

    /**
     * The callback
     */
    protected ResponseCallback<D> callback;

    /**
     * The request url
     */
    protected String url;

    /**
     * The request json body
     */
    protected JSONObject jsonBody;

    /**
     * URLs used in redirection functionality to avoid cyclic redirect URL
     */
    protected Set<String> redirectUrls;

    /**
     * Returns user-agent (for use for requests)
     */
    public static String getUserAgent() {
        return userAgent;
    }

    /**
     * Set user-agent
     */
    public static void setUserAgent(String userAgent) {
        HttpRequest.userAgent = userAgent;
    }

    /**
     * Begin get request
     */
    public void get(String url) {
        start(url, HttpMethod.GET, null, null);
    }

    /**
     * Begin get request
     */
    public void get(String url, ResponseCallback<D> callback) {
        start(url, HttpMethod.GET, null, callback);
    }

    /**
     * Get with additional headers
     */
    public void get(String url, Map<String, String> headers, ResponseCallback<D> callback) {
        start(url, HttpMethod.GET, headers, callback);
    }


    /**
     * Builds the request body
     */
    protected RequestBody buildBody() {
        //add form fields
        FormBody.Builder builder = new FormBody.Builder();
        // Form fields are read from formFields, while headers supplies request headers
        // in send.
        if (formFields != null) {
            for (Map.Entry<String, String> entry : formFields.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }

            builder.build();
        }

        //return JSON if we were given one (takes priority)
        if (this.jsonBody != null) {
            // A JSON body wins over form fields; the form builder is then discarded.
            return RequestBody.create(jsonMediaType, this.jsonBody.toString());
        }
        //return form body
        else {
            return builder.build();
        }
    }

    /**
     * Checks that request is not busy, will throw exception if it is
     *
     * @throws ConnectException
     */
    protected void checkNotBusy() throws ConnectException {
        // Nothing in this class sets busy to true, so this only throws if a subclass sets it.
        if (this.busy) {
            throw new ConnectException("Connection is busy for " + url);
        }
    }

    /**
     * Indicates that the request failed <br>
     * <b>Note: You do not normally need to manually call this</b>
     */
    public void fail(Throwable exception) {
        // Reset runs before the callback so the callback may start a new request on this instance.
        reset();
        if (callback != null) {
            callback.onError(exception);
        }
    }

    /**
     * Reset the request variables so they can be reused
     */
    public void reset() {
        // Form fields are dropped here, so a reused instance posts an empty form unless they are
        // set again; url, method, headers, callback and jsonBody are kept.
        formFields = null;
        redirectUrls = null;
        busy = false;
    }

    /**
     * Indicates that request succeeded
     */
    public void deliver(D data) {
        reset();
        if (callback != null) {
            callback.onSuccess(data);
        }
    }

    /**
     * Handle the response for redirection or other cases
     *
     * @throws Exception
     */
    private void handleResponse(Response response) throws Exception {
        //do redirect if there is any
        if (response.isRedirect()) {
            response.close();
            //check location header
            String location = response.header("Location");
            if (location == null) {
                throw new ConnectException("Incorrect Redirect for " + url);
            }
            //remember visited redirect locations
            if (redirectUrls == null) {
                // Created lazily and cleared by reset, so cycle detection spans one chain of
                // redirects only.
                redirectUrls = new HashSet<>();
            }
            //check cyclic redirect
            if (redirectUrls.contains(location)) {
                throw new ConnectException("Cyclic Redirect for " + url);
            }
            redirectUrls.add(location);
            // Follows the redirect with the same method, headers and body; the callback fires later
            // from that call.
            send(location);
        }
        //otherwise handle the success/error case
        else if (!response.isSuccessful()) {
            response.close();
            throw new ConnectException("HTTP status code " + response.code() + " for " + url);
        } else {
            // The subclass reports its result through this callback so deliver and fail run the
            // shared reset.
            parseResponse(response, new ResponseCallback<D>() {
                @Override
                public void onSuccess(D data) {
                    deliver(data);
                }

                @Override
                public void onError(Throwable throwable) {
                    fail(throwable);
                }
            });
        }
    }

    /**
     * Send a request to the given URL
     */
    public void start(String url, HttpMethod method, Map<String, String> headers, ResponseCallback<D> callback) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.callback = callback;

        //send request
        try {
            // Errors thrown while building or enqueuing the call are routed to the callback rather
            // than to the caller.
            send(url);
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * Send a request to the given URL
     *
     * @throws IOException
     */
    protected void send(String url) throws IOException {
        checkNotBusy();
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("User-Agent", userAgent);

        //add additional headers
        if (this.headers != null) {
            for (Map.Entry<String, String> entry : this.headers.entrySet()) {
                builder = builder.header(entry.getKey(), entry.getValue());
            }
        }

        Request.Builder request = null;
        // Only GET and POST are handled; any other value would throw here.
        switch (this.method) {
            case GET:
                request = builder.get();
                break;
            case POST:
                request = builder.post(buildBody());
                break;
            default:
                throw new ConnectException("Unsupported request method: " + this.method + " for " + this.url);
        }

        // A new client is built per call; timeoutSeconds is passed as seconds.
        new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS).followRedirects(false).build()
                .newCall(request.build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        fail(e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            handleResponse(response);
                        } catch (Exception e) {
                            fail(e);
                        }
                    }
                });
    }

    /**
     * Parse data from the HTTP response body
     *
     * @throws Exception
     */
    protected abstract void parseResponse(Response response, ResponseCallback<D> callback) throws Exception;
}
