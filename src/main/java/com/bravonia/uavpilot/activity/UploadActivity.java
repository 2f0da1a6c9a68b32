/*
 * Shows and drives the photo uploads for one work order, whose number comes from the launching
 * Intent. Tasks come from the local LitePal table and from a remote list. reloadData sorts the
 * local tasks into waiting, uploading and finished lists by progress and adds the remote ones as
 * finished. refreshListView then promotes waiting tasks so no more than MAX_UPLOADING_COUNT run,
 * and displays uploading, waiting and finished tasks in that order. New photos from the camera or
 * album become rows through addNewTask, which skips duplicates. Album items without a real path
 * are copied into the cache directory by FileCopyThread, or by copyFileToLocal when they are
 * promoted. Progress reports come back through refreshProgressUI, which retires finished tasks and
 * starts the next ones.
 */
package com.bravonia.uavpilot.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.bravonia.uavpilot.R;
import com.bravonia.uavpilot.adapter.TaskAdapter;
import com.bravonia.uavpilot.base.BaseActivity;
import com.bravonia.uavpilot.db.UploadTask;
import com.bravonia.uavpilot.util.AlbumUtil;
import com.bravonia.uavpilot.util.AppUtil;
import com.bravonia.uavpilot.util.OkHttpClientManager;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import io.dcloud.common.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import okhttp3.Response;

import org.litepal.LitePal;

public class UploadActivity extends BaseActivity {
    private static final String TAG = "UploadActivity";

    /**
     * Cap on concurrent uploads. refreshListView and refreshProgressUI both promote waiting tasks
     * only while uploadingTaskList holds fewer than this.
     */
    private static final int MAX_UPLOADING_COUNT = 3;//最大上传任务数

    private RecyclerView taskListView;//任务列表控件
    private TaskAdapter taskAdapter;//任务列表适配器（控制任务显示）
    private LinearLayout emptyLayout;
    private String orderNo;//工单号

    // uploadTask对象持有所有的任务信息，包括progress & status；taskAdapter只是提供视图显示
    private List<UploadTask> waitTaskList = new ArrayList<>();
    /**
     * Holds tasks whose progress is neither 0 nor 100, as reloadData splits them. Newly promoted
     * tasks are inserted at the head.
     */
    private List<UploadTask> uploadingTaskList = new ArrayList<>();
    /**
     * Holds local tasks at progress 100 and every remote task. refreshProgressUI also appends
     * tasks that reach 100 while the screen is shown.
     */
    private List<UploadTask> finishedTaskList = new ArrayList<>();

    /**
     * LitePal rows for orderNo, set by loadTasks. onActivityResult appends newly saved tasks here
     * before calling reloadData.
     */
    private List<UploadTask> localTaskList = null;
    /**
     * Filled from the server answer in loadRemoteTasks. It is null until then, and reloadData
     * skips it while null.
     */
    private List<UploadTask> remoteTaskList = null;

    /**
     * CHOOSE_CAMERA and CHOOSE_PHOTO come back to onActivityResult. CHOOSE_PHOTO is also used as
     * the permission request code, so onRequestPermissionsResult can open the album.
     */
    public static final int CHOOSE_CAMERA = 1;//请求相机返回值
    public static final int CHOOSE_PHOTO = 2;//请求相册返回值
    public static final int EXTERNAL_STORAGE = 3;//请求读写SD卡返回值

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("图片管理");
        setContentView(R.layout.activity_upload);

        // This is null when the Intent lacks the extra, and loadTasks then loads nothing.
        orderNo = getIntent().getStringExtra("orderNo");
        emptyLayout = findViewById(R.id.empty_view);

        taskListView = findViewById(R.id.task_list_view);
        ((DefaultItemAnimator)taskListView.getItemAnimator()).setSupportsChangeAnimations(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        taskListView.setLayoutManager(layoutManager);
        // Starts empty; refreshListView later replaces its list with the combined, ordered one.
        taskAdapter = new TaskAdapter(new ArrayList<>());
        taskListView.setAdapter(taskAdapter);

        createCacheDir();
        addListener();

        // Reads the database synchronously and starts the remote request. reloadData runs inside
        // it, so by the loop below uploadingTaskList is already filled and may include tasks just
        // promoted from waiting.
        loadTasks(true);

        // 已在上传中的任务，进入界面时就唤醒
        for(UploadTask task : uploadingTaskList){
            task.resumeTask(this);
        }
    }

