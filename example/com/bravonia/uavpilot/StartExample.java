/*
 * Drives the module as a script would: the host's callbacks only print, and a screen is built only
 * if gotoNativePage recorded a started intent. That screen comes from Robolectric's record of the
 * intent, not from a real launch, so it starts with the same extras the module put in. Real
 * background replies reach the screen only when the main looper is idled. The bounded loop that
 * idles it ends when the loading dialog goes away or after its last round, whichever comes first.
 */
package com.bravonia.uavpilot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.bravonia.uavpilot.activity.UploadActivity;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import server.LocalServers;

/**
 * The start: plays the uni-app host's part and no more. It starts the stand-in servers, loads the
 * module into a host activity, calls initModule and gotoNativePage with the token, name and orderNo
 * given on the command line, opens the screen the module started and prints what it shows.
 * README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        LocalServers.start();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UploadModule module = new UploadModule();
        // The instance wraps the host activity, and the started intent is read back from that
        // activity's shadow below.
        module.mUniSDKInstance = new UniSDKInstance(host);

        JSONObject options = new JSONObject();
        options.put("token", System.getProperty("token", ""));
        // Name and orderNo are added only after this call, so initModule sees just the token,
        // while the same object, then holding all three, goes on to gotoNativePage.
        module.initModule(options, result -> System.out.println("initModule: " + result));
        options.put("name", System.getProperty("name", ""));
        options.put("orderNo", System.getProperty("orderNo", ""));
        module.gotoNativePage(options, result -> System.out.println("gotoNativePage: " + result));

        // Null means gotoNativePage started nothing, as with a rejected option, and there is
        // nothing to print.
        Intent started = shadowOf(host).getNextStartedActivity();
        if (started == null) {
            return;
        }
        UploadActivity screen = Robolectric.buildActivity(UploadActivity.class, started).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        // At most 500 rounds, each 20 ms of looper time plus 10 ms of real sleep, so about five
        // seconds of sleep in all before giving up.
        for (int i = 0; i < 500 && loading != null && loading.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // A final half second of looper time runs whatever the last reply posted to the main
        // thread, such as a list refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        System.out.println("screen: " + screen.getTitle());
        View empty = screen.findViewById(R.id.empty_view);
        // The empty view is cast to a ViewGroup, and its first child must be a TextView for its
        // text to print.
        if (empty.getVisibility() == View.VISIBLE) {
            System.out.println("  " + ((TextView) ((ViewGroup) empty).getChildAt(0)).getText());
        }
        RecyclerView rows = screen.findViewById(R.id.task_list_view);
        // getChildCount counts only the rows the RecyclerView has laid out, which can be fewer
        // than the tasks its adapter holds.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.task_item_name)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.task_item_size)).getText()
                    + "  " + ((ProgressBar) row.findViewById(R.id.task_item_progress)).getProgress() + "%");
        }
    }
}
