// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its VAST loader.
package com.instreamatic.vast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.network.ResponseCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import response.VastResponse;

/**
 * Loads a VAST document by GET and reads its ads; loadedResponses keeps every response loaded so
 * far.
 */
public class VASTDownloader {
    private static final OkHttpClient client = new OkHttpClient();
    protected final List<VastResponse> loadedResponses = new ArrayList<>();

    public void download(String url, Map<String, String> headers, final ResponseCallback<VastResponse> callback) {
        Request.Builder request = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                VastResponse loaded;
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    byte[] data = response.body().bytes();
                    loaded = new VastResponse(VASTParser.parse(data), data);
                } catch (Exception e) {
                    callback.onError(e);
                    return;
                } finally {
                    response.close();
                }
                loadedResponses.add(loaded);
                callback.onSuccess(loaded);
            }
        });
    }
}
