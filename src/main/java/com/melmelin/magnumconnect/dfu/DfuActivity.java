/*
 * Lets the user pick a zip firmware package with the system content picker, reads its display name
 * and size through a CursorLoader, and starts a DFU upload to the Bluetooth device whose address
 * arrived in the launching intent. The progress listener is registered in onCreate and removed in
 * onDestroy. It mirrors each stage of the DfuService run onto the progress bar and text views, and
 * it closes the activity on completion, abort or error. fileStreamUri is shared state:
 * onActivityResult sets it, a failed query or loader reset clears it, and onUploadClicked passes
 * it to setZip. While the service is running, the up button and the upload button pause it and
 * show the AntennaItem dialog, whose abort callback finishes the activity.
 */
package com.melmelin.magnumconnect.dfu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmelin.MagnumConnect.R;

import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, AntennaItem.AbortListener {
    private static final String EXTRA_URI = "uri";

    private TextView fileNameView;
    private TextView fileSizeView;
    private TextView fileStatusView;
    private Button selectFileButton;
    private Button uploadButton;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView uploadingText;
    private String deviceAddress;

    private Uri fileStreamUri = null;

    /**
     * Extends the adapter, so library callbacks not overridden here have no effect on the screen.
     */
    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            // Stages that have no percentage switch the bar to indeterminate; onProgressChanged
            // switches it back.
            progressBar.setIndeterminate(true);
            progressText.setText("Запуск...");
        }

        @Override
        public void onDeviceConnecting(String deviceAddress) {
            progressBar.setIndeterminate(true);
            progressText.setText("Подключение...");
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            progressBar.setIndeterminate(true);
            progressText.setText("Запуск загрузчика...");
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // percent runs from 0 to 100 and feeds both the bar and the formatted percentage text.
            progressBar.setIndeterminate(false);
            progressBar.setProgress(percent);
            progressText.setText(getString(R.string.dfu_uploading_percentage, percent));
            // For a multi-part package, for example partsTotal 2 and currentPart 1, the part
            // string is filled with 1 and 2. A single-part package shows the fixed text instead.
            uploadingText.setText(partsTotal > 1 ?
                    getString(R.string.dfu_status_uploading_part, currentPart, partsTotal) :
                    "Обновление...");
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            progressBar.setIndeterminate(true);
            progressText.setText("Валидация...");
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            progressBar.setIndeterminate(true);
            progressText.setText("Отключение...");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            showToastFromListener("Устройтво обновлено!");
            finish();
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            progressText.setText(R.string.dfu_status_aborted);
            // The Handler is bound to the current thread's looper, and the 200 ms delay leaves the
            // aborted status visible before the activity closes.
            new Handler().postDelayed(this::finishCancelled, 200);
        }

        private void finishCancelled() {
            showToastFromListener("Загрузка отменена.");
            // The run was cancelled, so the service's notification is removed by the library's
            // NOTIFICATION_ID.
            final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(DfuBaseService.NOTIFICATION_ID);
            finish();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            finish();
            showToastFromListener("Ошибка: " + message);
        }
    };

    /**
     * Lists running services with no count limit and returns true at the first entry whose class
     * name matches DfuService.
     */
    private boolean isDfuServiceRunning() {
        final ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        for (final ActivityManager.RunningServiceInfo service : services) {
            if (DfuService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void showUploadStarted() {
        // Hides both buttons so no second pick or upload can be started from the screen once the
        // upload view is shown.
        progressBar.setVisibility(View.VISIBLE);
        progressText.setText(null);
        uploadingText.setText("Загрузка...");
        uploadingText.setVisibility(View.VISIBLE);
        selectFileButton.setVisibility(View.GONE);
        uploadButton.setVisibility(View.GONE);
    }

    private void showToastFromListener(String message) {
        showToast(message);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void abortAndShowDialog() {
        // Pauses the running DFU service (action 0) before asking the user
        final Intent abortAction = new Intent(DfuBaseService.BROADCAST_ACTION);
        // The broadcast is local to this app and goes through LocalBroadcastManager, which the DFU
        // service listens on.
        abortAction.putExtra(DfuBaseService.EXTRA_ACTION, DfuBaseService.ACTION_PAUSE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(abortAction);

        // The dialog reports back through onAbortRequested, which this activity implements as
        // AntennaItem.AbortListener.
        AntennaItem.getInstance().show(getSupportFragmentManager(), "DfuActivity");
    }

    private void showFileInfo(final String fileName, final long fileSize) {
        fileNameView.setText(fileName);
        // fileSize is formatted into the dfu_file_size_text resource string.
        fileSizeView.setText(getString(R.string.dfu_file_size_text, fileSize));
        fileStatusView.setText("ОК");
    }

    @Override
    public void onAbortRequested() {
        // Shows the aborting state and then closes the activity straight away. This method sends
        // no broadcast of its own.
        progressBar.setIndeterminate(true);
        uploadingText.setText(no.nordicsemi.android.dfu.R.string.dfu_status_aborting);
        progressText.setText(null);
        finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns early and keeps the previous Uri and loader result.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        fileStreamUri = data.getData();
        final Bundle extras = data.getExtras();
        // When the result carries EXTRA_STREAM, that Uri replaces the one taken from getData.
        if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
            fileStreamUri = extras.getParcelable(Intent.EXTRA_STREAM);
        }
        final Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_URI, fileStreamUri);
        // Restarting, rather than initializing, makes each new pick reload even though the loader
        // id stays 1. The Uri travels in the bundle under EXTRA_URI.
        getLoaderManager().restartLoader(1, bundle, this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feature_dfu);
        setTitle("Обновление системы");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        fileNameView = findViewById(R.id.file_name);
        fileSizeView = findViewById(R.id.file_size);
        fileStatusView = findViewById(R.id.file_status);
        selectFileButton = findViewById(R.id.action_select_file);
        uploadButton = findViewById(R.id.action_upload);
        progressText = findViewById(R.id.textviewProgress);
        uploadingText = findViewById(R.id.textviewUploading);
        progressBar = findViewById(R.id.progressbar_file);
        // Paired with the unregister call in onDestroy, so events from the service reach this
        // listener only while the activity exists.
        DfuServiceListenerHelper.registerProgressListener(this, progressListener);

        Intent intent = getIntent();
        // The address from the "mac" extra is the target later handed to DfuServiceInitiator.
        deviceAddress = intent.getStringExtra("mac");
        uploadingText.setText("Устройство готово");
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // The query uses a null projection, which returns every column. That is why onLoadFinished
        // looks columns up by name.
        final Uri uri = args.getParcelable(EXTRA_URI);
        return new CursorLoader(this, uri, null, null, null, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        DfuServiceListenerHelper.unregisterProgressListener(this, progressListener);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        fileNameView.setText(null);
        fileSizeView.setText(null);
        fileStreamUri = null;
    }

    @SuppressLint({"SetTextI18n", "Range"})
    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // A fresh cursor sits before its first row, so moveToNext reads the first row only. A null
        // or empty cursor takes the else branch.
        if (data != null && data.moveToNext()) {
            /*
             * Here we have to check the column indexes by name as we have requested for all. The order may be different.
             */

            final String fileName = data.getString(data.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
            // The size is read as an int and widened to long for showFileInfo.
            final int fileSize = data.getInt(data.getColumnIndex(MediaStore.MediaColumns.SIZE));
            showFileInfo(fileName, fileSize);
            uploadButton.setVisibility(View.VISIBLE);
        } else {
            fileNameView.setText(null);
            fileSizeView.setText(null);
            // Clearing the Uri together with hiding the upload button keeps a rejected file from
            // being uploaded.
            fileStreamUri = null;
            uploadButton.setVisibility(View.GONE);
            fileStatusView.setText("Неверный формат файла");
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the home item is handled here, and the superclass result is returned in every case.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (isDfuServiceRunning()) {
                    abortAndShowDialog();
                } else {
                    finish();
                }

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("QueryPermissionsNeeded")
    public void onSelectFileClicked(final View view) {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Limits the picker to zip content that can be opened as a stream, which the loader and
        // setZip need.
        intent.setType("application/zip");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // file browser has found
        if (intent.resolveActivity(getPackageManager()) != null) {
            // Request code 1 is not checked in onActivityResult; any OK result is treated as a
            // file pick.
            startActivityForResult(intent, 1);
        }
    }

    public void onUploadClicked(final View view) {
        // Pressing upload while a run is active pauses that run instead of starting another.
        if (isDfuServiceRunning()) {
            abortAndShowDialog();
            return;
        }

        showUploadStarted();

        // Packet receipt notifications are off, the data-object prepare delay is 400 ms,
        // buttonless secure DFU is allowed, and the service does not run in the foreground.
        final DfuServiceInitiator starter = new DfuServiceInitiator(deviceAddress)
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(false)
                .setPacketsReceiptNotificationsValue(12)
                .setPrepareDataObjectDelay(400L)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                .setZip(fileStreamUri)
                .setForeground(false);

        // Launches DfuService, and its progress events come back through progressListener.
        starter.start(this, DfuService.class);
    }
}
