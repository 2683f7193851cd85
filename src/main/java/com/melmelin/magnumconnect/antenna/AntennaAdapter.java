/*
 * Binds a list of AntennaBlock objects to recycled row views and turns taps on a row into edits of
 * the block or commands sent for it. getView reuses the row's AntennaViewHolder and points the
 * block's widget fields at that row's views, so the block can redraw itself later. It then copies
 * the block's state into the widgets and attaches fresh listeners. The listeners either change
 * block fields (label, alarmActive, hidden), open a rename dialog or ManualActivity, or broadcast
 * byte commands keyed by the block's MAC. Widget references are shared between adapter and blocks,
 * so each bind clears them from any other block still pointing at the row.
 */
package com.melmelin.magnumconnect.antenna;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melmelin.MagnumConnect.R;

import java.util.ArrayList;

import app.state.AntennaCommands;
import app.state.KeyboardVisibilityObserver;

public class AntennaAdapter extends ArrayAdapter<AntennaBlock> {

    /**
     * The same list is handed to the superclass, so getView reads the blocks the ArrayAdapter
     * counts; it is also scanned on every bind to release recycled rows.
     */
    private final ArrayList<AntennaBlock> items;
    private final int resourceId;
    private final LayoutInflater inflater;

    public AntennaAdapter(Context context, int textViewResourceId, ArrayList<AntennaBlock> objects) {
        super(context, textViewResourceId, objects);
        this.items = objects;
        this.resourceId = textViewResourceId;
        inflater = LayoutInflater.from(context);

    }

  /**
   * Caches the row's widget lookups so a recycled row skips findViewById; one instance is stored
   * as each row's tag.
   */
  private static class AntennaViewHolder{
      final Button alarmButton;
      final TextView nameView;
      final CheckBox heartCheck;
      final CheckBox addCheck;
      final CheckBox buttonAlarmCheck;
      final ImageButton addressButton;
      final LinearLayout blockLayout;
      final TextView blockNumView;
      final TextView blockTypeView;

      AntennaViewHolder(View view){
          alarmButton = (Button) view.findViewById(R.id.btnAlarm);
          nameView = (TextView) view.findViewById(R.id.teName);
          heartCheck = (CheckBox) view.findViewById(R.id.cbHeart);
          addCheck = (CheckBox) view.findViewById(R.id.cbAdd);
          buttonAlarmCheck = (CheckBox) view.findViewById(R.id.cbButtonAlarm);
          addressButton = (ImageButton) view.findViewById(R.id.btnAddress);
          blockLayout = (LinearLayout) view.findViewById(R.id.llBlock);
          blockNumView = (TextView) view.findViewById(R.id.tvBlockNum);
          blockTypeView = (TextView) view.findViewById(R.id.tvBlockType);
      }
  }

    /**
     * DX blocks go through AntennaCommands.sendCommand with command byte 8, the block number and
     * no device. Other blocks get a two-byte payload, 40 then the block number cut to its low 8
     * bits, broadcast with the block's MAC and followed by a toast; for number 300 the second byte
     * is 44.
     */
    private void sendAlarmCheck(final AntennaBlock block, final View view){
        if (block.isDxBlock()) {
            AntennaCommands.sendCommand(getContext(), (byte) 8, block.number, null, block.mac,
                    "Проверка тревоги "+block.label);
        } else {
            byte[] bytes = {40, (byte) block.number};
            AntennaCommands.broadcastByteArray(getContext(), "example.android.nordic.ACTION_SEND", "example.android.nordic.EXTRA_BYTE",
                    block.mac, bytes);
            AntennaCommands.showToast(getContext(), "Проверка тревоги "+block.label);
        }
    }

    /**
     * Runs on the dialog's save button: the typed text becomes the label even if empty, and the
     * row's name view is updated at once instead of waiting for the next getView.
     */
    private static void saveName(final AntennaBlock block, final EditText name, final AntennaViewHolder holder,
                                 final DialogInterface dialog, final int which){
        block.label = name.getText().toString();
        holder.nameView.setText(block.label);
        KeyboardVisibilityObserver.hideKeyboard(name);
    }

