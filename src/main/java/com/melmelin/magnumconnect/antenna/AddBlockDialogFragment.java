/*
 * Lets the user add a new control block to a device or change an existing one, by choosing a free
 * number, a DX type and a name. newInstance packs the device MAC, the numbers already in use, the
 * block's current number, its name and its type into fragment arguments. onCreateDialog reads
 * those arguments to fill the number and type spinners and the name field, and wires the button to
 * saveBlock. saveBlock then sends two broadcasts: one with the new block details in extras, and
 * one carrying a four-byte command for the device, before closing the dialog.
 */
package com.melmelin.magnumconnect.antenna;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.melmelin.MagnumConnect.R;

import app.state.AntennaCommands;
import app.state.BitFlags;

public class AddBlockDialogFragment extends DialogFragment {

    /**
     * num holds the block numbers already used on the device. An oldNum of 3 opens the dialog in
     * add mode, and any other value switches the title and button to edit mode.
     */
    public static AddBlockDialogFragment newInstance(String mac, byte[] num, byte oldNum, String name, String type) {
        AddBlockDialogFragment fragment = new AddBlockDialogFragment();
        Bundle args = new Bundle();
        args.putString("param_mac", mac);
        args.putByteArray("param_num", num);
        args.putByte("param_old_num", oldNum);
        args.putString("param_name", name);
        args.putString("param_type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With a name entered, this reads the chosen type and number, builds a flags byte from them
     * and sends both broadcasts. With an empty name it only shows a toast and leaves the dialog
     * open.
     */
    private void saveBlock(EditText etName, Bundle args, Spinner sDX, Spinner sNum, View view){
        if(!etName.getText().toString().equals("")) {
            String mac = args.getString("param_mac", "");
            String name = etName.getText().toString();
            // Each entry in the type spinner must name a BlockType once "td" is put in front, such
            // as "DX16" giving tdDX16, because valueOf below throws for any other text.
            String type = "td" + sDX.getSelectedItem().toString();
            byte oldNum = args.getByte("param_old_num");
            // Number entries have the form "Блок n", so substring(5) skips the five-character
            // prefix; for example "Блок 12" gives 12.
            byte num = Byte.parseByte(sNum.getSelectedItem().toString().substring(5));
            BitFlags addBlockFlags = new BitFlags(num);
            addBlockFlags.setAntennaType(AntennaBlock.BlockType.valueOf(type));
            Intent data = new Intent("example.android.nordic.ACTION_ANTENNA");
            data.putExtra("example.android.nordic.EXTRA_MAC", mac);
            data.putExtra("example.android.nordic.EXTRA_ADD_BLOCK", name);
            data.putExtra("example.android.nordic.EXTRA_TYPE_BLOCK", type);
            data.putExtra("example.android.nordic.EXTRA_NUM_BLOCK_OLD", oldNum);
            data.putExtra("example.android.nordic.EXTRA_NUM_BLOCK", num);
            requireContext().sendBroadcast(data);
            // The device command puts the previous number in the second byte and the BitFlags
            // byte, built from the new number and type, in the fourth byte. It is sent after the
            // ACTION_ANTENNA broadcast above.
            byte[] hex = new byte[]{(byte) 0xA8, oldNum, (byte) 0x80, addBlockFlags.toByte()};
            AntennaCommands.broadcastByteArray(requireContext(), "example.android.nordic.ACTION_SEND", "example.android.nordic.EXTRA_BYTE", mac, hex);
            dismiss();
        } else {
            AntennaCommands.showToast(requireContext(), "Введите название блока");
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // The view is inflated without a parent because the AlertDialog supplies its own container
        // when setView is called.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.device_add_block, null);

        Bundle args = getArguments();
        if (args != null) {
            Button btnAddBlock = view.findViewById(R.id.btnAddBlock);
            TextView tvTop = view.findViewById(R.id.tv_top);
            if (args.getByte("param_old_num") != 3) {
                btnAddBlock.setText("Изменить");
                tvTop.setText("Изменить блок упраления");
            }

            byte[] num = args.getByteArray("param_num");
            Spinner sNum = view.findViewById(R.id.sNum);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);
            boolean busy;
            int selectedPosition = 0;
            // Offers numbers 1 to 31, leaving out numbers already taken in num. The block's own
            // old number stays selectable, so an edit can keep it. Number 3, the free slot, is
            // never offered.
            for (int i = 1; i < 32; i++) {
                busy = i == 3;
                for (byte b : num)
                    busy = busy || b == i && b != args.getByte("param_old_num");
                // Example: with num = {1, 2, 5} and an old number of 5, the list starts "Блок 4",
                // "Блок 5", and position 1 is selected. With an old number of 3, nothing matches,
                // so the first free number stays selected.
                if (!busy) {
                    if (i == args.getByte("param_old_num"))
                        selectedPosition = adapter.getCount();
                    adapter.add("Блок " + i);
                }
            }
            sNum.setAdapter(adapter);
            sNum.setSelection(selectedPosition);

            Spinner sDX = view.findViewById(R.id.sDX);
            ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(getContext(), R.array.dx_array, android.R.layout.simple_spinner_item);
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sDX.setAdapter(adapter2);
            // Only DX16 to DX32 map to positions 1 to 4. tdDX8 and every other type fall to
            // position 0.
            switch (AntennaBlock.BlockType.valueOf(args.getString("param_type"))) {
                default:
                    sDX.setSelection(0);
                    break;
                case tdDX16:
                    sDX.setSelection(1);
                    break;
                case tdDX20:
                    sDX.setSelection(2);
                    break;
                case tdDX24:
                    sDX.setSelection(3);
                    break;
                case tdDX32:
                    sDX.setSelection(4);
                    break;
            }

            EditText etName = view.findViewById(R.id.etName);
            etName.setText(args.getString("param_name"));

            // args is captured here, so saveBlock reads the same MAC and old number that filled
            // the dialog.
            btnAddBlock.setOnClickListener(v -> saveBlock(etName, args, sDX, sNum, v));
        }

        return builder.setView(view)
                .create();
    }
}
