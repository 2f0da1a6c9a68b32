/*
 * Runs UploadActivity against the local servers through Host. Each test gets a new host whose init
 * with token T-1 has finished. Helpers seed LitePal UploadTask rows, post reports to /ossCallback,
 * write random-byte photo files, register content URIs served only as streams, and read the
 * server's file list with a blocking call. The tests cover how stored and server rows are ordered
 * and merged, the empty view, album and camera picks, skipped picks, the limit of three uploads at
 * once, retries, refused reports, and a content pick uploaded while its cache copy is stalled.
 * Most waits use Host.waitFor, so callbacks posted to the main looper take effect.
 */
package com.bravonia.uavpilot.activity;

import static com.bravonia.uavpilot.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bravonia.uavpilot.Host;
import com.bravonia.uavpilot.R;
import com.bravonia.uavpilot.adapter.TaskAdapter;
import com.bravonia.uavpilot.db.UploadTask;
import com.bravonia.uavpilot.util.OkHttpClientManager;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {
    /**
     * Set in setUp before each test, so no test shares a host activity with another.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.init("T-1");
    }

    /** A task stored on the device, on a file that is not there (its upload fails at once). */
    private void store(String orderNo, String fileName, int progress, String createTime) {
        UploadTask task = new UploadTask();
        task.setOrderNo(orderNo);
        task.setFileName(fileName);
        // 2048 bytes is what the first test expects to read as "2.00KB", that is 2048 / 1024 with
        // two decimals.
        task.setFileSize(2048L);
        task.setLocalFilePath("/missing/" + fileName);
        task.setCreateTime(createTime);
        // Progress decides how a row is treated: 0 is waiting, 100 is done, and anything between
        // counts as an upload in progress that holds one of the slots.
        task.setProgress(progress);
        task.save();
    }

    /** A waiting task stored on the device, for the photo at the file's path. */
    private static UploadTask waiting(String orderNo, File file, long size) {
        UploadTask task = new UploadTask();
        task.setOrderNo(orderNo);
        task.setFileName(file.getName());
        // The size is passed separately from the file, so a task can be stored before its file
        // exists, as in the retry test.
        task.setFileSize(size);
        task.setLocalFilePath(file.getPath());
        task.setCreateTime("2026-01-01 10:00:01");
        task.setProgress(0);
        task.save();
        return task;
    }

    /** A file the API server holds for the order, reported as an upload would report it. */
    private void reportUploaded(String orderNo, String fileName, String createTime) {
        Map<String, Object> params = new HashMap<>();
        params.put("orderNo", orderNo);
        params.put("fileName", fileName);
        // The URL only has to be present; the tests download only files that were really uploaded,
        // never these rows.
        params.put("fileUrl", "http://127.0.0.1:9/" + fileName);
        params.put("fileSize", 4096L);
        params.put("progress", 100);
        params.put("status", 2);
        params.put("createTime", createTime);
        // Both callbacks are empty because completion is detected by the dispatcher draining
        // below, not by the reply.
        OkHttpClientManager.doPost("/ossCallback", params, new OkHttpClientManager.OkHttpCallBack() {
            public void onFailure(IOException ex) {
            }

            public void onSuccess(Response response) {
            }
        });
        // Waiting here means the server has recorded the file before any screen opens and asks for
        // the order's list.
        waitFor(() -> OkHttpClientManager.getInstance().dispatcher().runningCallsCount() == 0);
    }

    /** A photo file of random bytes. */
    private File photo(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding with the name's hash makes the bytes the same each time a name is written.
        new Random(name.hashCode()).nextBytes(bytes);
        // Placed in the host's files directory, so a file URI for it has a real path and its
        // length is known.
        File file = new File(host.activity.getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A content URI with no file behind it, whose provider serves the bytes. */
    private Uri content(String name, byte[] bytes) {
        Uri uri = Uri.parse("content://gallery.test/images/" + name);
        // Each open gets a new stream over the same array, so the content can be read more than
        // once, for a copy and for an upload.
        shadowOf(host.activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /** What the API server lists for the order. */
    private static JSONArray serverFiles(String orderNo) throws IOException {
        // The token header is fixed at T-1, so this still works while a test has cleared
        // OkHttpClientManager.token. The base URL comes from the uavpilot.api.url system property.
        Request request = new Request.Builder().header("token", "T-1")
                .url(System.getProperty("uavpilot.api.url") + "/getOrderUploadFiles?orderNo=" + orderNo).build();
        try (Response response = OkHttpClientManager.getInstance().newCall(request).execute()) {
            // The body is parsed with fastjson, and the "data" array is the list of the order's
            // files.
            return JSON.parseObject(response.body().string()).getJSONArray("data");
        }
    }

    /** Waits until the API server lists the order's files. */
    private static void waitForListed(String orderNo, int count) {
        waitFor(() -> {
            try {
                // BooleanSupplier cannot throw a checked exception, so an IOException becomes an
                // AssertionError and fails the test.
                return serverFiles(orderNo).size() == count;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    private static List<UploadTask> tasks(UploadActivity screen) {
        RecyclerView list = screen.findViewById(R.id.task_list_view);
        // This reads the adapter's list rather than the views, so it counts every task even when
        // not every row is laid out.
        return ((TaskAdapter) list.getAdapter()).getTaskList();
    }

    private static List<String> rows(UploadActivity screen) {
        List<String> names = new ArrayList<>();
        for (UploadTask task : tasks(screen)) {
            names.add(task.getFileName());
        }
        return names;
    }

    @Test
    public void screenListsTheOrdersStoredTasksAndTheServersFiles() {
        // The rows are stored out of order, so the expected list shows the screen's own sorting,
        // not the insert order.
        store("WO-3", "up2.jpg", 20, "2026-01-01 10:00:05");
        store("WO-3", "up1.jpg", 10, "2026-01-01 10:00:04");
        store("WO-3", "up3.jpg", 30, "2026-01-01 10:00:06");
        store("WO-3", "wait.jpg", 0, "2026-01-01 10:00:01");
        store("WO-3", "done.jpg", 100, "2026-01-01 10:00:03");
        // A task of another order, which must not appear on the WO-3 screen.
        store("WO-OTHER", "other.jpg", 0, "2026-01-01 10:00:00");
        reportUploaded("WO-3", "server.jpg", "2026-01-01 10:00:02");

        UploadActivity screen = host.open("WO-3");
        // Six rows means the five stored WO-3 tasks plus the server's one; waiting for the dialog
        // to close as well makes sure the server answer has been merged.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && rows(screen).size() == 6);

        // The three part-way rows come first in progress order, then wait.jpg, server.jpg and
        // done.jpg, which follow their creation times, though they are waiting, server-only and
        // done.
        assertEquals(List.of("up1.jpg", "up2.jpg", "up3.jpg", "wait.jpg", "server.jpg", "done.jpg"), rows(screen));
        RecyclerView list = screen.findViewById(R.id.task_list_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        View first = list.getChildAt(0);
        assertEquals("up1.jpg", ((TextView) first.findViewById(R.id.task_item_name)).getText().toString());
        assertEquals("2.00KB", ((TextView) first.findViewById(R.id.task_item_size)).getText().toString());
        assertEquals(10, ((ProgressBar) first.findViewById(R.id.task_item_progress)).getProgress());
        assertEquals("图片管理", screen.getTitle().toString());
        // Opening the screen creates order_imgs/<orderNo> in the cache, the folder that content
        // picks are copied into.
        assertTrue(new File(screen.getCacheDir(), "order_imgs/WO-3").isDirectory());
    }

    @Test
    public void emptyOrderShowsTheEmptyViewAndAFailedServerAnswerAddsNoRows() {
        UploadActivity empty = host.open("WO-NEW");
        // With no stored task and nothing on the server, the empty view shows and the list is
        // gone.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.task_list_view).getVisibility());

        reportUploaded("WO-5", "server.jpg", "2026-01-01 10:00:02");
        UploadActivity onlyServer = host.open("WO-5");
        assertEquals(List.of("server.jpg"), rows(onlyServer));
        // A single server row is enough to show the list instead of the empty view.
        assertEquals(View.VISIBLE, onlyServer.findViewById(R.id.task_list_view).getVisibility());

        reportUploaded("WO-4", "server.jpg", "2026-01-01 10:00:02");
        store("WO-4", "done.jpg", 100, "2026-01-01 10:00:03");
        OkHttpClientManager.token = null; // the server answers code 1001
        UploadActivity screen = host.open("WO-4");
        // The refused list request still closes the loading dialog, and server.jpg is not added,
        // so only the stored done.jpg remains.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("done.jpg"), rows(screen));
    }

    @Test
    public void albumPicksBecomeTasksAndAContentOnlyPickIsCopiedIntoTheCache() throws Exception {
        UploadActivity screen = host.open("WO-6");
        // The permission is granted first, so the click goes straight to the chooser, unlike the
        // later test where it must be asked for.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.floating_menu_album).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(UploadActivity.CHOOSE_PHOTO, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        File picked = photo("pic1.jpg", 3000);
        byte[] contentBytes = Files.readAllBytes(photo("source.jpg", 5000).toPath());
        Intent result = new Intent();
        // Two picks in one clip: a file URI with a real path, and a content URI that can only be
        // read as a stream.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(picked));
        clip.addItem(new ClipData.Item(content("pic2.jpg", contentBytes)));
        result.setClipData(clip);
        // receiveResult delivers the intent to onActivityResult as if the chooser had returned it.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, result);

        assertEquals(Set.of("pic1.jpg", "pic2.jpg"), new HashSet<>(rows(screen)));
        UploadTask copied = tasks(screen).get(rows(screen).indexOf("pic2.jpg"));
        // needCopy 1 marks the content pick. Its local path is its own name under the order's
        // cache folder, and that file holds exactly the provider's bytes.
        assertEquals(1, (int) copied.getNeedCopy());
        assertEquals(new File(screen.getCacheDir(), "order_imgs/WO-6/pic2.jpg").getPath(), copied.getLocalFilePath());
        assertArrayEquals(contentBytes, Files.readAllBytes(new File(copied.getLocalFilePath()).toPath()));
    }

    @Test
    public void cameraPhotosBecomeTasks() throws Exception {
        UploadActivity screen = host.open("WO-7");
        // No permission is granted here; the camera button starts the capture intent anyway.
        screen.findViewById(R.id.floating_menu_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(UploadActivity.CHOOSE_CAMERA, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        ArrayList<Photo> photos = new ArrayList<>();
        photos.add(new Photo("cam1.jpg", photo("cam1.jpg", 2000).getPath()));
        photos.add(new Photo("cam2.jpg", photo("cam2.jpg", 2500).getPath()));
        // The photos come back under the EasyPhotos result key, one Photo per file, and each
        // becomes a row.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("keyOfEasyPhotosResult", photos));
        assertEquals(Set.of("cam1.jpg", "cam2.jpg"), new HashSet<>(rows(screen)));
    }

    @Test
    public void albumSkipsDuplicatesAndEmptyFilesAsksForThePermissionAndIgnoresACancel() throws Exception {
        UploadActivity screen = host.open("WO-8");
        screen.findViewById(R.id.floating_menu_album).performClick();
        // Without the permission, the click records a result request under CHOOSE_PHOTO, and the
        // permission asked for is WRITE_EXTERNAL_STORAGE.
        assertEquals(UploadActivity.CHOOSE_PHOTO, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // A grant result of 0 (PERMISSION_GRANTED) under CHOOSE_PHOTO makes the screen open the
        // chooser.
        screen.onRequestPermissionsResult(UploadActivity.CHOOSE_PHOTO, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(UploadActivity.CHOOSE_PHOTO, chooser.requestCode);

        Uri picked = Uri.fromFile(photo("dup.jpg", 3000));
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The same URI picked twice gives one row, the zero-byte file gives none, and a canceled
        // result with null data is ignored.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("empty.jpg", 0))));
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("dup.jpg"), rows(screen));
    }

    @Test
    public void tasksUploadThreeAtATimeAndEachFinishedUploadIsListedByTheServer() throws Exception {
        Map<String, byte[]> sent = new HashMap<>();
        for (int i = 1; i <= 5; i++) {
            // Sizes run from 350,000 to 550,000 bytes in steps of 50,000, so each file is
            // different and can be matched by name after download.
            File file = photo("up" + i + ".jpg", 300_000 + i * 50_000);
            sent.put(file.getName(), Files.readAllBytes(file.toPath()));
            UploadTask task = new UploadTask();
            task.setOrderNo("WO-9");
            task.setFileName(file.getName());
            task.setFileSize(file.length());
            task.setLocalFilePath(file.getPath());
            task.setCreateTime("2026-01-01 10:00:0" + i);
            task.setProgress(i == 5 ? 40 : 0); // the newest stopped part-way: it resumes
            task.save();
        }
        // Same file, another order; the end of the test shows that uploading WO-9 leaves this task
        // at progress 0.
        waiting("WO-9B", new File(host.activity.getFilesDir(), "up1.jpg"), 350_000); // the same photo in another order
        UploadActivity screen = host.open("WO-9");
        // A one-element array, so the lambda can keep the highest count seen across polls.
        int[] mostUploading = {0};
        waitFor(() -> {
            int uploading = 0;
            for (UploadTask task : tasks(screen)) {
                // Counts the tasks strictly between 0 and 100 on each poll; at no poll may more
                // than three be uploading.
                uploading += task.getProgress() > 0 && task.getProgress() < 100 ? 1 : 0;
            }
            mostUploading[0] = Math.max(mostUploading[0], uploading);
            // Done when every row reads 100 and no HTTP call is still running, which also covers
            // the final reports.
            return tasks(screen).stream().allMatch(task -> task.getProgress() == 100) && OkHttpClientManager.getInstance().dispatcher().runningCallsCount() == 0;
        });
        assertTrue(mostUploading[0] <= 3);
        // each local task once (the server's own rows, with their URL, may stand beside them)
        assertEquals(5, tasks(screen).stream().filter(task -> task.getFileUrl() == null).count());

        waitForListed("WO-9", 5); // each report is sent after its task's last progress
        JSONArray listed = serverFiles("WO-9");
        for (int i = 0; i < listed.size(); i++) {
            JSONObject file = listed.getJSONObject(i);
            // Each listed URL is downloaded and compared with the bytes written. Removing each
            // name from the map means a file listed twice would fail on the second lookup.
            try (InputStream in = new URL(file.getString("fileUrl")).openStream()) {
                assertArrayEquals(sent.remove(file.getString("fileName")), in.readAllBytes());
            }
        }
        // An empty map shows that all five files were listed and matched.
        assertTrue(sent.isEmpty());
        for (UploadTask task : LitePal.where("orderno = ?", "WO-9").find(UploadTask.class)) {
            // Each stored WO-9 row ends with status 2 and an upload time.
            assertEquals(2, (int) task.getStatus());
            assertNotNull(task.getUploadTime());
        }
        assertEquals(0, (int) LitePal.where("orderno = ?", "WO-9B").find(UploadTask.class).get(0).getProgress());
        // opened again, the screen shows the server's rows too
        assertEquals(5, tasks(host.open("WO-9")).stream().filter(task -> task.getId() == null).count());
    }

    @Test
    public void aFreeSlotStartsTheNextWaitingTaskAndItsCacheCopyIsDeletedAfterUpload() throws Exception {
        // Two tasks whose files are missing hold two slots, so copy.jpg can only run in the
        // remaining one.
        store("WO-10", "stuck1.jpg", 10, "2026-01-01 10:00:01");
        store("WO-10", "stuck2.jpg", 20, "2026-01-01 10:00:02");
        // The cached file does not exist yet; needCopy and fileUri tell the screen to fill it from
        // the content URI.
        File cached = new File(host.activity.getCacheDir(), "order_imgs/WO-10/copy.jpg");
        Uri source = content("copy.jpg", Files.readAllBytes(photo("copy-source.jpg", 4000).toPath()));
        UploadTask task = new UploadTask();
        task.setOrderNo("WO-10");
        task.setFileName("copy.jpg");
        task.setFileSize(4000L);
        task.setLocalFilePath(cached.getPath());
        task.setNeedCopy(1);
        task.setFileUri(source.toString());
        task.setCreateTime("2026-01-01 10:00:03");
        task.save();

        host.open("WO-10");
        waitForListed("WO-10", 1);
        // Once copy.jpg is listed, its cache copy must be deleted.
        waitFor(() -> !cached.exists());
    }

    @Test
    public void aFailedUploadStartsAgainButNeverTwiceAtOnce() throws Exception {
        UploadActivity screen = host.open("WO-11");
        // late.jpg is not written yet, so this task's upload has nothing to read.
        UploadTask task = waiting("WO-11", new File(host.activity.getFilesDir(), "late.jpg"), 300_000);
        task.resumeTask(screen); // the file is not there yet: the upload fails
        waitFor(() -> !task.getUploadThread().isAlive()); // until then, the guard starts no second upload

        // The file now exists, so the next resume can succeed.
        byte[] bytes = Files.readAllBytes(photo("late.jpg", 300_000).toPath());
        task.resumeTask(screen);
        task.resumeTask(screen); // as onCreate does for a task that refreshListView has just started
        waitForListed("WO-11", 1);
        Thread.sleep(500); // a second upload, if one ran, reports too
        waitFor(() -> OkHttpClientManager.getInstance().dispatcher().runningCallsCount() == 0);
        JSONArray listed = serverFiles("WO-11");
        // Exactly one listed entry shows that the two resumes together started only one upload,
        // and its bytes must be the file's bytes.
        assertEquals(1, listed.size());
        try (InputStream in = new URL(listed.getJSONObject(0).getString("fileUrl")).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void aRefusedReportPutsTheTaskBackAndTheNextVisitUploadsItAgain() throws Exception {
        waiting("WO-12", photo("refused.jpg", 3000), 3000);
        OkHttpClientManager.token = null; // the API server refuses the report (code 1001)
        host.open("WO-12");
        waitFor(() -> {
            UploadTask stored = LitePal.where("orderno = ?", "WO-12").find(UploadTask.class).get(0);
            // A refused report leaves an upload time set but puts progress back to 0, so the task
            // counts as waiting again.
            return stored.getUploadTime() != null && stored.getProgress() == 0
                    && OkHttpClientManager.getInstance().dispatcher().runningCallsCount() == 0;
        });

        // With the token back, reopening the screen resumes the waiting task, and this time the
        // report is accepted.
        OkHttpClientManager.token = "T-1";
        host.open("WO-12");
        waitForListed("WO-12", 1);
    }

    @Test
    public void aContentPickOfUnknownLengthUploadsWholeWhileItsCopyThreadIsStillWriting() throws Exception {
        store("WO-13", "stuck1.jpg", 10, "2026-01-01 10:00:01"); // two slots held: one is free
        store("WO-13", "stuck2.jpg", 20, "2026-01-01 10:00:02");
        UploadActivity screen = host.open("WO-13");
        byte[] bytes = Files.readAllBytes(photo("slow-source.jpg", 6000).toPath());
        // copying counts down when the copy thread reaches the stalled read. release frees it, and
        // the finally block always calls it, so the thread cannot stay blocked after the test.
        CountDownLatch copying = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Uri slow = Uri.parse("content://gallery.test/images/slow.jpg");
        // A provider's stream that reports no available bytes; off the main thread, it stalls halfway.
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(slow, () -> Looper.myLooper() == Looper.getMainLooper()
                ? Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream(bytes)))
                : new SequenceInputStream(Collections.enumeration(List.of(new ByteArrayInputStream(bytes, 0, 3000), new InputStream() {
                    // Reached after the first 3000 bytes; it blocks until release, and its -1
                    // makes the sequence move on to the last 3000 bytes.
                    public int read() {
                        copying.countDown();
                        try {
                            release.await();
                        } catch (InterruptedException e) {
                            throw new AssertionError(e);
                        }
                        return -1;
                    }
                }, new ByteArrayInputStream(bytes, 3000, 3000)))));
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.floating_menu_album).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        try {
            Intent result = new Intent();
            ClipData clip = ClipData.newRawUri("", Uri.fromFile(photo("first.jpg", 2000)));
            clip.addItem(new ClipData.Item(slow));
            result.setClipData(clip);
            shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, result);
            UploadTask first = tasks(screen).get(rows(screen).indexOf("first.jpg"));
            assertTrue(copying.await(30, TimeUnit.SECONDS));
            // first.jpg's upload ends; until the main looper runs, its slot is still held
            for (long end = System.currentTimeMillis() + 30_000; first.getProgress() < 100; Thread.sleep(10)) {
                assertTrue("timed out", System.currentTimeMillis() < end);
            }
            // Two entries, first.jpg and slow.jpg, are listed while the copy thread is still held.
            waitForListed("WO-13", 2);
            for (Object file : serverFiles("WO-13")) {
                if (((JSONObject) file).getString("fileName").equals("slow.jpg")) {
                    try (InputStream in = new URL(((JSONObject) file).getString("fileUrl")).openStream()) {
                        // slow.jpg must match all 6000 bytes, although the copy thread has written
                        // at most the first 3000 by now.
                        assertArrayEquals(bytes, in.readAllBytes());
                    }
                }
            }
        } finally {
            // Releasing here lets the copy thread read the rest and finish even if an assertion
            // above failed.
            release.countDown();
        }
    }
}
