package com.melmelin.magnumconnect.antenna;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.d_2;

import com.melmelin.MagnumConnect.R;

import app.state.AntennaCommands;

/**
 * Dialog that asks for a name. The hosting activity must implement RenameListener.
 */
public class RenameDialogFragment extends d_2 {

    public interface RenameListener {
        void onNameEntered(String name);
    }

    private RenameListener callback;
    private EditText nameInput;
    /**
     * isBlock only picks the header text: rack wording when true, antenna-list wording when false.
     */
    public static RenameDialogFragment newInstance(boolean isBlock) {
        Bundle args = new Bundle();
        RenameDialogFragment fragment = new RenameDialogFragment();
        args.putBoolean("param_block", isBlock);
        fragment.u1(args);
        return fragment;
    }

    /**
     * An empty name is rejected with a toast. Whitespace-only names are accepted as typed.
     */
    private void onRenameClicked(View view) {
        if (!nameInput.getText().toString().isEmpty()) {
            callback.onNameEntered(nameInput.getText().toString());
            G1();
        } else
            AntennaCommands.showToast(r(),"Введите имя");
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog K1(Bundle savedInstanceState) {
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(l1());
        // Throws ClassCastException if the host does not implement RenameListener.
        callback = (RenameListener) l1();
        LayoutInflater inflater = LayoutInflater.from(i());
        View dialoglayout = inflater.inflate(R.layout.device_rename, null);
        TextView header = dialoglayout.findViewById(R.id.tvRenameText);
        nameInput = dialoglayout.findViewById(R.id.etRename);
        Button rename = dialoglayout.findViewById(R.id.btnRename);
        rename.setOnClickListener(this::onRenameClicked);
        Bundle mArgs = p();
        if (mArgs != null && header != null) {
            header.setText(mArgs.getBoolean("param_block") ? "Назовите свой стеллаж" : "Назовите список антенн");
        }
        builder.o(dialoglayout);
        Dialog dialog = builder.a();
        // A touch outside does not close the dialog, so it closes only after a successful rename
        // or by other dismissal.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
