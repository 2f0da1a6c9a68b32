/*
 * Keeps the single shared OSS client and the temporary STS credentials it signs requests with.
 * sync stores the context and the private preferences, then reads the stored expiration, which is
 * in UTC. If it is missing, unreadable or not in the future, sync fetches "/getStsToken" through
 * OkHttpClientManager, saves the four credential fields, rebuilds the client and reports the
 * outcome to the listener. Otherwise it builds a client from the stored credentials only if none
 * exists, and does not call the listener. sync must run before the getters or getOssClient are
 * used: prefs stays null until then, and the client stays null until the first build.
 */
package com.bravonia.uavpilot.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import okhttp3.Response;

public class AliyunManager {
    private OSS ossClient;
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static AliyunManager instance = new AliyunManager();
    private static final String PREFS_NAME = "aliyun";
    private static final String KEY_ACCESS_KEY_ID = "AccessKeyId";
    private static final String KEY_ACCESS_KEY_SECRET = "AccessKeySecret";
    private static final String KEY_EXPIRATION = "Expiration";
    private static final String KEY_SECURITY_TOKEN = "SecurityToken";
    /**
     * The endpoint is read once at class load from a system property, with a fixed default.
     */
    private static final String endpoint = System.getProperty("uavpilot.oss.endpoint", "https://oss-cn-chengdu.aliyuncs.com");

    private Context context;
    /**
     * Assigned only in sync; each credential getter dereferences it and throws
     * NullPointerException before the first sync.
     */
    private SharedPreferences prefs;
    private String accessKeyId;
    private String accessKeySecret;
    private String expiration;
    private String securityToken;

    private AliyunManager(){

    }

    public static AliyunManager getInstance(){
        return instance;
    }

    /**
     * Reads credentials from prefs, so prefs must be set by sync first.
     */
    private void initClient(){
        String ak = getAccessKeyId();
        String sk = getAccessKeySecret();
        String st = getSecurityToken();
        // The provider copies the current preference values, so a client built before a refresh
        // keeps the old credentials until initClient runs again.
        OSSStsTokenCredentialProvider aliyunCredentialProvider = new OSSStsTokenCredentialProvider(ak, sk, st);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
        conf.setSocketTimeout(15 * 1000); // socket超时15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
        // Replaces any previous client, so callers should fetch getOssClient again after each
        // refresh.
        ossClient = new OSSClient(context, endpoint, aliyunCredentialProvider, conf);
    }

    public void sync(Context context, final AliyunCallbackListener listener){
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        String expiration = getExpiration();
        Boolean refreshToken = true;
        // An expiration that was never stored skips parsing, so refreshToken stays true.
        if(expiration != null && !expiration.equalsIgnoreCase("")){
            String pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            // The trailing Z is matched as a literal rather than as a zone, so UTC must be set
            // explicitly or the device's zone would shift the instant.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date expire = null;
            try {
                expire = simpleDateFormat.parse(expiration);
                Long currentTime = new Date().getTime(); // 获取当前的时间戳
                Long expireTime = expire.getTime(); // 获取expire的时间戳

                // An expiration equal to the current millisecond counts as expired.
                if(currentTime < expireTime){
                    refreshToken = false;
                }
            } catch (ParseException e) {
                // An unparseable value leaves refreshToken true, so a new token is fetched.
                e.printStackTrace();
            }
        }
        if(refreshToken){
            // Both callbacks run on an OkHttp worker thread, so the listener is not called on the
            // main thread.
            OkHttpClientManager.doGet("/getStsToken", new OkHttpClientManager.OkHttpCallBack() {
                @Override
                public void onFailure(IOException e) {
                    if(listener!=null){
                        listener.onFinished(false);
                    }
                }

                @Override
                public void onSuccess(Response response) {
                    try {
                        // A missing "data" object or key throws inside the try and reports false.
                        // A null parse result ends without calling the listener.
                        JSONObject obj = JSON.parseObject(response.body().string());
                        if(obj != null){
                            JSONObject data = obj.getJSONObject("data");
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(KEY_ACCESS_KEY_ID, data.get(KEY_ACCESS_KEY_ID).toString());
                            editor.putString(KEY_ACCESS_KEY_SECRET, data.get(KEY_ACCESS_KEY_SECRET).toString());
                            editor.putString(KEY_EXPIRATION, data.get(KEY_EXPIRATION).toString());
                            editor.putString(KEY_SECURITY_TOKEN, data.get(KEY_SECURITY_TOKEN).toString());
                            // apply updates the in-memory preferences at once and writes to disk
                            // later, so initClient below already reads the new values.
                            editor.apply();
                            initClient();

                            if(listener!=null){
                                listener.onFinished(true);
                            }
                        }
                    }catch (Exception e){
                        if(listener!=null){
                            listener.onFinished(false);
                        }
                    }
                }
            });
        }else{
            // This path never notifies the listener, so callers cannot use onFinished to detect
            // that a client is ready.
            if(ossClient == null){
                initClient();
            }
        }
    }

    public OSS getOssClient() {
        return ossClient;
    }

    /**
     * Changes only the context used by the next initClient; prefs still points at the store opened
     * in sync.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Reads from preferences on each call, falling back to an empty string when nothing is stored.
     */
    public String getAccessKeyId() {
        return prefs.getString(KEY_ACCESS_KEY_ID, "");
    }

    public String getAccessKeySecret() {
        return prefs.getString(KEY_ACCESS_KEY_SECRET, "");
    }

    public String getExpiration() {
        return prefs.getString(KEY_EXPIRATION, "");
    }

    public String getSecurityToken() {
        return prefs.getString(KEY_SECURITY_TOKEN, "");
    }
}
