/*
 * Backs up and restores one named file of app data in a Drive folder, using the Google Sign-In and
 * Drive Android APIs through chained Tasks. restoreFromCloud and saveToCloud sign in, build the
 * Drive clients, then chain a folder lookup, a query for the file and a read or write.
 * handleRestoreTask and handleSaveTask turn the outcome into a code for finishOperation, which
 * shows a toast, calls the callback after a successful restore and may release the adapter. A
 * GDRIVE_SIGNIN_REQUIRED failure records a pending action and launches a sign-in activity;
 * onActivityResult then resumes sync, restore, save or clean. The entry points set shared fields
 * that later asynchronous steps read, so a second operation started on the same adapter overwrites
 * what the first still uses.
 */
package com.valtavik.library.common.gdriveadapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.valtavik.library.ResultHandlerProvider;
import com.valtavik.library.common.AppUtils;
import com.valtavik.library.common.Callback;
import com.valtavik.library.common.IoUtils;
import com.valtavik.library.common.StreamCallback;
import com.valtavik.library.common.StringCallback;
import com.valtavik.library.common.gdrive.GdriveException;
import com.valtavik.library.common.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.internal.drive.zzhp;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds one host activity weakly and one request code, so a host that forwards results to several
 * adapters can tell them apart.
 */
public final class GDriveAdapter {

    /**
     * Used to launch the sign-in intent, checked in onActivityResult and handed to
     * ResultHandlerProvider.releaseResultHandler, so it must stay fixed for the adapter's life.
     */
    final int requestCode;
    /**
     * Static, so every adapter in the process shares it; it holds the highest request code handed
     * out so far.
     */
    static int requestCodeBase;

    public final int getRequestCode() {
        return requestCode;
    }

    GoogleSignInClient signInClient;
    DriveResourceClient driveResourceClient;
    DriveClient driveClient;
    /**
     * One of the ACTION_* constants. It is stored before the sign-in activity is launched, and
     * onActivityResult reads it later to decide which step to resume.
     */
    private int pendingAction;
    /**
     * Kept with pendingAction so that a restore or save resumed after sign-in reports the same way
     * it was asked to; when true, finishOperation shows no toast.
     */
    private boolean silent;
    /**
     * Only restoreFromCloud sets this. readDriveFile chooses string or stream reading from its
     * runtime type, and finishOperation calls onDone only after a successful restore.
     */
    Callback callback;

    /**
     * Worked allocation: with requestCodeBase at 0 the first adapter gets max(0, 25500) + 1 =
     * 25501 and the base becomes 25501; the next gets max(25501, 25500) + 1 = 25502.
     */
    public GDriveAdapter(Activity context) {
        activityRef = new WeakReference<>(context);
        // Each adapter gets its own request code, allocated above 25500
        requestCode = Math.max(requestCodeBase, 25500) + 1;
        requestCodeBase = Math.max(requestCodeBase, requestCode);
    }

    /**
     * Actions that onActivityResult can resume after an interactive sign-in; ACTION_NOOP resumes
     * nothing.
     */
    private static final int ACTION_NOOP = 0;
    private static final int ACTION_SYNC = 1;
    private static final int ACTION_RESTORE = 2;
    private static final int ACTION_SAVE = 3;
    private static final int ACTION_CLEAN = 4;

    /**
     * Negative codes are failures. RESTORE_COMPLETE (10) and SAVE_COMPLETE (20) are successes.
     * finishOperation maps each code to a message. GDRIVE_SIGNIN_REQUIRED never gets that far,
     * because the handlers start an interactive sign-in first.
     */
    private static final int GDRIVE_SIGNIN_REQUIRED = -999;
    private static final int ERROR_READING_FILE_ON_DRIVE = -30;
    /**
     * Used for any failure that is not a GdriveException; the exception message becomes the
     * parameter of the formatted toast.
     */
    private static final int ERROR_CLOUD_WITH_PARAM = -26;
    private static final int ERROR_DATA_SAVING_CANNOT_CREATE_FILE = -25;
    private static final int ERROR_DATA_WRITING_TO_DRIVE = -24;
    private static final int ERROR_DATA_SAVING_CANNOT_OPEN_FILE = -23;
    private static final int ERROR_DATA_SAVING_COMMIT = -22;
    private static final int ERROR_NO_ACTIVITY_IN_SAVING = -21;
    private static final int ERROR_RESTORING_FROM_CLOUD_WITH_PARAM = -16;
    private static final int ERROR_OPENNING_FILE_ON_DRIVE = -15;
    private static final int ERROR_READ_DATA = -14;
    private static final int ERROR_NO_METHOD = -13;
    /**
     * Reported both when the dedicated folder is missing and when the named file is missing from
     * the folder.
     */
    private static final int GDRIVE_NO_DRIVE_FILE = -12;
    private static final int ERROR_PARAMS = -10;
    private static final int RESTORE_COMPLETE = 10;
    private static final int SAVE_COMPLETE = 20;

    /**
     * Each call builds a fresh client from the current preference. Without an activity it returns
     * an already failed task, so the continuation in restoreFromCloud or saveToCloud receives a
     * failure rather than an account.
     */
    private Task<GoogleSignInAccount> signIn() {
        Log.i(TAG, ">>> Start sign in GDrive");
        Activity activity = getActivity();
        if (activity == null) {
            return Tasks.forException(new Exception(">>> Cannot signin, no activity"));
        }
        signInClient = buildSignInClient(activity);
        return signInClient.b();
    }

