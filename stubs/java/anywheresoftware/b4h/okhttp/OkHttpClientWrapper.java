// Stand-in for the IDE runtime's HTTP client library, on OkHttp 3: requests run off the message-loop thread and
// their answers come back on it, as the sub <eventName>_response(success, body, taskId).
package anywheresoftware.b4h.okhttp;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

public class OkHttpClientWrapper extends AbsObjectWrapper<OkHttpClient> {
    private String eventName;

    public void Initialize(String eventName) {
        this.eventName = eventName;
        setObject(new OkHttpClient());
    }

    /** success is true for a 2xx answer; body is the answer's body, or the error when there was no answer. */
    public void Execute(BA ba, OkHttpRequest request, int taskId) {
        getObject().newCall(request.builder.build()).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                BA.loop.add(() -> ba.raiseEvent(null, eventName + "_response", false, String.valueOf(e).getBytes(StandardCharsets.UTF_8), taskId));
            }

            public void onResponse(Call call, Response response) throws IOException {
                byte[] body = response.body().bytes();
                BA.loop.add(() -> ba.raiseEvent(null, eventName + "_response", response.isSuccessful(), body, taskId));
            }
        });
    }

    public static class OkHttpRequest {
        private Request.Builder builder;

        public void InitializeGet(String url) {
            builder = new Request.Builder().url(url);
        }

        public void InitializeDelete(String url) {
            builder = new Request.Builder().url(url).delete();
        }

        public void InitializePost2(String url, byte[] data) {
            builder = new Request.Builder().url(url).post(RequestBody.create(null, data));
        }

        public void InitializePut2(String url, byte[] data) {
            builder = new Request.Builder().url(url).put(RequestBody.create(null, data));
        }

        /** The body is streamed from the input. */
        public void InitializePost(String url, InputStream in, int length) {
            builder = new Request.Builder().url(url).post(new RequestBody() {
                public MediaType contentType() {
                    return null;
                }

                public long contentLength() {
                    return length;
                }

                public void writeTo(BufferedSink sink) throws IOException {
                    sink.writeAll(Okio.source(in));
                }
            });
        }
    }
}
