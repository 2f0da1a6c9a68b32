/*
 * LitePal-stored record of one file upload to Aliyun OSS, which also drives that upload.
 * resumeTask attaches the screen and, unless the task is already complete, starts a background
 * thread that sends a resumable upload under the key orderNo/fileName. Each progress report goes
 * through setProgress, which refreshes the screen, sets status and updateUploadTime, and saves the
 * row. A finished upload is reported to the app server by sendOssCallback, and a failed or refused
 * report sets progress back to 0.
 */
package com.bravonia.uavpilot.db;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.bravonia.uavpilot.activity.UploadActivity;
import com.bravonia.uavpilot.util.AliyunManager;
import com.bravonia.uavpilot.util.OkHttpClientManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.ToString;
import okhttp3.Response;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

@Getter
@Setter
@ToString
public class UploadTask extends LitePalSupport {

    private static final String TAG = "UploadTask";

    private Integer id;

    /**
     * 任务ID
     */
    private String orderNo;

    private String fileName;

    /**
     * When this is set, the adapter loads the thumbnail from it instead of from local files.
     */
    private String fileUrl;

    /**
     * Part of both equality and the database key used when saving progress.
     */
    private Long fileSize;

    /**
     * Source file that is uploaded, and also the usual thumbnail source.
     */
    private String localFilePath;

    /**
     * 是否需要复制，0:否，1:是
     */
    @Column(defaultValue = "0")
    private Integer needCopy;

    /**
     * Thumbnail fallback used when needCopy is 1 but the local copy does not exist.
     */
    private String fileUri;

    @Column(defaultValue = "0")
    private Integer progress;

    @Column(defaultValue = "0")
    private Integer status;

    private String remark;

    private String createTime;

    /**
     * Stamped with the local time when progress reaches 100.
     */
    private String uploadTime;

    /**
     * These fields hold live runtime objects, not task data.
     */
    private UploadActivity uploadActivity;

    /**
     * Handle of the running OSS upload; the upload thread blocks on it until it ends.
     */
    private OSSAsyncTask ossAsyncTask;

    /**
     * Checked before each start so that a task never runs two uploads at once.
     */
    private Thread uploadThread;

    /**
     * Equality uses only orderNo, fileName, fileSize and createTime, so a record reloaded from the
     * database equals its in-memory copy whatever its id or progress.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UploadTask that = (UploadTask) o;
        return this.getOrderNo().equals(that.getOrderNo()) &&
                this.getFileName().equals(that.getFileName()) &&
                this.getFileSize().equals(that.getFileSize()) &&
                this.getCreateTime().equals(that.getCreateTime());
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields as equals, as hash-based collections require.
        return Objects.hash(this.getOrderNo(), this.getFileName(), this.getFileSize(), this.getCreateTime());
    }

    public Integer getNeedCopy() {
        // A null column counts as 0, so callers can compare the result with 1 without a null
        // check.
        return this.needCopy == null ? 0 : this.needCopy;
    }

    /**
     * Runs on the OSS SDK's callback threads as well as from sendOssCallback. The screen is
     * refreshed before status is changed and the row is saved.
     */
    public void setProgress(Integer progress) {
        this.progress = progress;
        if (uploadActivity!=null){
            uploadActivity.refreshProgressUI(this);
        }
        // A report of 100 stamps uploadTime and sets status 2; a reset to 0 after a failed server
        // report sets status 1.
        if (progress == 100) {
            this.setUploadTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            this.setStatus(2);
        } else {
            this.setStatus(1);
        }
        // The row with the same order number, file name and size is updated, the key addNewTask
        // keeps unique. The size is passed as text because the where arguments are strings.
        this.updateAll("orderno=? and filename=? and filesize=?", this.orderNo, this.fileName, this.fileSize.toString());
    }

    /**
     * The activity is kept even for finished tasks, so that later progress changes still reach the
     * screen.
     */
    public void resumeTask(UploadActivity uploadActivity) {
        this.uploadActivity = uploadActivity;
        if(progress==null||progress<100){
            startUpload();
        }
    }