    private static void cancelDialog(final DialogInterface dialog, final int which){
        dialog.cancel();
    }

    /**
     * Does nothing for DX blocks. Special blocks are edited in ManualActivity, which receives the
     * block's MAC, encodedValue, color, note and label; other blocks get an inline rename dialog
     * prefilled with the current label.
     */
    private void editAntenna(final AntennaBlock block, final AntennaViewHolder holder, final View view){
        if (!block.isDxBlock()) {
            if (block.isMmdSpecial()) {
                Intent manual = new Intent(getContext(), ManualActivity.class);
                manual.putExtra("example.android.nordic.EXTRA_MAC", block.mac);
                manual.putExtra("example.android.nordic.EXTRA_ANT_REAL_NUM", block.encodedValue);
                manual.putExtra("example.android.nordic.EXTRA_ANT_COLOR", block.color);
                manual.putExtra("example.android.nordic.EXTRA_ANT_PUSH_TEXT", block.note);
                manual.putExtra("example.android.nordic.EXTRA_ANT_NAME", block.label);
                getContext().startActivity(manual);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle( "Введите название");
                final EditText name = new EditText(getContext());
                name.setText(block.label);
                name.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(name);

                // Обработчик события сохранения
                builder.setPositiveButton("Сохранить", (dialog, which) ->
                        saveName(block, name, holder ,dialog, which)
                );

                // Кнопка отмены
                builder.setNegativeButton(
                        "Отмена", (dialog, which) ->
                        cancelDialog(dialog, which));
                // Cancel closes the dialog and leaves the label as it was; only the save button
                // writes block.label. show() comes before requestFocus and the keyboard toggle, so
                // the field is already inside a visible dialog.
                builder.show();
                name.requestFocus();
               KeyboardVisibilityObserver.toggleKeyboard(getContext());
            }
        }
    }

    /**
     * The listener runs after the CheckBox has toggled itself, so the new state is copied into
     * alarmActive; DeviceAdapter later uses that flag to pick which antennas go into the settings
     * byte payload.
     */
    private static void updateAddFlag(final AntennaBlock block, final AntennaViewHolder holder, final View view){
        block.alarmActive = holder.addCheck.isChecked();
    }

    /**
     * Stores the checkbox state in hidden, which DeviceAdapter passes to AntennaActivity as 1 or 0
     * per antenna.
     */
    private static void updateButtonAlarmFlag(final AntennaBlock block, final AntennaViewHolder holder, final View view){
        block.hidden = holder.buttonAlarmCheck.isChecked();
    }

    /**
     * Builds a 7-byte payload starting with 88. When checked, bytes 1 to 6 stay 0 and the cardio
     * extra carries encodedValue as an int, so encodedValue 5 gives {88,0,0,0,0,0,0} and 5. When
     * unchecked, bytes 1 to 6 become 0xFF and the extra is 0. The box is cleared either way.
     */
    private void sendHeartCommand(final AntennaViewHolder holder, final AntennaBlock block, final View view){
        byte[] bytes = new byte[7];
        bytes[0] = 88;
        Intent intent = new Intent("example.android.nordic.ACTION_SEND");
        if (holder.heartCheck.isChecked()) {
            intent.putExtra("example.android.nordic.EXTRA_CARDIO_ANT", (int) block.encodedValue); // передаём номер активный
        } else {
            for (int i=0; i< 6; i++) {
                bytes[i+1] = (byte) 0xFF; // все списки сбрасываются
            }
            intent.putExtra("example.android.nordic.EXTRA_CARDIO_ANT", 0); //сбрасываем активный номер
        }
        holder.heartCheck.setChecked(false);
        intent.putExtra("example.android.nordic.EXTRA_BYTE", bytes);
        intent.putExtra("example.android.nordic.EXTRA_MAC", block.mac);
        getContext().sendBroadcast(intent);
    }

