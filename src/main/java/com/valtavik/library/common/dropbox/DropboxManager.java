/*
 * Handles Dropbox sign-in and file transfer. An instance tracks login: startAuthentication opens
 * the Dropbox sign-in activity, and restoreAuthToken later takes the token from the sign-in result
 * or from the "playnywhere" preferences and initializes the shared DropboxClient. The static
 * exportFile, exportContent and importFile calls wrap their arguments in an ExportTask or
 * ImportTask and hand it to TaskExecutor. Both tasks extend TransferTask, an AsyncTask that shows
 * a cancelable progress dialog, runs the transfer off the UI thread, turns the integer result into
 * a toast and then notifies the DropboxHost. Because the tasks call DropboxClient.getClient, the
 * client must be initialized before any task runs.
 */
package com.valtavik.library.common.dropbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.valtavik.library.common.AbstractGameApplication;
import com.valtavik.library.common.CompatUtils;
import com.valtavik.library.common.IoUtils;
import com.valtavik.library.common.R;
import com.valtavik.library.common.TaskExecutor;
import com.dropbox.core.DbxException;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.util.IOUtil;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.WriteMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public final class DropboxManager {

    private boolean authStarted;
    /**
     * Set only by restoreAuthToken, once a token has been found and the client built.
     */
    private boolean authenticated;

    public final boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * The app key comes from the application object, so the application must extend
     * AbstractGameApplication. Otherwise the thrown exception, like any failure from the auth
     * library, ends in the catch, which shows a toast instead of propagating. The sign-in screen
     * opens only if checkAppBeforeAuth accepts the setup.
     */
    public final void startAuthentication(final Activity activity) {
        this.authStarted = true;

        try {
            final Context context = activity.getApplicationContext();
            if (context instanceof AbstractGameApplication) {
                final String appId = ((AbstractGameApplication) context).getAppId();
                if (AuthActivity.checkAppBeforeAuth(activity, appId, true)) {
                    final Intent intent = AuthActivity.makeIntent(activity, appId, "www.dropbox.com", "1");
                    if (!(activity instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    activity.startActivity(intent);
                }
            } else {
                throw new IllegalArgumentException(">>> Error : not Belote Application. Cannot get DB APp Key");
            }
        } catch (final Exception e) {
            Toast.makeText(activity, "Dropbox authentication error", Toast.LENGTH_SHORT).show();
            Log.e("DropBox", ">>> Cannot authenticate in DropBox", e);
        }
    }

    /**
     * Tries two sources in order: the result the sign-in activity left in AuthActivity.result,
     * then a token saved earlier in preferences. A fresh result is stored under DBaccessToken, so
     * later calls succeed from preferences alone. On success it initializes DropboxClient and
     * marks the manager authenticated; false means a new login is required.
     */
    public final boolean restoreAuthToken(final Activity activity) {
        this.authStarted = false;

        final SharedPreferences pref = activity.getSharedPreferences("playnywhere", Context.MODE_PRIVATE);

        // Null unless the sign-in result carries non-empty ACCESS_TOKEN, ACCESS_SECRET and UID
        // extras.
        String accessToken = getDBAccessToken(AuthActivity.result);
        if (accessToken != null) {
            // Register the access token
            pref.edit().putString("DBaccessToken", accessToken).apply();

            // Register the user id
            final String authUserId = getDBUserId(AuthActivity.result);
            // The user id is written only when it differs from the stored one.
            if (authUserId != null && !authUserId.equals(pref.getString("DBuserId", null))) {
                pref.edit().putString("DBuserId", authUserId).apply();
            }

            Log.d("DropBox", ">>> 1 - DB Access Token (From Auth)");

            // Initialize client
            DropboxClient.initClient(accessToken);
            authenticated = true;
            // Authentication done: auto resume transfer
            return true;
        } else {
            accessToken = pref.getString("DBaccessToken", null);
            if (accessToken != null) {
                Log.d("DropBox", ">>> 2 - DB Access Token (From prefs)");

                // Initialize client
                DropboxClient.initClient(accessToken);
                authenticated = true;

                // Authentication done: auto resume transfer
                return true;
            } else {
                // Register the user id
                final String userId = getDBUserId(AuthActivity.result);
                final String registeredId = pref.getString("DBuserId", null);
                if (userId != null && !userId.equals(registeredId)) {
                    pref.edit().putString("DBuserId", userId).apply();
                }
                return false;
            }
        }
    }

    /**
     * Exports a file to Dropbox
     *
     * @param host       Activity to toast message
     * @param remotePath The path on dropbox
     * @param localFile  the local file full path
     * @param title      the progress dialog title
     */
    public static void exportFile(
            final DropboxHost host, final String remotePath, final String localFile, final CharSequence title) {
        InputStream fis = null;
        try {
            final File localfile = new File(localFile);
            // This call only queues the upload, so failures during the transfer are reported by
            // the task's toast rather than by this catch.
            TaskExecutor.execute(new ExportTask(host, localfile, remotePath, title));
        } catch (final Exception ex) {
            Log.e("DropBox", "Cannot do export", ex);
        } finally {
            IoUtils.closeQuietly(fis);
        }
    }

    public static void exportContent(
            final DropboxHost host, final String remotePath,
            final String content, final CharSequence title) {
        InputStream fis = null;
        try {
            // Same as exportFile, but the task uploads the given string, encoded as UTF-8, instead
            // of reading a file.
            TaskExecutor.execute(new ExportTask(host, content, remotePath, title));
        } catch (final Exception ex) {
            Log.e("DropBox", "Cannot do export", ex);
        } finally {
            IoUtils.closeQuietly(fis);
        }
    }

    /**
     * Import a file from Dropbox
     *
     * @param host       Activity to toast message
     * @param remotePath The path on dropbox
     * @param title      the progress dialog title
     */
    public static void importFile(
            final DropboxHost host, final String remotePath, final CharSequence title,
            final FileProcessor processor) {
        try {
            TaskExecutor.execute(new ImportTask(host, processor, remotePath, title));
        } catch (final Exception ex) {
            Log.e("DropBox", "Cannot do export", ex);
        }
    }

    /**
     * Returns the UID extra only when the token, secret and id extras are all non-null and
     * non-empty. It returns null otherwise, including when there is no sign-in result.
     */
    private static String getDBUserId(final Intent authIntent) {
        String userId = null;
        if (authIntent != null) {
            final String token = authIntent.getStringExtra("ACCESS_TOKEN");
            final String secret = authIntent.getStringExtra("ACCESS_SECRET");
            final String id = authIntent.getStringExtra("UID");
            if (token != null && !token.equals("") && secret != null && !secret.equals("") && id != null && !id.equals("")) {
                userId = id;
            }
        }
        return userId;
    }

    /**
     * Applies the same three-extra check as getDBUserId and, when it passes, returns the
     * ACCESS_SECRET extra, which restoreAuthToken stores and uses as the access token.
     */
    private static String getDBAccessToken(final Intent authIntent) {
        String secret = null;
        if (authIntent != null) {
            final String token = authIntent.getStringExtra("ACCESS_TOKEN");
            secret = authIntent.getStringExtra("ACCESS_SECRET");
            final String id = authIntent.getStringExtra("UID");
            if (token == null || token.equals("") || secret == null || secret.equals("") || id == null || id.equals("")) {
                secret = null;
            }
        }
        return secret;
    }

    /**
     * The processor's return value becomes the task result: 0 shows the success toast, and any
     * other value goes through getErrorMessage before the host receives it.
     */
    public interface FileProcessor {
        /**
         * Called in the background with the downloaded file
         *
         * @param host          the Dropbox host
         * @param downloaded the downloaded file
         * @return the task result
         */
        Integer processDownloadedFile(DropboxHost host, File downloaded);
    }

    /**
     * Downloads remotePath into a cache temp file and passes it to the processor. Results: -101
     * for an I/O or metadata error, -2 for another DbxException, -1 when the metadata is not a file.
     */
    static final class ImportTask extends TransferTask {

        private FileProcessor processor;
        /**
         * Kept as a field so that onCancelled can close it if the dialog is canceled during the
         * download.
         */
        private OutputStream outputStream;

        ImportTask(final DropboxHost host, final FileProcessor processor, final String remotePath, final CharSequence title) {
            super(host);
            this.title = title;
            this.remotePath = remotePath;
            this.processor = processor;
        }

        @Override
        protected final Integer runInBackground(final DropboxHost host) {
            File result = null;
            try {
                // The file is deleted once the processor has run.
                result = File.createTempFile("_bel_", ".tmp", host.getActivity().getCacheDir());
                // A second cleanup on top of the delete in the finally block.
                result.deleteOnExit();

                Log.d("DropBox", ">>> Try to get on dropBox : " + remotePath);

                // Check if the original one exists
                final Metadata metadata = DropboxClient.getClient().files().getMetadata(remotePath);

                // A folder at the path gives non-file metadata, so the method falls through to -1.
                if (metadata instanceof FileMetadata) {
                    outputStream = new FileOutputStream(result);
                    // It exists, try to get it
                    final FileMetadata inputMetadata = (FileMetadata) metadata;

                    Log.d("DropBox", ">>> Existing to import " + remotePath + " rev : " + inputMetadata.getRev() + " : "
                            + inputMetadata.getName() + " size : " + inputMetadata.getSize());

                    // Two values take the dialog out of its indeterminate state: the first (0) is
                    // the progress increment, and the second, the file size cast to int, becomes
                    // the dialog's maximum.
                    publishProgress(0, (int) inputMetadata.getSize());

                    // download
                    final DbxDownloader<FileMetadata> downloader = DropboxClient.getClient().files().download(remotePath);

                    downloader.download(outputStream);

                    downloader.close();

                    // The processor runs on the background thread with the downloaded temp file.
                    // The finally block still closes the stream and deletes the file after it
                    // returns, so the processor must be finished with the file by then.
                    return processor.processDownloadedFile(host, result);
                }

            } catch (final IOException e) {
                Log.e("DropBox", ">>> The file did not exist : ", e);
                setError(e);
                return -101;
            } catch (final GetMetadataErrorException e) {
                Log.e("DropBox", ">>>> Cannot find dropbox file", e);
                setError(e);
                return -101;
            } catch (final DbxException e) {
                Log.e("DropBox", ">>>> dropbox exception", e);
                // No error is recorded here, so -2 matches none of -4, -101, -102 or -1, and with
                // error null getErrorMessage falls back to the unknown-error text with "-2" as its
                // argument.
                return -2;
            } finally {
                IoUtils.closeQuietly(outputStream);
                if (result != null) {
                    result.delete();
                }
            }
            // Reached only when the metadata was not a file; -1 is shown as the corrupted-file
            // message.
            return -1;
        }

        @Override
        protected final CharSequence getProgressMessage(final Context activity) {
            return activity.getText(R.string.DropBoxImportMessage);
        }

        @Override
        protected final CharSequence getSuccessMessage(final Context context) {
            return context.getText(R.string.DropBoxImportOK);
        }

        @Override
        protected final void onTransferFinished(final DropboxHost host, final Integer result) {
            // Warn view
            host.onImportResult(result);
        }

        @Override
        protected final CharSequence formatErrorMessage(final Context context, final CharSequence error) {
            // Import errors reuse the export-error format string.
            return context.getString(R.string.DropBoxExportError, error);
        }

        private String remotePath;
        private CharSequence title;

        @Override
        protected final CharSequence getTitle() {
            return title;
        }

        @Override
        protected final void onCancelled(final Integer result) {
            // After cancel(true), AsyncTask calls this instead of onPostExecute, so no toast or
            // host callback follows; only the stream is closed here.
            super.onCancelled(result);
            if (outputStream != null) {
                IoUtils.closeQuietly(outputStream);
            }
        }
    }

    /**
     * Uploads either a local file or an in-memory string to remotePath. Each public constructor
     * sets exactly one of localFile and contents.
     */
    static final class ExportTask extends TransferTask {

        /**
         * Sets the fields both sources share; the two package constructors then add the source.
         */
        private ExportTask(final DropboxHost host, final String remotePath, final CharSequence title) {
            super(host);
            this.title = title;
            this.remotePath = remotePath;
        }

        ExportTask(final DropboxHost host, final File file, final String remotePath, final CharSequence title) {
            this(host, remotePath, title);
            localFile = file;
        }

        ExportTask(final DropboxHost host, final String content, final String remotePath, final CharSequence title) {
            this(host, remotePath, title);
            contents = content;
        }

        @Override
        protected final Integer runInBackground(final DropboxHost host) {
            // Logs only whether a token is saved, never its value.
            Log.d("DropBox",
                    ">>> Going to export DB file -- Has token : " + (host.getActivity().getSharedPreferences("playnywhere", Context.MODE_PRIVATE)
                            .getString("DBaccessToken", null) != null));
            long length = 0L;
            try {
                // A file source takes precedence. Otherwise contents is encoded as UTF-8 and its
                // byte count becomes the length; for example "é" gives 2.
                if (localFile != null) {
                    length = localFile.length();
                    inputStream = new FileInputStream(localFile);
                } else {
                    final byte[] data = contents.getBytes(CompatUtils.getUtf8Charset());
                    inputStream = new ByteArrayInputStream(data);
                    length = data.length;
                }

                publishProgress(0, (int) length);

                // OVERWRITE replaces an existing file at the path instead of failing or renaming.
                final UploadBuilder uploader = DropboxClient.getClient().files().uploadBuilder(remotePath).withMode(WriteMode.OVERWRITE);

                // IOUtil.limit caps the stream at the measured length, so at most that many bytes
                // are sent even if the file grows meanwhile.
                final FileMetadata result = uploader.start().uploadAndFinish(IOUtil.limit(inputStream, length));

                Log.i("DropBox",
                        ">>>> The uploaded file " + remotePath + " rev is: " + result.getRev() + " -- Size :  " + result.getSize() + " -- original : " + length);
                return 0;
            } catch (final IllegalArgumentException ex) {
                Log.e("DropBox", ">>> Unknown error : ", ex);
                setError(ex);
                return -100;
            } catch (final IOException e) {
                Log.e("DropBox", ">>> The file did not exist : ", e);
                setError(e);
                return -1;
            } catch (final UploadErrorException e) {
                Log.e("DropBox", ">>> Cannot create dropbox file", e);
                setError(e);
                return -102;
            } catch (final DbxException e) {
                Log.e("DropBox", ">>> Cannot create dropbox file", e);
                setError(e);
                return -102;
            } finally {
                IoUtils.closeQuietly(inputStream);
            }
        }

        @Override
        protected final CharSequence getProgressMessage(final Context activity) {
            return activity.getText(R.string.DropBoxExportMessage);
        }

        @Override
        protected final CharSequence getTitle() {
            return title;
        }

        @Override
        protected final CharSequence getSuccessMessage(final Context context) {
            return context.getText(R.string.DropBoxExportOK);
        }

        @Override
        protected final void onTransferFinished(final DropboxHost host, final Integer result) {
            // Warn view
            host.onExportFinished();
        }

        @Override
        protected final CharSequence formatErrorMessage(final Context context, final CharSequence error) {
            return context.getString(R.string.DropBoxExportError, error);
        }

        private File localFile;
        private String contents;
        private InputStream inputStream;
        private String remotePath;
        private CharSequence title;

        @Override
        protected final void onCancelled(final Integer result) {
            super.onCancelled(result);
            if (inputStream != null) {
                IoUtils.closeQuietly(inputStream);
            }
        }
    }

    /**
     * Base AsyncTask for both transfers. onPreExecute builds a cancelable, indeterminate progress
     * dialog without showing it, and runInBackground does the transfer. The first progress update
     * carrying two values sets the dialog's message and maximum and shows it. onPostExecute
     * dismisses the dialog, shows a success or error toast and calls onTransferFinished. The host
     * is held through a WeakReference, and each step checks that it still exists.
     */
    abstract static class TransferTask extends AsyncTask<Void, Integer, Integer> implements DialogInterface.OnCancelListener {

        private ProgressDialog progressDialog;
        /**
         * Set by subclasses during the background run; getErrorMessage uses it to choose the
         * server-error text or the class name in the unknown-error text.
         */
        private Exception error;
        private WeakReference<DropboxHost> hostRef;

        protected final void setError(final Exception ex) {
            error = ex;
        }

        @Override
        public final void onCancel(final DialogInterface dialog) {
            // Canceling the dialog cancels the task and interrupts the background thread.
            cancel(true);
        }

        @Override
        protected final Integer doInBackground(final Void... params) {
            final DropboxHost host = hostRef.get();
            if (host != null) {
                return runInBackground(host);
            }
            // -999 when the host was already collected before the transfer ran.
            return -999;
        }

        @Override
        protected final void onProgressUpdate(final Integer... values) {
            final DropboxHost host = hostRef.get();
            if (host != null) {
                if (progressDialog != null) {
                    // Only an update carrying the size configures and shows the dialog; both tasks
                    // publish (0, size), so the increment below adds nothing.
                    if (values.length > 1) {
                        progressDialog.setMessage(getProgressMessage(host.getActivity()));
                        progressDialog.setMax(values[1]);
                        progressDialog.show();
                    }

                    // A single-value update that arrives before the dialog has been shown is
                    // ignored.
                    if (progressDialog.isShowing()) {
                        progressDialog.incrementProgressBy(values[0]);
                    }
                }
            }
        }

        protected abstract Integer runInBackground(final DropboxHost host);

        protected abstract CharSequence getProgressMessage(final Context activity);

        protected abstract CharSequence getSuccessMessage(final Context context);

        protected abstract void onTransferFinished(final DropboxHost host, final Integer result);

        protected abstract CharSequence formatErrorMessage(final Context context, final CharSequence error);

        protected abstract CharSequence getTitle();

        TransferTask(final DropboxHost host) {
            hostRef = new WeakReference<>(host);
        }

        @Override
        protected final void onPreExecute() {
            final DropboxHost host = hostRef.get();
            if (host != null) {
                progressDialog = new ProgressDialog(host.getActivity());
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(this);
                progressDialog.setIndeterminate(true);
                // The dialog is not shown here; it appears once the task publishes the transfer
                // size.
                progressDialog.setTitle(getTitle());
            }
        }

        @Override
        protected final void onPostExecute(final Integer result) {
            try {
                // Dismiss Dialogs
                if (progressDialog != null) {
                    // Fills the bar before dismissing it.
                    progressDialog.setProgress(progressDialog.getMax());
                    progressDialog.dismiss();
                }

                final DropboxHost host = hostRef.get();
                if (host != null) {
                    // 0 is the success code for both tasks; any other value, including a nonzero
                    // processor result, takes the error path.
                    if (result == 0) {
                        Toast.makeText(host.getActivity(), getSuccessMessage(host.getActivity()), Toast.LENGTH_SHORT).show();
                    } else {
                        final CharSequence message = getErrorMessage(host.getActivity(), result);
                        Toast.makeText(host.getActivity(), formatErrorMessage(host.getActivity(), message), Toast.LENGTH_LONG).show();
                    }

                    onTransferFinished(host, result);
                }
            } catch (final Exception ex) {
                // Any failure while dismissing the dialog or notifying the host is logged here
                // instead of escaping on the UI thread.
                Log.e("DropBox", "Cannot dismiss dialogs", ex);
            }
        }

        /**
         * Checks in order: cancellation, then the codes -4, -101, -102 and -1, then a recorded
         * DbxException. For example, -102 gives the cannot-create-file text, while -100 with an
         * IllegalArgumentException matches none of these.
         */
        private CharSequence getErrorMessage(final Context context, int result) {
            CharSequence message = null;
            if (isCancelled()) {
                message = context.getText(R.string.DropBoxCancelledTranfer);
            } else {
                if (result == -4) {
                    message = context.getText(R.string.DropBoxCannotCopyResult);
                } else {
                    if (result == -101) {
                        message = context.getText(R.string.DropBoxFileNotFound);
                    } else {
                        if (result == -102) {
                            message = context.getText(R.string.DropBoxCannotCreateFile);
                        } else {
                            if (result == -1) {
                                message = context.getText(R.string.DropBoxFileCorrupted);
                            } else {
                                if (error instanceof DbxException) {
                                    message = context.getText(R.string.DropBoxServerError);
                                }
                            }
                        }
                    }
                }
            }

            if (message == null) {
                // Fallback argument: the recorded exception's simple class name, otherwise the
                // code itself. For example, -2 with no error gives "-2".
                message = context.getString(R.string.DropBoxUnknownError, error != null ? error.getClass().getSimpleName() : String.valueOf(result));
            }

            return message;
        }
    }
}
