/*
 * Wraps one shared OkHttpClient for JSON calls to a fixed base URL. getInstance builds the client
 * lazily with 120-second timeouts, and initClient also stores the token that later requests send
 * as a "token" header. doPost and doGet build the full URL, enqueue the call asynchronously and
 * pass the result to the caller's OkHttpCallBack through MyCallBack, on an OkHttp worker thread. A
 * callback can then hand the Response to parseResponseData, which returns "data" when code is
 * "0000" and otherwise shows "msg" as a Toast. initClient or getInstance must run before any
 * request, because doPost and doGet use the static client field directly.
 */
package com.bravonia.uavpilot.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * okhttp封装
 */
public class OkHttpClientManager {
    private static final String TAG = "OkHttpClientManager";
    private static final String BASE_URL = System.getProperty("uavpilot.api.url", "https://api.service.example:8805/uavpilotapi");
    /**
     * Value in seconds, applied to the read, connect and write timeouts alike.
     */
    private static int TimeOut=120;//网络超时时间
    private static OkHttpClient okHttp;

    /**
     * Read on each request, so a new value applies to later calls. When it is null, no header is
     * sent.
     */
    public static String token;

    /**
     * Synchronized so that concurrent first calls cannot build two clients.
     */
    public static synchronized OkHttpClient getInstance(){
        if (okHttp==null){
            okHttp = new OkHttpClient.Builder()
                    .readTimeout(TimeOut, TimeUnit.SECONDS)
                    .connectTimeout(TimeOut, TimeUnit.SECONDS)
                    .writeTimeout(TimeOut, TimeUnit.SECONDS)
                    .build();
        }
        return okHttp;
    }

    public static void initClient(String token){
        OkHttpClientManager.token = token;
        getInstance();
    }

    //异步请求
    public static void doPost(String url, Map<String, Object> params, OkHttpCallBack callBack) {
        MyCallBack myCallBack = new MyCallBack(callBack);
        // The params map is sent as a single JSON object body.
        RequestBody requestBody = RequestBody.create(new JSONObject(params).toString(), MediaType.parse("application/json; charset=utf-8"));
        // The path is appended as-is, so callers pass one starting with "/", as in "/getStsToken".
        String requestUrl = BASE_URL + url;
        Log.d(TAG, "doPost: requestUrl"+requestUrl);
        Request.Builder builder = new Request.Builder();
        builder.url(requestUrl);
        builder.post(requestBody);
        if(token != null){
            builder.addHeader("token", token);
        }

        Request request = builder.build();

        // Uses the field rather than getInstance, so this throws NullPointerException if no client
        // has been built.
        Call call = okHttp.newCall(request);
        call.enqueue(myCallBack);    //回调在子线程
    }
    public static void doGet(String url, OkHttpCallBack callBack) {
        MyCallBack myCallBack = new MyCallBack(callBack);
        String requestUrl = BASE_URL + url;
        Request.Builder builder = new Request.Builder();
        builder.url(requestUrl);
        builder.get();
        if(token != null){
            builder.addHeader("token", token);
        }
        Request request = builder.build();
        Call call = okHttp.newCall(request);
        call.enqueue(myCallBack);    //回调在子线程
    }

    /**
     * Adapts OkHttp's Callback to OkHttpCallBack without touching the response.
     */
    static class MyCallBack implements Callback {
        private OkHttpCallBack okHttpCallBack;

        public MyCallBack(OkHttpCallBack okHttpCallBack) {
            this.okHttpCallBack = okHttpCallBack;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            okHttpCallBack.onFailure(e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Any HTTP status, including 4xx and 5xx, arrives here as success; only transport
            // failures reach onFailure.
            okHttpCallBack.onSuccess(response);
        }
    }

    /**
     * Reads the body with string(), which consumes it, so the same Response cannot be parsed
     * twice. Returns null on an error code, a missing code or any exception.
     */
    public static Object parseResponseData(Response response){
        Object data = null;
        try {
            JSONObject obj = JSON.parseObject(response.body().string());
            String code = obj.getString("code");
            String msg = obj.getString("msg");
            // The comparison ignores case, and only this code yields data. A "data" field sent
            // with any other code is discarded.
            if(code != null && code.equalsIgnoreCase("0000")){
                data = obj.getObject("data", Object.class);
            }else{
                // Callers run on OkHttp's threads, so the Toast is shown on the main thread. It
                // needs AppUtil to have been initialised.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AppUtil.getContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return data;
    }

    public interface OkHttpCallBack {
        void onFailure(IOException ex);
        void onSuccess(Response response);
    }
}