    /**
     * Broadcasts the block's encodedValue, label, type name and MAC under the antenna action; no
     * block field changes here.
     */
    private void sendAddressRequest(final AntennaBlock block, final View view){
        Intent a = new Intent("example.android.nordic.ACTION_ANTENNA");
        a.putExtra("example.android.nordic.EXTRA_ANT_ID", block.encodedValue);
        a.putExtra("example.android.nordic.EXTRA_ANT_NAME", block.label);
        a.putExtra("example.android.nordic.EXTRA_ANT_TYPE", block.blockType.toString());
        a.putExtra("example.android.nordic.EXTRA_MAC", block.mac);
        getContext().sendBroadcast(a);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        AntennaViewHolder holder;
        View rowView = convertView;
        // A row is inflated and given a new holder only when no view is offered for reuse;
        // otherwise the holder stored in its tag is taken back.
        if (rowView == null) {
            rowView = inflater.inflate(resourceId, parent, false);
            holder = new AntennaViewHolder(rowView);
            rowView.setTag(holder);
        }else{
            holder = (AntennaViewHolder) rowView.getTag();
        }

        final AntennaBlock block = items.get(position);
        // The block this recycled row showed before no longer draws into it.
        for (AntennaBlock other : items)
            if (other != block && other.labelView == holder.nameView) {
                // The match is on labelView alone; all six fields are cleared together because
                // they are always set together below.
                other.cardioCheckBox = other.detailsView = null;
                other.labelView = other.valueView = other.extraView = null;
                other.actionButton = null;
            }

        // Визуально отделить блоки
        holder.blockLayout.setVisibility(block.isDxBlock() ? View.VISIBLE: View.GONE);

        // Для Дальней связи показывать кнопку доступа блока
        holder.addressButton.setVisibility(block.isDxBlock() ? View.VISIBLE: View.GONE);

        // From here the block holds this row's widgets, so its own update calls such as
        // updateSignals write into the visible row.
        block.cardioCheckBox = holder.heartCheck;
        block.labelView = holder.nameView;
        block.actionButton = holder.alarmButton;
        block.detailsView = holder.buttonAlarmCheck;
        block.valueView = holder.blockNumView;
        block.extraView = holder.blockTypeView;

        // Кардиорежим нельзя вклчить для блоков ДС
        block.cardioCheckBox.setVisibility(block.isDxBlock() ? View.GONE: View.VISIBLE);

        // Расчёт на переиспользование View
        holder.nameView.setText(block.label);
        // Check states are set from the block on every bind; a recycled row would otherwise keep
        // the ticks of the block it showed before.
        holder.addCheck.setChecked(block.alarmActive);
        holder.buttonAlarmCheck.setChecked(block.hidden);
        holder.blockNumView.setText("Номер блока: " + (int) block.encodedValue);
        // The first two characters of the type's string form are dropped; substring(2) throws if
        // that string is shorter than two.
        holder.blockTypeView.setText("Тип блока: " + block.blockType.toString().substring(2));
        // Redraws signal state from the stored lastStatus through the widgets just bound.
        block.updateSignals(block.lastStatus, getContext(), true);

        // Действия

        holder.alarmButton.setOnClickListener(v -> sendAlarmCheck(block, v));
        // Listeners are reassigned on every bind because a recycled row still carries lambdas that
        // captured the previous block and holder.
        holder.nameView.setOnClickListener(v -> editAntenna(block, holder, v));
        holder.addCheck.setOnClickListener(v -> updateAddFlag(block, holder, v));
        holder.buttonAlarmCheck.setOnClickListener(v -> updateButtonAlarmFlag(block, holder, v));
        holder.heartCheck.setOnClickListener(v -> sendHeartCommand(holder, block, v));
        holder.addressButton.setOnClickListener(v -> sendAddressRequest(block, v));

        return rowView;
    }
}
