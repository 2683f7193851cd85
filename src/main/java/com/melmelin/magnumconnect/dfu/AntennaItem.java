/*
 * Confirm dialog for a paused firmware upload that controls the upload service through local
 * broadcasts of DfuBaseService actions. Yes sends abort and then calls the host activity, which
 * must implement AbortListener or the cast throws. No, back and touching outside all send resume.
 */
package com.melmelin.magnumconnect.dfu;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Asks whether the paused upload is to be aborted. Yes aborts it and tells the activity; no or
 * cancel resumes it.
 */
public class AntennaItem extends DialogFragment {

    public interface AbortListener {
        void onAbortRequested();
    }

    public static AntennaItem getInstance() {
        return new AntennaItem();
    }

    private void sendAction(int action) {
        final Intent intent = new Intent(DfuBaseService.BROADCAST_ACTION);
        intent.putExtra(DfuBaseService.EXTRA_ACTION, action);
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
    }

    /**
     * The service is told to abort before the activity hears of it. requireActivity throws if the
     * dialog is no longer attached.
     */
    private void abort() {
        sendAction(DfuBaseService.ACTION_ABORT);
        ((AbortListener) requireActivity()).onAbortRequested();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle("Обновление системы")
                .setMessage("Прервать загрузку?")
                .setPositiveButton("Да", (dialog, which) -> abort())
                .setNegativeButton("Нет", (dialog, which) -> sendAction(DfuBaseService.ACTION_RESUME))
                .create();
    }

    /**
     * Cancelling by back or by touching outside counts as no, so the upload does not stay paused.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        sendAction(DfuBaseService.ACTION_RESUME);
        super.onCancel(dialog);
    }
}