    /**
     * 给相册和相机按钮添加点击事件
     */
    private void addListener() {
        // 获取悬浮控件
        final FloatingActionMenu actionMenu = findViewById(R.id.floating_menu);
        FloatingActionButton albumButton = findViewById(R.id.floating_menu_album);
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionMenu.close(true);
                // Without storage permission, the request uses CHOOSE_PHOTO as its code.
                // onRequestPermissionsResult opens the album on that code whatever the grant
                // result.
                if (ContextCompat.checkSelfPermission(UploadActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(UploadActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CHOOSE_PHOTO);
                } else {
                    openAlbum();
                }
            }
        });

        FloatingActionButton cameraButton = findViewById(R.id.floating_menu_camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionMenu.close(true);
                // The EasyPhotos camera returns its photos to onActivityResult under
                // CHOOSE_CAMERA.
                EasyPhotos.createCamera(UploadActivity.this)
                        .setFileProviderAuthority("com.huantansheng.easyphotos.sample.fileprovider")
                        .start(CHOOSE_CAMERA);//请求码
            }
        });
    }

    /**
     * 创建本地缓存目录
     */
    private void createCacheDir(){
        try {
            // Uses the same layout as the copy targets built in onActivityResult, so files copied
            // from content URIs land in this directory.
            String cacheDirPath = getCacheDir() + "/order_imgs/" + orderNo;
            File cacheDir = new File(cacheDirPath);
            if(!cacheDir.exists()){
                Log.d(TAG, "onCreate: 缓存目录不存在，马上创建");
                cacheDir.mkdirs();
            } else {
                Log.d(TAG, "onCreate: 缓存目录已存在，无需创建");
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 对列表中的任务按创建时间升序排列
     */
    private void sortList(List<UploadTask> taskList){
        // One formatter serves every compare in a sort call. createTime strings must use this
        // pattern, which is the one addNewTask writes.
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Collections.sort is stable, so tasks created in the same second keep their current
        // relative order.
        Collections.sort(taskList, new Comparator<UploadTask>() {
            @Override
            public int compare(UploadTask o1, UploadTask o2) {
                // A createTime that fails to parse makes the pair compare as equal, and the stable
                // sort leaves it where it is.
                int result = 0;
                try {
                    Long dtA = df.parse(o1.getCreateTime()).getTime();
                    Long dtB = df.parse(o2.getCreateTime()).getTime();
                    if (dtA>dtB){
                        result = 1;
                    } else if (dtA<dtB){
                        result = -1;
                    }
                } catch (Exception e){
                }
                return result;
            }
        });
    }

    /**
     * 重新加载任务列表
     */
    private void reloadData(){
        // All three lists are rebuilt from scratch each time, so a task's group depends only on
        // its stored progress, not on earlier moves. Example: progress 0 goes to waiting, 100 goes
        // to finished, and 37 goes to uploading.
        waitTaskList.clear();
        uploadingTaskList.clear();
        finishedTaskList.clear();
        if (localTaskList!=null){
            for (UploadTask task : this.localTaskList){
                if (task.getProgress()==0){
                    waitTaskList.add(task);
                } else if (task.getProgress()==100){
                    finishedTaskList.add(task);
                } else {
                    uploadingTaskList.add(task);
                }
            }
        }
        // Remote tasks are counted as finished regardless of their own progress value.
        if (remoteTaskList!=null){
            for (UploadTask task : this.remoteTaskList){
                finishedTaskList.add(task);
            }
        }
        refreshListView();
    }

    /**
     * 将文件拷贝至缓存目录
     */
    private void copyFileToLocal(String uriPath, String localFilePath){
        // An existing file is kept as it is, so a task whose copy FileCopyThread already finished
        // is not copied twice. Failures are only logged.
        File localFile = new File(localFilePath);
        if (!localFile.exists()){
            try {
                Uri uri = Uri.parse(uriPath);
                InputStream is = getContentResolver().openInputStream(uri);
                // The whole stream is written, whatever its available() reports: a content stream
                // may report 0 before it is read.
                if (is != null){
                    FileUtil.writeStream2File(is, localFile);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 刷新任务列表（包括：根据进度以及任务创建时间重新排序 & 唤醒等待任务）
     */
    private void refreshListView(){
        // Rebuilt on each call so the adapter gets a fresh list in display order: uploading, then
        // waiting, then finished.
        List<UploadTask> newTasks = new ArrayList<>();

        //任务按创建时间升序排列
        sortList(uploadingTaskList);
        sortList(waitTaskList);
        sortList(finishedTaskList);

        // Waiting tasks are promoted up to the limit. For example, with 1 task uploading and 5
        // waiting, the limit is 3, the loop runs for i = 1 and 2, and 2 tasks are promoted, giving
        // 3 uploading; with 2 uploading and 1 waiting, the limit is 3 and 1 task is promoted.
        if (uploadingTaskList.size() < MAX_UPLOADING_COUNT && waitTaskList.size() > 0){
            //唤醒等待任务（线程）
            int limit = MAX_UPLOADING_COUNT;
            if (uploadingTaskList.size() + waitTaskList.size() < MAX_UPLOADING_COUNT){
                limit = uploadingTaskList.size() + waitTaskList.size();
            }
            for (int i=uploadingTaskList.size(); i<limit; i++){
                UploadTask task = waitTaskList.get(0);
                // Content-URI tasks get their cache file here, on the calling thread, before
                // resumeTask starts the upload.
                if (task.getNeedCopy()==1){
                    //拷贝文件
                    copyFileToLocal(task.getFileUri(), task.getLocalFilePath());
                }
                task.resumeTask(this);
                // Each promoted task goes to the head. After promoting waiting tasks A then B, the
                // uploading list starts B, A, followed by the tasks already running. Only the next
                // call re-sorts them.
                uploadingTaskList.add(0, task);
                waitTaskList.remove(0);
            }
        }
        newTasks.addAll(uploadingTaskList);
        newTasks.addAll(waitTaskList);
        newTasks.addAll(finishedTaskList);
        taskAdapter.setTaskList(newTasks);
        // An empty combined list hides the RecyclerView and shows the empty layout in its place.
        if (newTasks.size()==0){
            this.taskListView.setVisibility(View.GONE);
            this.emptyLayout.setVisibility(View.VISIBLE);
        } else {
            this.taskListView.setVisibility(View.VISIBLE);
            this.emptyLayout.setVisibility(View.GONE);
        }
        // Adapter notification is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                taskAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 刷新任务状态至UI
     * @param task
     */
    public void refreshProgressUI(final UploadTask task){
        // The list moves and adapter calls below all run inside this Runnable on the UI thread,
        // whatever thread called refreshProgressUI.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // indexOf gives -1 when the task is not in the displayed list. In that case no row
                // is redrawn, but the completion handling below still runs.
                Integer itemIndex = taskAdapter.getTaskList().indexOf(task);
                if (itemIndex>=0){
                    taskAdapter.notifyItemChanged(itemIndex);
                }
                // A report at 100 or above ends the task.
                if (task.getProgress()>=100){
                    //任务完成移动至已完成列表

                    //删除缓存文件
                    if (task.getNeedCopy()==1) {
                        // Only the cache copy made for a content-URI task is deleted. Files picked
                        // by real path or taken by the camera are left in place.
                        File file = new File(task.getLocalFilePath());
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                    uploadingTaskList.remove(task);
                    // Several reports, or a reload, may already have moved it.
                    if (!finishedTaskList.contains(task)) {
                        finishedTaskList.add(task);
                    }
                    // One waiting task is started here at once. refreshListView below may promote
                    // more up to the cap, and it re-sorts all groups.
                    if (uploadingTaskList.size() < MAX_UPLOADING_COUNT && waitTaskList.size() > 0){
                        //唤醒等待任务（线程）
                        UploadTask waitTask = waitTaskList.get(0);
                        if (waitTask.getNeedCopy()==1){
                            //拷贝文件
                            copyFileToLocal(waitTask.getFileUri(), waitTask.getLocalFilePath());
                        }
                        waitTask.resumeTask(UploadActivity.this);
                        uploadingTaskList.add(0, waitTask);
                        waitTaskList.remove(0);
                    }
                    // Its runOnUiThread call runs straight away here, because this code is already
                    // on the UI thread.
                    refreshListView();
                }
            }
        });
    }

    /**
     * 将新增任务插入数据库，已存在或文件为空时返回null
     */
    private UploadTask addNewTask(String orderNo, String filePath, String fileName, Integer needCopy, Uri uri){
        UploadTask newTask = null;
        Boolean findFile = false;
        Long fileSize = 0L;

        // needCopy is 0 for a real file path and 1 for a content URI. A missing file leaves the
        // size at 0, so null is returned.
        if (needCopy==0) {
            //读取本地文件信息
            File file = new File(filePath);
            if (file.exists()) {
                fileSize = file.length();
            }
        } else {
            //读取远程文件信息
            try {
                // The stream is opened through the AppUtil context. A null stream or a read error
                // is caught, and fileSize keeps whatever was counted, which is 0 when nothing was
                // read.
                InputStream fis = AppUtil.getContext().getContentResolver().openInputStream(uri);
                // For content URIs, the bytes the stream gives are counted as the file size, and
                // the same value is part of the duplicate key.
                byte[] buffer = new byte[8192];
                // Example: a 20000-byte stream is read as 8192, 8192 and 3616 bytes, giving a
                // fileSize of 20000. The loop ends when read returns -1.
                for (int n; (n = fis.read(buffer)) > 0; ) {
                    fileSize += n;
                }
                fis.close();
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // The size goes in as a string bind argument. A match on all three columns marks the file
        // as already added for this order.
        String sql = "select count(1) from uploadtask where orderno=? and filename=? and filesize=?";
        Cursor cursor = LitePal.findBySQL(sql, orderNo ,fileName, fileSize.toString());
        if (cursor.moveToFirst() && cursor.getInt(0) > 0){
            findFile = true;
        }
        cursor.close();
        if (!findFile) {
            // Zero-size files are never saved, including ones that could not be opened or read.
            if (fileSize>0L) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                newTask = new UploadTask();
                newTask.setOrderNo(orderNo);
                newTask.setFileName(fileName);
                newTask.setFileSize(fileSize);
                newTask.setLocalFilePath(filePath);
                newTask.setNeedCopy(needCopy);
                newTask.setFileUri(uri==null? "":uri.toString());
                // Progress 0 makes reloadData treat the new task as waiting.
                newTask.setProgress(0);
                newTask.setStatus(0);
                // Written in the pattern sortList parses, at one-second precision.
                newTask.setCreateTime(df.format(new Date()));
                newTask.save();
                // The saved row is read back by the same key and returned to the caller. If the
                // query finds nothing, the object just saved is returned instead.
                List<UploadTask> taskList = LitePal
                        .where("orderno=? and filename=? and filesize=?", orderNo, fileName, fileSize.toString())
                        .find(UploadTask.class);
                if (taskList!=null && taskList.size()>0){
                    newTask = taskList.get(0);
                }
            }
        }
        return newTask;
    }

    private void openAlbum(){
        // 从相册选取（支持多选）
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // EXTRA_ALLOW_MULTIPLE lets the picker return several items through ClipData, which
        // onActivityResult reads before getData().
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "选择图片"), CHOOSE_PHOTO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case CHOOSE_PHOTO:
                openAlbum();
                break;
            default:
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without result data, nothing is added or reloaded.
        if (data==null){
            return;
        }
        String filePath = null;
        if (resultCode==RESULT_OK){
            List<Uri> uriList = new ArrayList<>();
            List<UploadTask> needCopyUploadList = new ArrayList<>();
            switch (requestCode){
                case CHOOSE_CAMERA:
                    //相机返回确认
                    ArrayList<Photo> resultPhotos = data.getParcelableArrayListExtra("keyOfEasyPhotosResult");
                    // EasyPhotos returns each Photo with a file path and name, so camera shots are
                    // added as local files with needCopy 0 and no URI.
                    for (Photo photo : resultPhotos){
                        UploadTask newTask = addNewTask(orderNo, photo.path, photo.name, 0, null);
                        if (newTask != null) {
                            localTaskList.add(newTask);
                        }
                    }
                    break;
                case CHOOSE_PHOTO:
                    // 能取到真实路径的按本地文件处理，否则需先通过uri拷贝至缓存目录
                    ClipData clipData = data.getClipData();
                    // Multiple picks arrive as ClipData; a single pick arrives through getData().
                    if (clipData != null){
                        for (int i=0;i<clipData.getItemCount();i++){
                            ClipData.Item item = clipData.getItemAt(i);
                            uriList.add(item.getUri());
                        }
                    } else {
                        uriList.add(data.getData());
                    }
                    for (Uri fileUri : uriList) {
                        // A path that can be resolved is used directly. null means only the URI is
                        // usable, so the file must be copied first.
                        filePath = AlbumUtil.getRealPathFromUri(this, fileUri);
                        if (filePath==null){
                            String fileName = null;
                            try {
                                // The cache file name is the last "/" part of the URI's last path
                                // segment, placed under the directory createCacheDir made. If an
                                // exception occurs, the names stay null and the task still goes to
                                // addNewTask.
                                String[] paths = fileUri.getLastPathSegment().split("/");
                                fileName = paths[paths.length-1];
                                filePath = getCacheDir().getAbsolutePath() + "/order_imgs/" + orderNo + "/" + fileName;
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            UploadTask newTask = addNewTask(orderNo, filePath, fileName, 1, fileUri);
                            if (newTask != null) {
                                // Added to both lists: localTaskList shows the task as waiting,
                                // and needCopyUploadList feeds the copy thread.
                                localTaskList.add(newTask);
                                needCopyUploadList.add(newTask);
                            }
                        } else {
                            String[] paths = filePath.split("/");
                            String fileName = paths[paths.length-1];
                            UploadTask newTask = addNewTask(orderNo, filePath, fileName, 0, null);
                            if (newTask != null) {
                                localTaskList.add(newTask);
                            }
                        }
                    }
                    if (needCopyUploadList.size() > 0){
                        //开启文件拷贝线程
                        FileCopyThread fileCopyThread = new FileCopyThread(needCopyUploadList);
                        // The copies run on a separate thread while reloadData below already shows
                        // the new tasks as waiting.
                        fileCopyThread.start();
                    }
                    break;
                default:
                    uriList.add(data.getData());
                    break;
            }
            // Runs for every RESULT_OK, rebuilding the lists so new tasks appear and can be
            // promoted at once.
            reloadData();
        }
    }

    /**
     * 文件拷贝线程
     */
    public class FileCopyThread extends Thread{
        /**
         * This is the needCopyUploadList built in onActivityResult, which that method does not
         * change after starting the thread.
         */
        private List<UploadTask> taskList;

        public FileCopyThread(List<UploadTask> taskList) {
            this.taskList = taskList;
        }

        @Override
        public void run() {
            super.run();
            // Files are copied one at a time in list order. An exception on one file is logged,
            // and the loop goes on to the next.
            for(int i=0;i<taskList.size();i++){
                //拷贝文件
                try {
                    UploadTask task = taskList.get(i);
                    File outputFile = new File(task.getLocalFilePath());
                    if (!outputFile.exists()){
                        Uri fileUri = Uri.parse(task.getFileUri());
                        InputStream is = getContentResolver().openInputStream(fileUri);
                        // Written beside the file and then renamed, so the file exists only when
                        // it is whole and copyFileToLocal never takes a partial copy.
                        File partFile = new File(outputFile.getPath() + ".part");
                        FileUtil.writeStream2File(is, partFile);
                        partFile.renameTo(outputFile);
                        // The adapter is notified after the copies at index 0, 10, 20 and so on,
                        // not after every file.
                        if(i%10==0){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    taskAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            Log.d(TAG,"文件拷贝完成文件拷贝完成文件拷贝完成");
        }
    }

    /**
     * 加载本地任务列表、联网获取云端任务列表
     */
    private void loadTasks(Boolean queryRemote){
        // With no orderNo nothing loads, and localTaskList stays null.
        if (orderNo!=null) {
            //本地任务
            localTaskList = LitePal
                    .where("orderno = ?", orderNo)
                    .order("status asc,createTime desc")
                    .find(UploadTask.class);
            // The database order above is replaced within each group by refreshListView's sort on
            // createTime.
            reloadData();

            if (queryRemote) {
                //加载云端任务列表
                loadRemoteTasks();
            }
        }
    }

    private void loadRemoteTasks(){
        // 云端任务
        // 发起网络请求去获取云端任务列表，并赋值给remoteTaskList
        String url = "/getOrderUploadFiles?orderNo=" + orderNo;
        // The user can cancel the dialog, and both callbacks dismiss it when the request ends.
        ProgressDialog loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("加载中...");
        loadingDialog.setCancelable(true);
        loadingDialog.show();
        OkHttpClientManager.doGet(url, new OkHttpClientManager.OkHttpCallBack(){

            @Override
            public void onFailure(IOException e) {
                // A failed request leaves remoteTaskList as it was, so the list keeps showing the
                // local tasks.
                Log.d(TAG, "Load remote task list error");
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(Response response) {
                loadingDialog.dismiss();
                try {
                    // parseResponseData returns a list of generic objects. Serializing it back to
                    // JSON and parsing it with UploadTask.class turns each entry into a task. An
                    // answer that is not a List throws ClassCastException, which is logged and
                    // leaves remoteTaskList unchanged.
                    List lst = (List) OkHttpClientManager.parseResponseData(response);
                    String lstStr = JSON.toJSONString(lst);
                    remoteTaskList = JSON.parseArray(lstStr, UploadTask.class);
                    // The answer arrives on an OkHttp thread; the views change on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reloadData();
                        }
                    });
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
}