    private void startUpload() {
        // A task whose upload thread is still running does not start a second upload; once it has
        // ended, after a failure for example, the upload can start again.
        if (uploadThread == null || !uploadThread.isAlive()) {
            uploadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // For example, orderNo A1 and fileName x.jpg give the key A1/x.jpg.
                    String objectKey = orderNo + "/" + fileName;
                    // 创建断点上传请求，参数中给出断点记录文件的保存位置，需是一个文件夹的绝对路径
                    String recordDirectory = uploadActivity.getCacheDir() + "/oss_record";
                    File recordDir = new File(recordDirectory);
                    // 要保证目录存在，如果不存在则主动创建
                    if (!recordDir.exists()) {
                        recordDir.mkdirs();
                    }
                    // The record directory holds the SDK's part records, which let a restarted
                    // upload of the same key continue from the parts already sent.
                    ResumableUploadRequest request = new ResumableUploadRequest("uav-pilot-upload", objectKey, localFilePath, recordDirectory);
                    // 取消上传时删除已上传的分片
                    request.setDeleteUploadOnCancelling(true);
                    // 设置上传过程回调
                    request.setProgressCallback(new OSSProgressCallback<ResumableUploadRequest>() {
                        @Override
                        public void onProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
                            Log.d("resumableUpload", fileName + " currentSize: " + currentSize + " totalSize: " + totalSize);
                            // For example, 5 MB of 20 MB gives 0.25 * 100 = 25. The cast
                            // truncates, so 99.9 percent reads as 99, and 100 is reached only when
                            // currentSize equals totalSize.
                            setProgress((int) ((double) currentSize / totalSize * 100));
                        }
                    });
                    OSS ossClient = AliyunManager.getInstance().getOssClient();
                    // This call returns at once; onSuccess and onFailure run later on SDK threads.
                    ossAsyncTask = ossClient.asyncResumableUpload(request, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
                        // Lets checked exceptions from the report escape onSuccess without being
                        // declared.
                        @SneakyThrows
                        @Override
                        public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
                            Log.d("resumableUpload", "success!===" + fileName);
                            sendOssCallback(result);

                        }

                        @Override
                        public void onFailure(ResumableUploadRequest request, ClientException clientException, ServiceException serviceException) {
                            if (clientException != null) {
                                clientException.printStackTrace();
                            }
                            if (serviceException != null) {
                                serviceException.printStackTrace();
                            }
                            Log.d("resumableUpload", "failed!===" + fileName);
                        }
                    });
                    // Blocking here keeps uploadThread alive for the whole upload, so the isAlive
                    // check in startUpload holds until the upload ends.
                    ossAsyncTask.waitUntilFinished();
                }
            });
            uploadThread.start();
        }
    }

    private void sendOssCallback(ResumableUploadResult result) {
        String bucketName = result.getBucketName();
        String objectKey = result.getObjectKey();
        // The object's location from the OSS result is sent as fileUrl; the fileUrl field itself
        // is not changed.
        String fileUrl = result.getLocation();
        Map<String, Object> params = new HashMap<>();
        params.put("orderNo", orderNo);
        params.put("bucketName", bucketName);
        params.put("objectKey", objectKey);
        params.put("fileName", fileName);
        params.put("fileUrl", fileUrl);
        params.put("fileSize", fileSize);
        params.put("localFilePath", localFilePath);
        params.put("progress", progress);
        params.put("status", status);
        params.put("remark", remark);
        params.put("createTime", createTime);
        // The server's reply is logged. When the report fails or is refused, the task goes back to
        // progress 0, so that it is uploaded and reported again.
        OkHttpClientManager.doPost("/ossCallback", params, new OkHttpClientManager.OkHttpCallBack() {
            @Override
            public void onFailure(IOException e) {
                Log.d(TAG, "onFailure: OSS上传回调失败");
                setProgress(0);
            }

            @Override
            public void onSuccess(Response response) {
                try {
                    // The body can be read only once, so the same string is both logged and
                    // parsed.
                    String str = response.body().string();
                    Log.d(TAG, "onSuccess: 回传字符串：" + str);
                    JSONObject jsonObject = JSONObject.parseObject(str);
                    Log.d(TAG, "onSuccess: OSS上传回调成功：" + jsonObject);
                    // An empty body parses to null and is treated like a refusal: any code other
                    // than 0000 resets the task.
                    if (jsonObject == null || !"0000".equals(jsonObject.getString("code"))) {
                        setProgress(0);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
