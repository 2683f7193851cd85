/*
 * Help dialog shown with a DX block list, in Russian, explaining how to add a block and how to
 * change its number, type or name; its one button only closes it.
 */
package fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Shown over a list of DX blocks: how blocks are added and changed.
 */
public class InfoFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle("Блоки DX")
                .setMessage("Чтобы добавить блок, подключите новый распределитель DX и нажмите «Добавить блок». "
                        + "Чтобы изменить номер, тип или название блока, нажмите кнопку адреса в его строке.")
                .setPositiveButton("Понятно", null)
                .create();
    }
}