    /**
     * Returns false without an activity; in that case pendingAction and silent keep their old
     * values and nothing is launched.
     */
    boolean startSignInWithIntent(int action, boolean silent) {
        Log.i(TAG, ">>> Start sign in GDrive with intent");
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        // These must be stored before launching, because the outcome only arrives later through
        // onActivityResult, which reads them.
        pendingAction = action;
        this.silent = silent;

        signInClient = buildSignInClient(activity);
        Intent intent = signInClient.a();
        // Tags the intent with this adapter's request code under the extra "gDriveAdapterId".
        intent.putExtra("gDriveAdapterId", requestCode);
        activity.startActivityForResult(intent, requestCode);
        return true;
    }


    /**
     * Weak, so the adapter does not keep the activity alive. release() sets it to null, and every
     * asynchronous step rechecks getActivity() before it touches the UI or Drive.
     */
    private WeakReference<Activity> activityRef;

    Activity getActivity() {
        if (activityRef == null) {
            return null;
        }
        return activityRef.get();
    }

    /**
     * Reads the "useAppFolder" preference, default true. getAppFolder reads the same key, so the
     * scopes requested here match the folder mode used later; the preference should not change
     * between sign-in and the Drive calls.
     */
    private static GoogleSignInClient buildSignInClient(Activity activity) {
        boolean useAppFolder = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("useAppFolder", true);

        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.f).a(Drive.c);
        // Without the app folder, the wider Drive scope is requested as well
        if (!useAppFolder) {
            builder.a(Drive.b);
        }
        return GoogleSignIn.a(activity, builder.c());
    }

    /**
     * Builds its client from the activity passed in, but the completion listener shows its toast
     * through getActivity(), so nothing is shown once the adapter has been released. Exceptions
     * thrown while starting the call are logged and not passed on.
     */
    public final void signOut(final Activity activity) {
        try {
            Log.d(TAG, ">>> SIGN OUT from GDrive");

            GoogleSignInClient signInClient = buildSignInClient(activity);

            signInClient.c().a(activity, new OnCompleteListener<Void>() {
                @Override
                public final void a(Task<Void> task) {
                    Log.d(TAG, ">>> G.DRIVE signout completed : " + task.b());
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    if (task.b()) {
                        Toast.makeText(activity, R.string.init_gdrive_ok, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.init_gdrive_error,
                                task.e().getMessage()), Toast.LENGTH_SHORT).show();
                    }
                    // Lets the host drop the registration it keeps for this adapter's request code
                    // once sign-out has finished, whatever the outcome.
                    if (activity instanceof ResultHandlerProvider) {
                        ((ResultHandlerProvider) activity).releaseResultHandler(requestCode);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, ">>> Cannot sign out", e);
        }
    }

    /**
     * Always goes through the interactive sign-in intent; the sync itself runs in onActivityResult
     * under ACTION_SYNC. The silent flag is left as it was.
     */
    public final void startSync() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        pendingAction = ACTION_SYNC;

        signInClient = buildSignInClient(activity);
        activity.startActivityForResult(signInClient.a(), requestCode);
    }

    /**
     * Like startSync, except that onActivityResult runs the deletion of the tagged files under
     * ACTION_CLEAN.
     */
    public final void startClean() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        pendingAction = ACTION_CLEAN;

        signInClient = buildSignInClient(activity);

        activity.startActivityForResult(signInClient.a(), requestCode);
    }

    private static final String TAG = "GDriveAdapt";

    /**
     * After this, getActivity() returns null and driveResourceClient is null, so continuations
     * still pending stop at their null checks. fileName, callback, pendingAction and silent are
     * kept.
     */
    public final void release() {
        Log.d(TAG, ">>> Clear gDrive adapter");

        driveResourceClient = null;
        activityRef = null;
        contents = null;
        progressDialogRef = null;
        driveClient = null;
        if (signInClient != null) {
            signInClient = null;
        }
    }

    /**
     * showMessage cancels the dialog when it is still showing, before any toast.
     */
    private WeakReference<ProgressDialog> progressDialogRef;
    /**
     * The name searched for inside the folder, for both reading and writing.
     */
    String fileName;
    /**
     * Written by writeContents. A File, String or byte[] is copied; any other type writes nothing.
     */
    Object contents;

    /**
     * progressDialogRef, fileName and the callback are set before the activity check, so with no
     * activity the call returns at once and the callback is never called. Inside the continuation
     * the clients are built only when GoogleSignIn.a(activity) is non-null; otherwise the chain
     * fails with GDRIVE_SIGNIN_REQUIRED, which handleRestoreTask turns into an interactive sign-in
     * with ACTION_RESTORE.
     */
    public final void restoreFromCloud(ProgressDialog progressDialog, String fileName, Callback cb) {
        progressDialogRef = new WeakReference<>(progressDialog);
        this.fileName = fileName;
        callback = cb;

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        handleRestoreTask(signIn().b(new Continuation<GoogleSignInAccount, Task<Void>>() {
            @Override
            public final Task<Void> a(final Task<GoogleSignInAccount> task) {
                Activity activity = getActivity();
                if (activity == null) {
                    return Tasks.forException(new Exception(">>> No activity !"));
                }
                if (GoogleSignIn.a(activity) != null) {
                    driveResourceClient = Drive.
                            b(activity, GoogleSignIn.a(activity));
                    driveClient = Drive.
                            a(activity, GoogleSignIn.a(activity));
                    // silent is false here, so the restore always reports through a toast when
                    // started this way.
                    return readFile(false);
                } else {
                    return Tasks.forException(new GdriveException(GDRIVE_SIGNIN_REQUIRED));
                }
            }
        }), false);
    }

    /**
     * Two threads for the failure listener of a restore or save; idle threads end after 60 s, so
     * an executor made for each operation does not keep them.
     */
    private static ThreadPoolExecutor newListenerExecutor() {
        int coreNumber = 2;
        ThreadPoolExecutor executor = new ThreadPoolExecutor(coreNumber, coreNumber,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Returns the same task it was given. Without an activity no listeners are attached, and the
     * outcome is never reported. Example: a missing file fails with GdriveException(-12); the
     * completion listener passes -12 to finishOperation, which shows restoring_data_no_drive_file.
     */
    private Task<Void> handleRestoreTask(Task<Void> task, final boolean silent) {
        final Activity activity = getActivity();
        if (activity == null) {
            return task;
        }
        // The failure listener runs on its own short-lived executor; all reporting happens in the
        // completion listener, which is bound to the activity.
        task.a(newListenerExecutor(), new OnFailureListener() {
            @Override
            public final void a(Exception e) {
                if (isSignInRequired(e)) {
                    return;
                }
            }
        }).a(activity, new OnCompleteListener<Void>() {
            @Override
            public final void a(Task<Void> task) {
                boolean ok = task.b();
                String errorMsg = null;
                int errorCode;

                if (ok) {
                    Log.i(TAG, ">>> Read " + fileName + " done.");
                    errorCode = RESTORE_COMPLETE;
                } else {
                    Exception e = task.e();
                    // Interactive sign-in is needed before the restore can be retried
                    if (isSignInRequired(e)) {
                        // finishOperation is skipped on this path, so the progress dialog stays
                        // open and the adapter is not released while the user signs in.
                        startSignInWithIntent(ACTION_RESTORE, silent);
                        return;
                    }
                    if (e instanceof GdriveException) {
                        errorCode = ((GdriveException) e).getErrorCode();
                    } else {
                        errorCode = ERROR_CLOUD_WITH_PARAM;
                        // Only exceptions that are not GdriveException carry a message into the
                        // toast; a GdriveException is reported by its code alone.
                        errorMsg = e.getMessage();
                    }
                    Log.e(TAG, ">>> Cannot finish restore process", e);
                }
                finishOperation(errorCode, errorMsg, silent);
            }
        });
        return task;
    }

    /**
     * Unlike restore, this sets no callback, and fileName and contents are stored only after the
     * activity check. The chain is the same as in restoreFromCloud but ends in writeFile, and
     * handleSaveTask reacts to a sign-in failure with ACTION_SAVE.
     */
    public final void saveToCloud(ProgressDialog progressDialog, final String fileName, final Object contents) {
        progressDialogRef = new WeakReference<>(progressDialog);
        Log.i(TAG, "Creating new contents.");

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        this.fileName = fileName;
        this.contents = contents;
        handleSaveTask(signIn().b(new Continuation<GoogleSignInAccount, Task<Void>>() {
            @Override
            public final Task<Void> a(final Task<GoogleSignInAccount> task) {
                Activity activity = getActivity();
                if (activity == null) {
                    return Tasks.forException(new Exception(">>> No activity !"));
                }
                System.out.println(">>>> Signed in ? " + task.b());
                if (GoogleSignIn.a(activity) != null) {
                    driveResourceClient = Drive.
                            b(activity, GoogleSignIn.a(activity));
                    driveClient = Drive.
                            a(activity, GoogleSignIn.a(activity));
                    return writeFile(false);
                } else {
                    return Tasks.forException(new GdriveException(GDRIVE_SIGNIN_REQUIRED));
                }
            }
        }), false);
    }

    /**
     * Same mapping as handleRestoreTask, except that success is SAVE_COMPLETE (20), for which
     * finishOperation shows data_saved_on_cloud and does not call the callback.
     */
    private Task<Void> handleSaveTask(Task<Void> task, final boolean silent) {
        final Activity activity = getActivity();
        if (activity == null) {
            return task;
        }
        task.a(newListenerExecutor(), new OnFailureListener() {
            @Override
            public final void a(Exception e) {
                if (isSignInRequired(e)) {
                    return;
                }
                Log.i(TAG, ">>> Saving " + fileName + " error : " + e.getMessage());
            }
        }).a(activity, new OnCompleteListener<Void>() {
            @Override
            public final void a(Task<Void> task) {
                boolean ok = task.b();
                String errorMsg = null;
                int errorCode;
                if (ok) {
                    errorCode = SAVE_COMPLETE;
                    Log.i(TAG, ">>> Saving " + fileName + " done.");
                } else {
                    Exception e = task.e();
                    Log.i(TAG, ">>> Saving " + fileName + " error : " + e.getMessage());
                    // Interactive sign-in is needed before the save can be retried
                    if (isSignInRequired(e)) {
                        startSignInWithIntent(ACTION_SAVE, silent);
                        return;
                    }
                    if (e instanceof GdriveException) {
                        errorCode = ((GdriveException) e).getErrorCode();
                    } else {
                        errorCode = ERROR_CLOUD_WITH_PARAM;
                        errorMsg = e.getMessage();
                    }
                    Log.e(TAG, "Cannot finish saving process", e);
                }
                finishOperation(errorCode, errorMsg, silent);
            }
        });
        return task;
    }

    /**
     * True only for a GdriveException carrying -999. A plain Exception, such as the one signIn
     * returns without an activity, gives false and is reported as ERROR_CLOUD_WITH_PARAM.
     */
    static boolean isSignInRequired(Exception e) {
        return (e instanceof GdriveException) && ((GdriveException) e).getErrorCode() == GDRIVE_SIGNIN_REQUIRED;
    }

    /**
     * Chooses the folder by the "useAppFolder" preference. With it set, the task from
     * driveResourceClient.b() is returned and createIfMissing plays no part. Otherwise a folder is
     * looked up under driveResourceClient.a() by its fixed name and a private custom property
     * equal to "true". Reads pass false so nothing is created; writes pass true.
     */
    private Task<DriveFolder> getAppFolder(Activity activity, final boolean createIfMissing) {
        boolean useAppFolder = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("useAppFolder", true);
        if (useAppFolder) {
            Log.d(TAG, ">>> Use APP_FOLDER ");

            return driveResourceClient.b();
        } else {
            // Look for the dedicated folder under the root folder, creating it if asked to
            return driveResourceClient.a().b(new Continuation<DriveFolder, Task<DriveFolder>>() {
                @Override
                public final Task<DriveFolder> a(Task<DriveFolder> task) throws Exception {
                    final DriveFolder appFolder = task.d();

                    CustomPropertyKey searchKey = new CustomPropertyKey("playnywhere",
                            CustomPropertyKey.PRIVATE);
                    Query query = new Query.Builder()
                            .a(Filters.a(SearchableField.a, "com.playnywhere"))
                            .a(Filters.a(searchKey, "true"))
                            .a();
                    return driveResourceClient.a(appFolder, query)
                            .b(new Continuation<MetadataBuffer, Task<DriveFolder>>() {
                                @Override
                                public final Task<DriveFolder> a(Task<MetadataBuffer> task) throws Exception {
                                    MetadataBuffer metadataBuffer = task.d();
                                    try {
                                        // Only the first match is examined. If it is not a folder,
                                        // the code goes on to fail or to create a new folder.
                                        if (metadataBuffer.a() > 0) {
                                            Metadata metadata = metadataBuffer.b(0);
                                            if (DriveFolder.MIME_TYPE.equals(metadata.a(zzhp.x))) {
                                                Log.d(TAG, ">>> Folder " + metadata.d() + " founds on drive");
                                                return Tasks.forResult(metadata.a().b());
                                            }
                                        }
                                        // For a read, a missing folder means nothing was ever
                                        // saved, which finishOperation reports as
                                        // restoring_data_no_drive_file.
                                        if (!createIfMissing) {
                                            Log.d(TAG, ">>> Folder com.playnywhere does not exist on drive");
                                            return Tasks.forException(new GdriveException(GDRIVE_NO_DRIVE_FILE));
                                        }
                                        Log.d(TAG, ">>> Create new Folder com.playnywhere");
                                        CustomPropertyKey appKey = new CustomPropertyKey("playnywhere",
                                                CustomPropertyKey.PRIVATE);
                                        // The new folder gets the same private property the lookup
                                        // filters on, so the next call finds it instead of
                                        // creating another.
                                        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                                .a("Should not delete. Used to save app "
                                                        + AppUtils.getAppName(activity) + " data").c("com.playnywhere")
                                                .a(appKey, "true").a(new Date()).a();
                                        return driveResourceClient.b(appFolder, changeSet);
                                    } finally {
                                        // Runs on every path, including returns, after the values
                                        // needed from the buffer have already been taken.
                                        metadataBuffer.A_();
                                    }
                                }
                            });
                }
            });
        }
    }

    /**
     * Without an activity or resource client, it reports ERROR_PARAMS through finishOperation
     * itself and also returns a failed task carrying a plain Exception.
     */
    final Task<Void> readFile(boolean silent) {
        Log.d(TAG, ">>> Check drive file for reading : " + fileName + " [SILENT ? : " + silent);
        final Activity activity = getActivity();
        if (activity == null || driveResourceClient == null) {
            Log.e(TAG, "Activity or driveResClient null, stopping");
            finishOperation(ERROR_PARAMS, null, silent);
            return Tasks.forException(new Exception(">>> Activity or driveResClient null, stopping"));
        }

        // createIfMissing is false, so a restore never creates the folder.
        return getAppFolder(activity, false).b(new Continuation<DriveFolder, Task<Void>>() {
            @Override
            public final Task<Void> a(Task<DriveFolder> task) throws Exception {
                DriveFolder appFolder = task.d();
                Query query = new Query.Builder()
                        .a(Filters.a(SearchableField.a, fileName))
                        .a();
                return driveResourceClient.a(appFolder, query)
                        .b(new Continuation<MetadataBuffer, Task<Void>>() {
                            @Override
                            public Task<Void> a(Task<MetadataBuffer> task) throws Exception {
                                MetadataBuffer metadataBuffer = task.d();
                                try {
                                    // Every match is logged, but only the first is read when
                                    // several files share the name.
                                    for (int i = 0; i < metadataBuffer.a(); i++) {
                                        Metadata metadata = metadataBuffer.b(i);
                                        Log.d(TAG, ">>> File " + metadata.c() + " (" + metadata.d() + ") exists on drive (Size : " + metadata.b() + ")");
                                    }

                                    if (metadataBuffer.a() > 0) {
                                        Metadata metadata = metadataBuffer.b(0);
                                        Log.d(TAG, ">>> File " + metadata.c() + " exists on drive (Size : " + metadata.b() + ")");
                                        DriveFile fileToRetrieve = metadata.a().a();
                                        return readDriveFile(fileToRetrieve);
                                    } else {
                                        Log.d(TAG, ">>> File " + fileName + " does not exist on drive");
                                        return Tasks.forException(new GdriveException(GDRIVE_NO_DRIVE_FILE));
                                    }
                                } finally {
                                    metadataBuffer.A_();
                                }
                            }
                        });
            }
        });
    }

    /**
     * Reads the whole content into one string in 4096-char chunks, through the platform default
     * charset. Example: 10000 chars arrive as 4096, 4096 and 1808. A non-zero return from the
     * callback becomes ERROR_READ_DATA (-14); otherwise 0.
     */
    static int readStringContent(DriveContents driveContents,
                                 StringCallback stringCallback) throws IOException {
        int errorCode = 0;
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(driveContents.d()));
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            builder.append(buffer, 0, count);
        }
        if (stringCallback.onString(builder.toString()) != 0) {
            return ERROR_READ_DATA;
        }
        return errorCode;
    }

    /**
     * Wraps the content's descriptor in a FileInputStream. The callback must finish reading before
     * it returns, because readDriveFile discards the contents right after this call.
     */
    static int readStreamContent(DriveContents driveContents,
                                 StreamCallback byteArrayCallback) throws IOException {
        int errorCode = 0;
        if (byteArrayCallback.onStream(new FileInputStream(driveContents.c().getFileDescriptor())) != 0) {
            return ERROR_READ_DATA;
        }
        return errorCode;
    }

    /**
     * param null gives the plain string; otherwise it fills the resource's format argument.
     */
    private void showMessage(int resId, String param) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (progressDialogRef != null) {
            ProgressDialog progressDialog = progressDialogRef.get();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
        }
        // -1 is finishOperation's value for codes it does not map; then the dialog is cancelled
        // and no toast appears.
        if (resId != -1) {
            Toast.makeText(activity, param == null ? activity.getString(resId) :
                    activity.getString(resId, param), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the file read-only and dispatches on the callback type. StringCallback is tested
     * first, so a callback implementing both gets the string; a null or other callback gives
     * ERROR_NO_METHOD (-13). A non-zero code is turned into a GdriveException only after the
     * contents are discarded, so handleRestoreTask maps it to its message.
     */
    final Task<Void> readDriveFile(DriveFile fileToRetrieve) {
        final Activity activity = getActivity();
        if (activity == null || driveResourceClient == null) {
            Log.e(TAG, ">>> Activity or driveResClient null, stopping");
            return Tasks.forException(new GdriveException(ERROR_PARAMS));
        }
        Log.d(TAG, ">>> Read Drive file");
        return driveResourceClient.a(fileToRetrieve, DriveFile.MODE_READ_ONLY)
                .b(new Continuation<DriveContents, Task<Void>>() {
                    @Override
                    public final Task<Void> a(Task<DriveContents> task) throws Exception {
                        DriveContents driveContents = task.d();
                        Log.d(TAG, ">>> Content downloaded");
                        int errorCode = 0;
                        if (callback instanceof StringCallback) {
                            errorCode = readStringContent(driveContents, (StringCallback) callback);
                        } else if (callback instanceof StreamCallback) {
                            errorCode = readStreamContent(driveContents, (StreamCallback) callback);
                        } else {
                            errorCode = ERROR_NO_METHOD;
                        }
                        // A final copy is needed because the inner Continuation reads it.
                        final int finalErrorCode = errorCode;
                        // Contents are discarded first, then the read result is reported
                        return driveResourceClient.a(driveContents)
                                .b(new Continuation<Void, Task<Void>>() {
                                    @Override
                                    public final Task<Void> a(Task<Void> task) throws Exception {
                                        if (finalErrorCode == 0) {
                                            return Tasks.forResult(task.d());
                                        } else {
                                            return Tasks.forException(new GdriveException(finalErrorCode));
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * createIfMissing is true, so a save creates the folder on first use. Without an activity or
     * resource client, the failure is a plain Exception, which handleSaveTask reports as
     * ERROR_CLOUD_WITH_PARAM with its message.
     */
    final Task<Void> writeFile(boolean silent) {
        Log.d(TAG, ">>> writing : " + fileName + " [silent ? : " + silent + "]");
        final Activity activity = getActivity();
        if (activity == null || driveResourceClient == null) {
            Log.e(TAG, "Activity or driveResClient null, stopping");
            return Tasks.forException(
                    new Exception(">>> Activity or driveResClient null, stopping"));
        }

        return getAppFolder(activity, true).b(new Continuation<DriveFolder, Task<Void>>() {
            @Override
            public final Task<Void> a(Task<DriveFolder> task) throws Exception {
                final DriveFolder folder = task.d();
                Query query = new Query.Builder()
                        .a(Filters.a(SearchableField.a, fileName))
                        .a();
                return driveResourceClient.a(folder, query)
                        .b(new Continuation<MetadataBuffer, Task<Void>>() {
                            @Override
                            public final Task<Void> a(Task<MetadataBuffer> task) throws Exception {
                                MetadataBuffer metadataBuffer = task.d();
                                try {
                                    // Overwrite the existing file, or create it when missing
                                    if (metadataBuffer.a() > 0) {
                                        Metadata metadata = task.d().b(0);
                                        return commitContents(metadata.a().a());
                                    } else {
                                        return createContentFile(folder, fileName);
                                    }
                                } finally {
                                    metadataBuffer.A_();
                                }
                            }
                        });
            }
        });
    }

    /**
     * Opens the file write-only, writes the contents field, then commits with a change set stamped
     * with the current date. Write failures map to ERROR_DATA_WRITING_TO_DRIVE (-24) and failures
     * while building or starting the commit to ERROR_DATA_SAVING_COMMIT (-22). The outer catch
     * covers only exceptions thrown while the call chain is set up, as
     * ERROR_DATA_SAVING_CANNOT_OPEN_FILE (-23).
     */
    final Task<Void> commitContents(DriveFile file) {
        if (getActivity() == null || driveResourceClient == null) {
            Log.e(TAG, "Activity or driveResClient null, stopping");
            return Tasks.forException(new GdriveException(ERROR_NO_ACTIVITY_IN_SAVING));
        }
        try {
            return driveResourceClient.a(file, DriveFile.MODE_WRITE_ONLY)
                    .b(new Continuation<DriveContents, Task<Void>>() {
                        @Override
                        public final Task<Void> a(Task<DriveContents> task) throws Exception {
                            return commitTask(task);
                        }

                        private Task<Void> commitTask(Task<DriveContents> task) {
                            DriveContents contents = task.d();
                            try {
                                // The outer field is named explicitly because the local variable
                                // contents shadows it.
                                writeContents(task.d(), GDriveAdapter.this.contents);
                            } catch (Exception e) {
                                return Tasks.forException(new GdriveException(ERROR_DATA_WRITING_TO_DRIVE, e));
                            }
                            try {
                                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                        .a(new Date()).a();
                                Log.d(TAG, ">>> Commit content");
                                return driveResourceClient.a(contents, changeSet);
                            } catch (Exception e) {
                                return Tasks.forException(new GdriveException(ERROR_DATA_SAVING_COMMIT, e));
                            }
                        }
                    });
        } catch (Exception e) {
            return Tasks.forException(new GdriveException(ERROR_DATA_SAVING_CANNOT_OPEN_FILE, e));
        }
    }

    /**
     * Only File, String and byte[] are copied; any other type, or null, leaves the Drive content
     * unwritten and raises no error. An IOException reaches commitContents and becomes
     * ERROR_DATA_WRITING_TO_DRIVE; any other exception during a file copy is only logged.
     */
    static void writeContents(DriveContents contents, Object dataContent) throws IOException {
        if (dataContent instanceof File) {
            FileInputStream ins = null;
            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(contents.c().getFileDescriptor());
                ins = new FileInputStream((File) dataContent);
                try {
                    FileChannel src = ins.getChannel();
                    FileChannel dest = fout.getChannel();
                    // Copies the whole source size, src.size() bytes, starting at position 0 of
                    // the Drive content's channel.
                    dest.transferFrom(src, 0, src.size());
                    src.close();
                    dest.close();
                    ins.close();
                    fout.close();
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    Log.e("IOUtils", "Cannot copy files", e);
                }
            } finally {
                // Closes again quietly, covering the paths where the explicit closes above were
                // not reached.
                if (fout != null) IoUtils.closeQuietly(fout);
                if (ins != null) IoUtils.closeQuietly(ins);
            }
        } else if (dataContent instanceof String) {
            Log.d(TAG, ">>> Write String Size : " + ((String) dataContent).length());
            OutputStream outputStream = null;
            try {
                outputStream = contents.e();
                // Encoded with the platform default charset, the same default that
                // readStringContent decodes with.
                outputStream.write(((String) dataContent).getBytes());
            } finally {
                if (outputStream != null) IoUtils.closeQuietly(outputStream);
            }
        } else if (dataContent instanceof byte[]) {
            Log.d(TAG, ">>> Write byte[] : " + ((byte[]) dataContent).length);
            OutputStream outputStream = null;
            try {
                outputStream = contents.e();
                outputStream.write((byte[]) dataContent);
            } finally {
                if (outputStream != null) IoUtils.closeQuietly(outputStream);
            }
        }
    }

    /**
     * Creates an empty file in the parent with "text/plain", the given name, the private property
     * set to "true" and the current date, then fills it through commitContents. The property is
     * what the clean query matches later.
     */
    final Task<Void> createContentFile(final DriveFolder parent, final String name) throws Exception {
        Log.i(TAG, ">>> Creating new content file " + name);

        if (getActivity() == null || driveResourceClient == null) {
            Log.e(TAG, "Activity or driveResClient null, stopping");
            return Tasks.forException(new GdriveException(ERROR_NO_ACTIVITY_IN_SAVING));
        }
        try {
            CustomPropertyKey appKey = new CustomPropertyKey("playnywhere",
                    CustomPropertyKey.PRIVATE);
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder().b("text/plain")
                    .c(name).a(appKey, "true")
                    .a(new Date()).a();
            return driveResourceClient.a(parent, changeSet)
                    .b(new Continuation<DriveFile, Task<Void>>() {
                        @Override
                        public final Task<Void> a(Task<DriveFile> task) throws Exception {
                            Log.d(TAG, ">>>File " + name + " created without content : " + task.d().a().toString());
                            return commitContents(task.d());
                        }
                    });
        } catch (Exception e) {
            return Tasks.forException(new GdriveException(ERROR_DATA_SAVING_CANNOT_CREATE_FILE, e));
        }
    }

    /**
     * Returns driveResourceClient's task for the file behind this metadata. Without an activity or
     * client it fails with a plain Exception, which makes the whole clean fail.
     */
    final Task<Void> deleteFile(Metadata metadata) {
        Log.d(TAG, ">>> Delete file " + metadata.d());
        if (getActivity() == null || driveResourceClient == null) {
            Log.e(TAG, "Activity or mDriveResourceClient null, stopping");
            return Tasks.forException(
                    new Exception(">>> Activity or mDriveResourceClient null, stopping"));
        }
        return driveResourceClient.a(metadata.a().a());
    }


    /**
     * The host forwards its activity results here. Returns false when there is no activity or the
     * code belongs to another handler, so the host can try others. Returns true otherwise, even
     * when resultCode is not RESULT_OK; in that case nothing is resumed and the clients are not
     * rebuilt.
     */
    public final boolean onActivityResult(int requestCode, int resultCode) {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        if (requestCode != this.requestCode) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            Log.i(TAG, "Signed in successfully.");
            driveResourceClient = Drive.b(activity,
                    GoogleSignIn.a(activity));
            driveClient = Drive.a(activity,
                    GoogleSignIn.a(activity));
            // Resume the action that required the interactive sign-in
            switch (pendingAction) {
                case ACTION_NOOP:
                    break;
                case ACTION_SYNC:
                    Log.d(TAG, ">>> Sync GDrive space");
                    activity = getActivity();
                    if (activity == null || driveClient == null) {
                        Log.e(TAG, "Activity or driveClient null, stopping");
                        break;
                    }
                    // Sync reports through its own toast and releases the host's result handler,
                    // but does not call release(), so the adapter stays usable.
                    Task<Void> syncTask = driveClient.a();
                    syncTask.a(activity, new OnCompleteListener<Void>() {
                        @Override
                        public final void a(final Task<Void> task) {
                            Log.d(TAG, ">>> G.DRIVE Sync completed : " + task.b());
                            Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            if (task.b()) {
                                Toast.makeText(activity, R.string.gdrive_sync_ok, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity, activity.getString(R.string.gdrive_sync_error,
                                        task.e().getMessage()), Toast.LENGTH_SHORT).show();
                            }
                            if (activity instanceof ResultHandlerProvider) {
                                ((ResultHandlerProvider) activity).releaseResultHandler(GDriveAdapter.this.requestCode);
                            }
                        }
                    });
                    break;
                case ACTION_RESTORE:
                    // Uses the silent flag stored before sign-in. The task goes through
                    // handleRestoreTask again, so another sign-in-required failure would launch
                    // the intent once more.
                    Task<Void> readTask = readFile(silent);
                    handleRestoreTask(readTask, silent);
                    break;
                case ACTION_SAVE:
                    Task<Void> writeTask = writeFile(silent);
                    handleSaveTask(writeTask, silent);
                    break;
                case ACTION_CLEAN:
                    Log.d(TAG, ">>> Clean GDrive files");
                    activity = getActivity();
                    if (activity == null || driveResourceClient == null) {
                        Log.e(TAG, "Activity or mDriveResourceClient null, stopping");
                        break;
                    }
                    // Reads only, so a missing folder fails with GDRIVE_NO_DRIVE_FILE and is shown
                    // through gdrive_clean_error. The query filters on the private property alone,
                    // so every item in the folder carrying it is deleted, while items without it
                    // are left in place.
                    getAppFolder(activity, false).b(new Continuation<DriveFolder, Task<List<Task<Void>>>>() {
                        @Override
                        public Task<List<Task<Void>>> a(Task<DriveFolder> task) throws Exception {
                            Query appQuery = new Query.Builder()
                                    .a(Filters.a(new CustomPropertyKey("playnywhere",
                                            CustomPropertyKey.PRIVATE), "true")).a();
                            DriveFolder folder = task.d();
                            return driveResourceClient.a(folder, appQuery)
                                    .b(new Continuation<MetadataBuffer, Task<List<Task<Void>>>>() {
                                        @Override
                                        public Task<List<Task<Void>>> a(Task<MetadataBuffer> task) throws Exception {
                                            MetadataBuffer metadataBuffer = task.d();
                                            try {
                                                // Example: three tagged files produce three
                                                // deleteFile tasks. With none, the clean fails with
                                                // the message "No files to delete", which the
                                                // listener shows in the error toast.
                                                if (metadataBuffer.a() > 0) {
                                                    int saveCount = metadataBuffer.a();
                                                    final List<Task<Void>> taskList = new ArrayList<>();
                                                    for (int i = 0; i < saveCount; i++) {
                                                        Metadata metadata = metadataBuffer.b(i);
                                                        Log.d(TAG, ">>> File " + metadata.c() + " exists on drive (Size : " + metadata.b() + ")");
                                                        taskList.add(deleteFile(metadata));
                                                    }
                                                    // Completes with the list of deletions once all of
                                                    // them have finished, and fails if any of them failed.
                                                    return Tasks.whenAll(taskList).b(new Continuation<Void, Task<List<Task<Void>>>>() {
                                                        @Override
                                                        public Task<List<Task<Void>>> a(Task<Void> task) throws Exception {
                                                            if (!task.b()) {
                                                                return Tasks.forException(task.e());
                                                            }
                                                            return Tasks.forResult(taskList);
                                                        }
                                                    });
                                                } else {
                                                    return Tasks.forException(new Exception(">>> No files to delete"));
                                                }
                                            } finally {
                                                metadataBuffer.A_();
                                            }
                                        }
                                    });
                        }
                    }).a(activity, new OnCompleteListener<List<Task<Void>>>() {
                        @Override
                        public final void a(final Task<List<Task<Void>>> task) {
                            Log.d(TAG, ">>> G.DRIVE clean files completed : " + task.b());
                            Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            if (task.b()) {
                                Toast.makeText(activity, R.string.gdrive_clean_ok, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity, activity.getString(R.string.gdrive_clean_error,
                                        task.e().getMessage()), Toast.LENGTH_SHORT).show();
                            }
                            // The host's result handler is released on both success and failure of
                            // the clean.
                            if (activity instanceof ResultHandlerProvider) {
                                ((ResultHandlerProvider) activity).releaseResultHandler(GDriveAdapter.this.requestCode);
                            }
                        }
                    });
                    break;
            }
        }
        return true;
    }

    /**
     * The caller picks silent. When it is true, showMessage is not called, so no toast appears and
     * the progress dialog is left as it is. Codes without a case, such as -999, map to -1, which
     * only cancels the dialog.
     */
    final void finishOperation(int errorCode, String param, boolean silent) {
        if (!silent) {
            int message;
            switch (errorCode) {
                case RESTORE_COMPLETE:
                    message = R.string.restoring_data_ok;
                    break;
                case ERROR_PARAMS:
                    message = R.string.restoring_data_from_cloud_error;
                    break;
                case ERROR_RESTORING_FROM_CLOUD_WITH_PARAM:
                    message = R.string.restoring_data_from_cloud_error_param;
                    break;
                case ERROR_READING_FILE_ON_DRIVE:
                    message = R.string.cannot_read_drive_app_folder;
                    break;
                case ERROR_NO_ACTIVITY_IN_SAVING:
                    message = R.string.data_error_saving_on_cloud;
                    break;
                case ERROR_DATA_WRITING_TO_DRIVE:
                    message = R.string.data_saving_cannot_write_in_file;
                    break;
                case ERROR_DATA_SAVING_COMMIT:
                    message = R.string.data_saving_commit;
                    break;
                case ERROR_DATA_SAVING_CANNOT_CREATE_FILE:
                    message = R.string.data_saving_cannot_create_file;
                    break;
                case ERROR_DATA_SAVING_CANNOT_OPEN_FILE:
                    message = R.string.data_saving_cannot_openfile;
                    break;
                case ERROR_CLOUD_WITH_PARAM:
                    message = R.string.data_error_saving_on_cloud_param;
                    break;
                case SAVE_COMPLETE:
                    message = R.string.data_saved_on_cloud;
                    break;
                case ERROR_READ_DATA:
                    message = R.string.restoring_data_cannot_read;
                    break;
                case ERROR_NO_METHOD:
                    message = R.string.restoring_data_no_method;
                    break;
                case GDRIVE_NO_DRIVE_FILE:
                    message = R.string.restoring_data_no_drive_file;
                    break;
                case ERROR_OPENNING_FILE_ON_DRIVE:
                    message = R.string.restoring_data_cannot_open_file;
                    break;
                default:
                    message = -1;
            }
            showMessage(message, param);
        }
        // Only a completed restore calls onDone; failures and saves do not.
        if (callback != null && errorCode == RESTORE_COMPLETE) {
            callback.onDone();
        }
        // The adapter releases itself only when its host implements ResultHandlerProvider. After
        // that it has no activity, and later calls on it return at their null checks.
        if (getActivity() instanceof ResultHandlerProvider) {
            release();
        }
    }
}
