/*
 * Shows a dialog where the user edits the 20-character phone identifier kept in
 * AntennaCommands.deviceId, prefilled with its current value. On OK, the input length is checked.
 * A valid entry is stored, the sending flag is set, a save request is broadcast, and the dialog
 * closes. Any other length only shows a toast and leaves the dialog open.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.melmelin.MagnumConnect.R;

import app.state.AntennaCommands;

public class PhoneIdDialog extends DialogFragment {

    /*статический метод создания фрагмента*/
    public static PhoneIdDialog newInstance() {
        PhoneIdDialog frag = new PhoneIdDialog();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    /*обарботка кнопки ввода*/
    private void savePhoneId(EditText etPhoneID, View v) {
        // Only exactly 20 characters pass. Input of 19 or 21 characters goes to the else branch,
        // and nothing is stored or sent.
        if (etPhoneID.getText().length() == 20) {
            AntennaCommands.deviceId = etPhoneID.getText().toString();
            AntennaCommands.sending = true;
            AntennaCommands.broadcastFlag(requireContext(),
                                            "example.android.nordic.ACTION_SEND",
                                                    "example.android.nordic.EXTRA_SAVE_FILE");
            Toast.makeText(requireContext(), "Идентификатор телефона сохранен", Toast.LENGTH_SHORT)
                    .show();
            dismiss();
        } else {
            Toast.makeText(requireContext(),
                    "Введите 20 символов, чтобы продолжить", Toast.LENGTH_SHORT
            ).show();
        }
    }

    /*создание диалога для запроса идентификатора смартфона*/
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View PhoneIDView = inflater.inflate(R.layout.device_phone_id_dialog, null);
        EditText etPhoneID = PhoneIDView.findViewById(R.id.etID);
        // The stored value becomes the starting text, so an identifier that is already valid can
        // be saved again with a single tap.
        etPhoneID.setText(AntennaCommands.deviceId);
        Button bOK = PhoneIDView.findViewById(R.id.btnOK);
        // The click is handled on the layout's own button rather than on a builder button, so the
        // dialog does not close by itself when the input is rejected.
        bOK.setOnClickListener(v -> savePhoneId(etPhoneID, v));
        return new AlertDialog.Builder(requireActivity())
                .setView(PhoneIDView)
                .create();
    }
}
