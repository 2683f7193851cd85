package app.pin;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.melmelin.MagnumConnect.R;

import app.state.AntennaCommands;

public class PinDialog extends DialogFragment {
    private EditText pinInput;     // etPin, ввод PIN
    private TextView pinText;        // tvPinText, текст запроса pin
    private ProgressBar progressBar; // pb_load, полоса загрузки
    private TextView errorText;      // tvPinError, текст ошибки pin
    /**
     * The Bluetooth address from newInstance; static, so all instances share the last one set.
     */
    private static String macAddress;       // сохраняем адрес устройства


    /*статический метод создания фрагмента для передачи параметра mac адрес*/
    public static PinDialog newInstance(String bluetoothAddress) {
        PinDialog frag = new PinDialog();
        // Set before the fragment is shown; a later newInstance call replaces the address for any
        // dialog still open.
        macAddress = bluetoothAddress;
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    /*создание диалога для запроса пароля или идентификатора смартфона*/
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View pinDialogView = inflater.inflate(R.layout.device_pin_dialog, null);
        // находим TextView для tvPinText
        pinText = pinDialogView.findViewById(R.id.tvPinText);
        // находим ProgressBar для pb_load
        progressBar = pinDialogView.findViewById(R.id.pb_load);
        // находим ввод для пин кода etPin
        pinInput = pinDialogView.findViewById(R.id.etPin);
        // находим TextView для tvPinError
        errorText = pinDialogView.findViewById(R.id.tvPinError);

        // добавить слушателя на ввод пин кода
        pinInput.addTextChangedListener(pinWatcher);

        // Регистрируем BroadcastReceiver, чтобы обработать результаты, полученные от службы
        requireActivity().registerReceiver(resultReceiver,
                new IntentFilter("example.android.nordic.ACTION_PIN"));

        // The receiver registered above stays active until onDismiss unregisters it.
        return new AlertDialog.Builder(requireActivity())
                        .setView(pinDialogView)
                        .create();
    }

    /**
     * The typed PIN goes out with the device address from newInstance.
     */
    private void sendPin(String pin) {
        // перевести в режим загрузки

        updateVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE);

        // передать пин в службу, послать сообщение pin
        AntennaCommands.broadcastStringExtra(requireActivity(),
                "example.android.nordic.ACTION_SEND",
                "example.android.nordic.EXTRA_PIN",
                macAddress,
                pin);
    }

    /*функция обновления  вью во фрагменте*/
    private void updateVisibility(int inputPinVisibility,
                                  int pinTextVisibility,
                                  int progressBarVisibility,
                                  int errorTextVisibility) {
        // Setter order differs from argument order; callers must follow the parameter list.
        progressBar.setVisibility(progressBarVisibility);
        pinText.setVisibility(pinTextVisibility);
        pinInput.setVisibility(inputPinVisibility);
        errorText.setVisibility(errorTextVisibility);
    }

    /*создание текстового лисенера на ввод символов в pin код*/
    private final TextWatcher pinWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // этот метод срабатывает ДО каждого вызова метода
            // onTextChanged(). Здесь заглушка.
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // заглушка
        }

        @Override
        public void afterTextChanged(Editable s) {
            // этот метод срабатывает СРАЗУ после того, как
            // метод onTextChanged вернет значение. Когда введено
            // больше трёх символов, переходим в режим загрузки
            // и отправляем pin.
            if (pinInput.length() > 3) {
                // Sends once the fourth character is typed; sendPin hides the input, so no more
                // characters can be entered there.
                sendPin(pinInput
                        .getText()
                        .toString());
            }
        }
    };

    /*создание BroadcastReceiver для ACTION_PIN,
    чтобы среагировать на получение PIN*/
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // выключаем полосу загрузки и включаем текст
            // пин кода. Включаем EditText и фокус.
            // показать клавиатуру после пин кода
            // очистить EditText)
            if (intent.hasExtra("example.android.nordic.EXTRA_LOGIN")) {
                // This goes through pinWatcher, but an empty field is under the length limit and
                // sends nothing.
                pinInput.setText("");
                updateVisibility(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE);
                // Posted so focus and the keyboard are requested after the input is visible again;
                // a hidden view cannot take focus.
                pinInput.post(() -> {
                    pinInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager)
                            requireContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);
                });
            }
            // Checked separately from EXTRA_LOGIN, so an intent carrying both is handled for both
            // extras in that order.
            if (intent.hasExtra("example.android.nordic.EXTRA_CLOSE")) {
                dismiss();
            }
        }
    };

    /**
     * Sends the disconnect for the address from newInstance before the default handling.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // отключиться от устройства
        AntennaCommands.broadcastWithMac(requireActivity(),
                "example.android.nordic.ACTION_SEND",
                "example.android.nordic.EXTRA_DISCONNECT",
                macAddress);
        super.onCancel(dialog);
    }

    /**
     * Runs for a cancel, a dismiss and the dialog's destruction on recreation alike, so the
     * receiver from onCreateDialog is unregistered once per dialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // перестаем слушать pin коды
        requireActivity().unregisterReceiver(resultReceiver);
        super.onDismiss(dialog);
    }
}
