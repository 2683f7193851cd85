/*
 * Shows a dialog that asks for a name and hands a non-empty one to the hosting activity through
 * RenameListener. A touch outside the dialog does not cancel it. newInstance stores a flag in the
 * fragment arguments, and that flag picks the header text when the dialog is built.
 */
package com.melmelin.magnumconnect.antenna;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.melmelin.MagnumConnect.R;

import app.state.AntennaCommands;

public class RenameDialogFragment extends DialogFragment {

    public interface RenameListener {
        void onNameEntered(String name);
    }

    private RenameListener callback;
    private EditText nameInput;
    /**
     * The flag goes into the arguments bundle rather than a field, so the framework keeps it when
     * it recreates the fragment.
     */
    public static RenameDialogFragment newInstance(boolean isBlock) {
        Bundle args = new Bundle();
        RenameDialogFragment fragment = new RenameDialogFragment();
        args.putBoolean("param_block", isBlock);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty input shows a toast and leaves the dialog open; otherwise the text is passed on and
     * the dialog closed. It relies on nameInput and callback set in onCreateDialog.
     */
    private void onRenameClicked(View view) {
        if (!nameInput.getText().toString().isEmpty()) {
            callback.onNameEntered(nameInput.getText().toString());
            dismiss();
        } else
            AntennaCommands.showToast(getActivity(),"Введите имя");
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // The host activity must implement RenameListener, or this cast throws ClassCastException.
        callback = (RenameListener) requireActivity();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialoglayout = inflater.inflate(R.layout.device_rename, null);
        TextView header = dialoglayout.findViewById(R.id.tvRenameText);
        nameInput = dialoglayout.findViewById(R.id.etRename);
        Button rename = dialoglayout.findViewById(R.id.btnRename);
        rename.setOnClickListener(this::onRenameClicked);
        Bundle mArgs = getArguments();
        // Without arguments or a header view, the layout's own header text stays.
        if (mArgs != null && header != null) {
            header.setText(mArgs.getBoolean("param_block") ? "Назовите свой стеллаж" : "Назовите список антенн");
        }
        builder.setView(dialoglayout);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
