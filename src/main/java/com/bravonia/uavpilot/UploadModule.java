/*
 * Exposes two methods to a uni-app page through the JS bridge. initModule sets up the shared
 * helpers with a token, and gotoNativePage opens UploadActivity for one work order. Both build a
 * JSON reply whose code starts as "0000" and is overwritten by the first check that fails, and
 * both pass that reply to the callback when one is given. gotoNativePage treats a non-null AppUtil
 * context as proof that initModule has run, so initModule has to be called first.
 */
package com.bravonia.uavpilot;

import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.bravonia.uavpilot.activity.UploadActivity;
import com.bravonia.uavpilot.util.AliyunManager;
import com.bravonia.uavpilot.util.AppUtil;
import com.bravonia.uavpilot.util.OkHttpClientManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.litepal.LitePal;

/**
 * 文件上传模块
 */
public class UploadModule extends UniModule {
    private static final String TAG = "UploadModule";

    /**
     * 模块初始化
     * 参数：token
     * 返回：
     * {"code":"0000","msg":"初始化成功"}
     * {"code":"0001","msg":"参数为空"}
     * {"code":"0002","msg":"参数token为空"}
     */
    @UniJSMethod(uiThread = true)
    public void initModule(JSONObject options, UniJSCallback callback) {
        JSONObject ret = new JSONObject();
        ret.put("code", "0000");
        ret.put("msg", "初始化成功");
        if (options!=null){
            // A token value that is not a String throws ClassCastException here. Unlike name and
            // orderNo below, the token is not trimmed, so a string of spaces passes this check.
            String token = (String) options.get("token");
            if (token==null || token.equalsIgnoreCase("")){
                ret.put("code", "0002");
                ret.put("msg", "参数token为空");
            } else {
                // These steps must come before any later call: gotoNativePage tests
                // AppUtil.getContext() as its initialized check, and UploadActivity reads its
                // tasks through LitePal.
                AppUtil.initApp(mUniSDKInstance.getContext());
                LitePal.initialize(mUniSDKInstance.getContext());
                OkHttpClientManager.initClient(token);
                AliyunManager.getInstance().sync(mUniSDKInstance.getContext(), null);

                Log.d(TAG, "initModule: 模块初始化成功");
            }
        } else {
            ret.put("code", "0001");
            ret.put("msg", "参数为空");
        }
        // The reply is sent whether or not the checks passed; only its code and msg differ.
        if (callback!=null){
            callback.invoke(ret);
        }
    }

    /**
     * 打开文件管理界面
     *
     * 参数：name、orderNo
     * {"name":"A0001","orderNo":"xxxxxx"}
     *
     * 返回：
     * {"code":"0000","msg":"初始化成功"}
     * {"code":"0001","msg":"参数为空"}
     * {"code":"0002","msg":"参数name为空"}
     * {"code":"0003","msg":"参数orderNo为空"}
     * {"code":"9999","msg":"模块未初始化"}
     */
    @UniJSMethod(uiThread = true)
    public void gotoNativePage(JSONObject options, UniJSCallback callback) {
        JSONObject ret = new JSONObject();
        ret.put("code", "0000");
        ret.put("msg", "初始化成功");
        if (options!=null){
            // A null context here returns 9999 even when name and orderNo are both valid.
            if (AppUtil.getContext()!=null) {
                String name = (String) options.get("name");
                String orderNo = (String) options.get("orderNo");
                // Trimmed values are tested, so "  " counts as empty. name is only validated;
                // orderNo is the only value put on the Intent.
                if (name == null || name.trim().equalsIgnoreCase("")) {
                    ret.put("code", "0002");
                    ret.put("msg", "参数name为空");
                } else if (orderNo==null || orderNo.trim().equalsIgnoreCase("")){
                    ret.put("code", "0003");
                    ret.put("msg", "参数orderNo为空");
                } else {
                    AppUtil.initApp(mUniSDKInstance.getContext());
                    Intent intent = new Intent(mUniSDKInstance.getContext(), UploadActivity.class);
                    intent.putExtra("orderNo", orderNo);
                    // The reply with code 0000 is sent right after the activity is started, not
                    // when the page closes.
                    mUniSDKInstance.getContext().startActivity(intent);
                }
            } else {
                Log.d(TAG, "gotoNativePage: 模块未初始化");
                ret.put("code", "9999");
                ret.put("msg", "模块未初始化");
            }
        } else {
            ret.put("code", "0001");
            ret.put("msg", "参数为空");
        }
        if (callback!=null){
            callback.invoke(ret);
        }
    }
}
