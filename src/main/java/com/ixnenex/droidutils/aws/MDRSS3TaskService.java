/*
 * Runs scheduled background uploads for the GCM network manager. scheduleForUpload writes the
 * bytes to a uniquely named file and schedules a persisted one-off task tagged TASK_UPLOAD. When
 * it runs, onRunTask drops it if nobody is signed in, if its stored user name differs from the
 * current one or if the tag is blank, and otherwise passes the extras to uploadTask. uploadTask
 * reads the file back, calls MDRSS3Utils.upload and counts attempts through EXTRA_CURRENT_RETRY.
 */
package com.ixnenex.droidutils.aws;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.FileUtils;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;

import java.util.UUID;

/**
 * Background retry path for uploads. The payload lives in a private file whose name travels in the
 * task extras; each attempt deletes that file, after scheduling a new task with a new copy on a
 * failure that has retries left.
 */
public class MDRSS3TaskService extends GcmTaskService {

    private static final String TAG = MDRSS3TaskService.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    public static final String TASK_UPLOAD = "upload_file";
    public static final String EXTRA_BLOB_KEY = "blob_key";
    public static final String EXTRA_USER_NAME = "username";
    public static final String EXTRA_CONTENT_TYPE = "content_type";
    public static final String EXTRA_BASE64_CONTENT_FILE = "base64content_file";
    public static final String EXTRA_IS_PUBLIC = "is_public";
    public static final String EXTRA_CURRENT_RETRY = "current_retry";

    /**
     * A failed task is rescheduled only while its incremented count stays below this value.
     */
    private static final int MAX_RETRY =  10;

    public MDRSS3TaskService(){
        super();
    }

    @Override
    public int onRunTask(TaskParams taskParams) {

        // Every early exit below reports this success value rather than a failure.
        int result = GcmNetworkManager.RESULT_SUCCESS;

        if(!MDRSAuthPreferences.Instance.isAuthenticated()){
            logger.d("user signed out, clearing out the task");
            return result;
        }

        if(taskParams == null){
            logger.e(new Exception("taskparams are null."));
            return result;
        }

        String taskTag = taskParams.getTag();
        Bundle extras = taskParams.getExtras();

        if(extras != null){

            String taskUserName = extras.getString(EXTRA_USER_NAME);
            // Compares case-insensitively with the stored name, which is returned lowercased. When
            // the extras carry no user name, as in tasks built by scheduleForUpload, the check is
            // skipped.
            if(!StringUtils.isBlank(taskUserName) && !taskUserName.equalsIgnoreCase(MDRSAuthPreferences.Instance.getUserName())){
                logger.d("user signedout and signed back in with a diffrent task. clearing out.");
                return result;
            }
        }

        if(StringUtils.isBlank(taskTag)){
            logger.e(new Exception("taskname is null."));
            return result;
        }

        // The tag set by scheduleForUpload; any other non-blank tag falls through and reports
        // success.
        if(taskTag.equalsIgnoreCase(TASK_UPLOAD)){
            result = uploadTask(extras);
        }

        return result;
    }

    private int uploadTask(Bundle extras) {
        int result = GcmNetworkManager.RESULT_SUCCESS;

        if(extras == null){
            logger.e(new Exception("extras are null."));
            return result;
        }

        String blobKey = extras.getString(EXTRA_BLOB_KEY);
        String contentType = extras.getString(EXTRA_CONTENT_TYPE);

        String base64ContentFile = extras.getString(EXTRA_BASE64_CONTENT_FILE);
        byte[] base64Content = FileUtils.ReadAllBytes(MDRSS3TaskService.this.getApplicationContext(), base64ContentFile);
        // With no payload there is nothing to upload or retry, so the file is removed and the
        // chain ends with success.
        if(base64Content == null){
            deleteFile(base64ContentFile);
            return result;
        }

        boolean isPublic = extras.getBoolean(EXTRA_IS_PUBLIC);

        // A missing value reads as 0. With MAX_RETRY at 10, a task sent with 1 counts 2 here, and
        // a failure schedules a task carrying 2, and so on until a task carrying 9 counts 10 and
        // stops rescheduling. Scheduled tasks therefore carry 1 to 9 at most.
        int currentRetry = extras.getInt(EXTRA_CURRENT_RETRY);
        currentRetry += 1;

        try {
            MDRSS3Utils.upload(blobKey, contentType, base64Content, isPublic);
            deleteFile(base64ContentFile);
        } catch (Exception e) {
            logger.e(e);
            result = GcmNetworkManager.RESULT_FAILURE;

            // The new task gets a fresh file written from the bytes still in memory, so deleting
            // the old file next does not affect it.
            if(currentRetry < MAX_RETRY) {
                MDRSS3TaskService.scheduleForUpload(blobKey, contentType, base64Content, isPublic, currentRetry);
            }
            // The retry, if any, holds its own copy.
            deleteFile(base64ContentFile);

        }
        catch (OutOfMemoryError e){
            // Running out of memory logs, deletes the file and keeps the success result, so no
            // retry is scheduled.
            logger.e(e);
            deleteFile(base64ContentFile);
        }

        return result;
    }

    public static void scheduleForUpload(String blobKey, String contentType, byte[] base64Content, boolean isPublic, int currentRetry){

        // A random UUID gives each scheduled copy its own file, so the old and new files of a
        // retry never collide.
        String base64ContentFile = "mdrss3_task_service_scheduled_file_" + UUID.randomUUID().toString() + ".dat";
        FileUtils.WriteBytes (AppDelegateBase.getInstance().getApplicationContext(), base64ContentFile, base64Content);

        Bundle extras = new Bundle();
        extras.putString(EXTRA_BLOB_KEY, blobKey);
        extras.putString(EXTRA_CONTENT_TYPE, contentType);
        extras.putString(EXTRA_BASE64_CONTENT_FILE, base64ContentFile);
        extras.putBoolean(EXTRA_IS_PUBLIC, isPublic);
        extras.putInt(EXTRA_CURRENT_RETRY, currentRetry);

        // Requires a connected network, may run 0 to 60 seconds after scheduling and is persisted
        // so it can outlive a device restart; the tag routes it to uploadTask.
        OneoffTask myTask = new OneoffTask.Builder()
                .setService(MDRSS3TaskService.class)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setExecutionWindow(0, 60)
                .setPersisted(true)
                .setExtras(extras)
                .setTag(MDRSS3TaskService.TASK_UPLOAD)
                .build();

        GcmNetworkManager.getInstance(AppDelegateBase.getInstance().getApplicationContext()).schedule(myTask);
    }
}
