/*
 * Checks the result codes of the module's two entry points and what success leaves behind. For
 * initModule, the shown results are STS credentials stored in the "aliyun" preferences, a new OSS
 * client, no new request while the credentials are valid, and a new fetch once the stored
 * Expiration is in the past. For gotoNativePage the order of checks is shown by the codes: 9999
 * before any init, then 0001 with no options, 0002 for a blank name, 0003 for a blank orderNo.
 * Only a fully valid call starts UploadActivity, with the orderNo as an extra.
 */
package com.bravonia.uavpilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alibaba.sdk.android.oss.OSS;
import com.bravonia.uavpilot.activity.UploadActivity;
import com.bravonia.uavpilot.util.AliyunManager;
import com.bravonia.uavpilot.util.AppUtil;
import com.bravonia.uavpilot.util.OkHttpClientManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadModuleTest {

    @Test
    public void initModuleAnswersItsCodesAndKeepsTheStsCredentialsWhileValid() throws Exception {
        Host host = new Host();
        // With no options at all the answer is 0001; an empty token gives 0002.
        assertEquals("0001", host.call(host.module::initModule).getString("code"));
        assertEquals("0002", host.call(host.module::initModule, "token", "").getString("code"));

        // The client is taken before init, so assertNotSame can show that init built a new one
        // rather than keeping one left over from an earlier test.
        OSS before = AliyunManager.getInstance().getOssClient();
        assertEquals("0000", host.init("T-1").getString("code"));
        SharedPreferences prefs = host.activity.getSharedPreferences("aliyun", Context.MODE_PRIVATE);
        String keyId = prefs.getString("AccessKeyId", "");
        assertNotEquals("", keyId);
        assertNotEquals("", prefs.getString("SecurityToken", ""));
        OSS client = AliyunManager.getInstance().getOssClient();
        assertNotNull(client);
        assertNotSame(before, client);

        // still valid: no new request, the same client
        assertEquals("0000", host.call(host.module::initModule, "token", "T-1").getString("code"));
        // Host.call returns as soon as the callback fires, so no running call at this point shows
        // that no STS request went out.
        assertEquals(0, OkHttpClientManager.getInstance().dispatcher().runningCallsCount());
        assertSame(client, AliyunManager.getInstance().getOssClient());

        // expired: fetched again
        prefs.edit().putString("Expiration", "2000-01-01T00:00:00Z").commit();
        host.init("T-1");
        assertNotEquals(keyId, prefs.getString("AccessKeyId", ""));
        assertNotSame(client, AliyunManager.getInstance().getOssClient());
    }

    @Test
    public void gotoNativePageAnswersItsCodesAndStartsTheUploadScreen() throws Exception {
        Host host = new Host();
        AppUtil.initApp(null); // a host process in which initModule never ran
        assertEquals("9999", host.call(host.module::gotoNativePage, "name", "A0001", "orderNo", "WO-1").getString("code"));

        host.init("T-1");
        assertEquals("0001", host.call(host.module::gotoNativePage).getString("code"));
        // Values of only spaces count as blank, and none of these three rejected calls records a
        // started activity.
        assertEquals("0002", host.call(host.module::gotoNativePage, "name", " ", "orderNo", "WO-1").getString("code"));
        assertEquals("0003", host.call(host.module::gotoNativePage, "name", "A0001", "orderNo", "  ").getString("code"));
        assertEquals(null, shadowOf(host.activity).getNextStartedActivity());

        // The same name and orderNo that failed before init now pass, and only now is an intent
        // recorded.
        assertEquals("0000", host.call(host.module::gotoNativePage, "name", "A0001", "orderNo", "WO-1").getString("code"));
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("WO-1", started.getStringExtra("orderNo"));
    }
}
