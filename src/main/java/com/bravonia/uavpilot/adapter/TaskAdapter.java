/*
 * RecyclerView adapter that shows one row per upload task, with a thumbnail loaded through Glide,
 * the file name, the formatted size and a progress bar. The adapter holds the caller's list by
 * reference, so getTaskList, appendTaskList and getItemCount all act on that same list.
 * setTaskList swaps in a new list and posts a full refresh to the main thread. Each holder looks
 * up its row views once, when the row is inflated, and binding reuses them.
 */
package com.bravonia.uavpilot.adapter;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bravonia.uavpilot.R;
import com.bravonia.uavpilot.db.UploadTask;
import com.bravonia.uavpilot.util.FileUtil;

import java.io.File;
import java.util.List;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.TaskViewHolder> {

    private List<UploadTask> taskList;

    /**
     * The list is kept as given, not copied, and must not be null, because getItemCount calls size
     * on it.
     */
    public TaskAdapter(List<UploadTask> taskList) {
        this.taskList = taskList;
    }

    /**
     * Returns the live list, so changes made through it change what the adapter shows.
     */
    public List<UploadTask> getTaskList() {
        return taskList;
    }

    /**
     * Replaces the list reference rather than its contents, so later appends go into the new list.
     * The view is told on the main thread.
     */
    public void setTaskList(List<UploadTask> taskList) {
        this.taskList = taskList;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Adds into whichever list is current, so it must follow any setTaskList call; the new rows
     * show once the view is next told of a change.
     */
    public void appendTaskList(List<UploadTask> taskList) {
        this.taskList.addAll(taskList);
    }

    @Override
    public TaskAdapter.TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_item, parent, false);
        return new TaskViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TaskAdapter.TaskViewHolder holder, int position) {
        // The thumbnail source is chosen in order: the remote fileUrl if set, otherwise a local or
        // URI source that depends on needCopy.
        UploadTask task = taskList.get(position);
        if (task.getFileUrl() != null) {
            Glide.with(holder.taskView).load(task.getFileUrl()).into(holder.imgView);
        } else {
            // For example, with fileUrl null, needCopy 1 and no file yet at localFilePath, the
            // image is loaded from fileUri.
            if(task.getNeedCopy()==1){
                if (new File(task.getLocalFilePath()).exists()){
                    Glide.with(holder.taskView).load(task.getLocalFilePath()).into(holder.imgView);
                }else {
                    Glide.with(holder.taskView).load(task.getFileUri()).into(holder.imgView);
                }
            }else {
                Glide.with(holder.taskView).load(task.getLocalFilePath()).into(holder.imgView);
            }

        }
        holder.nameTextView.setText(task.getFileName());
        holder.sizeTextView.setText(FileUtil.formatFileSize(task.getFileSize()));
        // The progress value is a percentage from 0 to 100, as UploadTask sets it.
        holder.progressBar.setProgress(task.getProgress());
    }

    @Override
    public int getItemCount() {
        return this.taskList.size();
    }

    static class TaskViewHolder extends RecyclerView.ViewHolder {
        private View taskView;
        private ImageView imgView;
        private TextView nameTextView;
        private TextView sizeTextView;
        private ProgressBar progressBar;

        public TaskViewHolder(View itemView) {
            super(itemView);
            this.taskView = itemView;
            this.imgView = itemView.findViewById(R.id.task_item_img);
            this.nameTextView = itemView.findViewById(R.id.task_item_name);
            this.sizeTextView = itemView.findViewById(R.id.task_item_size);
            this.progressBar = itemView.findViewById(R.id.task_item_progress);
        }
    }
}
