/*
 * Shows and edits the blocks of one antenna device, identified by the MAC address passed in the
 * starting intent. A shared list of AntennaBlock objects is filled in two ways: by showBlocks()
 * parsing a raw byte array from the intent, and by later ACTION_ANTENNA broadcasts that the
 * receiver handles per extra. onClickSave() sends the selected blocks back out on ACTION_SEND as a
 * byte array plus parallel lists of names, colors, notes, types and alarm flags. onCreate() must
 * read the MAC and look up the views before the receiver is registered, and onDestroy()
 * unregisters it.
 */
package com.melmelin.magnumconnect.antenna;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.melmelin.MagnumConnect.R;

import fragment.InfoFragment;
import app.state.BitFlags;
import app.state.AntennaCommands;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class AntennaActivity extends AppCompatActivity implements RenameDialogFragment.RenameListener {

    private ListView listView;

    /**
     * Backing list of the list view's adapter, changed both by showBlocks() and by the receiver; a
     * block's encodedValue is what identifies it across broadcasts.
     */
    private final ArrayList<AntennaBlock> blocks = new ArrayList<>();
    private ProgressBar cardioBar;
    private Button addBlockButton;
    private TextView nameView, infoText;
    private String mac;
    /**
     * Assigned in onCreate() from EXTRA_CONFIG and read by disconnect() and onCreateOptionsMenu().
     */
    private Boolean configMode;
    /**
     * Config and block broadcasts are dropped until this time passes; it starts at construction
     * time, so such updates are accepted from the start.
     */
    private Date cooldownUntil = new Date();

    /**
     * Branches are tested in order and the first whose extra is present wins. Every branch except
     * EXTRA_CLOSE also requires EXTRA_MAC to equal this activity's MAC, so broadcasts for other
     * devices are ignored.
     */
    private final BroadcastReceiver blockReceiver = new BroadcastReceiver() {
        @Override
        @SuppressLint("SetTextI18n")
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("example.android.nordic.EXTRA_ANT_ID")
                    && mac.equals(intent.getStringExtra("example.android.nordic.EXTRA_MAC")))
                showAddBlockDialog(intent.getByteExtra("example.android.nordic.EXTRA_ANT_ID", (byte) 0x03),
                        intent.getStringExtra("example.android.nordic.EXTRA_MAC"),
                        intent.getStringExtra("example.android.nordic.EXTRA_ANT_NAME"),
                        intent.getStringExtra("example.android.nordic.EXTRA_ANT_TYPE"));
            else if (intent.hasExtra("example.android.nordic.EXTRA_NUM_BLOCK")
                && mac.equals(intent.getStringExtra("example.android.nordic.EXTRA_MAC"))){
                // ignore configuration updates for a few seconds after a block change
                Calendar calendar = Calendar.getInstance();
                // A block change pushes the cooldown 3 seconds ahead, e.g. a change at 12:00:00
                // makes config broadcasts before 12:00:03 be skipped by the last branch.
                calendar.setTime(new Date());
                calendar.add(Calendar.SECOND, 3);
                cooldownUntil = calendar.getTime();
                boolean blockFound = false;
                for (AntennaBlock block: blocks){
                    // The block is found by its old encoded value and then moved to the new one;
                    // EXTRA_NUM_BLOCK_OLD falls back to 0x01.
                    if (block.encodedValue == intent.getByteExtra("example.android.nordic.EXTRA_NUM_BLOCK_OLD", (byte) 0x01)){
                        block.label = intent.getStringExtra("example.android.nordic.EXTRA_ADD_BLOCK");
                        // valueOf throws if EXTRA_TYPE_BLOCK is not the exact name of a BlockType
                        // constant.
                        block.blockType = AntennaBlock.BlockType.valueOf(intent.getStringExtra("example.android.nordic.EXTRA_TYPE_BLOCK"));
                        block.encodedValue = intent.getByteExtra("example.android.nordic.EXTRA_NUM_BLOCK", (byte) 0x01);
                        block.number = block.encodedValue ;
                        block.labelView.setText(block.label);
                        block.valueView.setText("Номер блока: " + block.encodedValue);
                        // substring(2) drops the first two characters of the enum name, so tdDX16
                        // is shown as DX16.
                        block.extraView.setText("Тип блока: " + block.blockType.toString().substring(2));
                        blockFound = true;
                        break;
                    }
                }
                // No block had the old value, so a new one is appended and the adapter is rebuilt
                // so the list shows it.
                if (!blockFound){
                    AntennaBlock antennaBlock = new AntennaBlock(
                            intent.getByteExtra("example.android.nordic.EXTRA_NUM_BLOCK", (byte) 0x01),
                            mac,
                            true,
                            AntennaBlock.BlockType.valueOf(intent.getStringExtra("example.android.nordic.EXTRA_TYPE_BLOCK")),
                            false);
                    antennaBlock.label = intent.getStringExtra("example.android.nordic.EXTRA_ADD_BLOCK");
                    antennaBlock.blockType = AntennaBlock.BlockType.valueOf(intent.getStringExtra("example.android.nordic.EXTRA_TYPE_BLOCK"));
                    blocks.add(antennaBlock);
                    AntennaAdapter antennaAdapter = new AntennaAdapter(AntennaActivity.this, R.layout.list_item_ants, blocks);
                    listView.setAdapter(antennaAdapter);
                }
            } else if (intent.hasExtra("example.android.nordic.EXTRA_CARDIO_ANT") && mac.equals(intent.getStringExtra("example.android.nordic.EXTRA_MAC"))){
                // Only the block whose encoded value equals the reported id is checked; all others
                // are unchecked. Blocks whose checkbox is null are skipped.
                int ant_id = intent.getIntExtra("example.android.nordic.EXTRA_CARDIO_ANT", 0);
                for (AntennaBlock block: blocks){
                    if (block.cardioCheckBox != null)
                        block.cardioCheckBox.setChecked(ant_id == block.encodedValue);
                }
            } else if (intent.hasExtra("example.android.nordic.EXTRA_CARDIO_VALUE") && intent.hasExtra("example.android.nordic.EXTRA_CARDIO_VALUE_ANT") && mac.equals(intent.getStringExtra("example.android.nordic.EXTRA_MAC"))){
                // A value above zero shows the bar and sets its progress. Zero or less hides it
                // with INVISIBLE, which keeps its layout space.
                int intCardio = intent.getIntExtra("example.android.nordic.EXTRA_CARDIO_VALUE", 0);
                int visibility = cardioBar.getVisibility();
                if (intCardio > 0){
                    if (visibility != View.VISIBLE) cardioBar.setVisibility(View.VISIBLE);
                    cardioBar.setProgress(intCardio);
                } else {
                    if (visibility != View.INVISIBLE) cardioBar.setVisibility(View.INVISIBLE);
                }
                for (AntennaBlock block: blocks){
                    // Checkboxes are enabled only while the value is positive and never for tdMMD
                    // blocks. The checked state is recomputed against EXTRA_CARDIO_VALUE_ANT only
                    // when the enabled state actually changes.
                    boolean enable = intCardio > 0 && (block.blockType != AntennaBlock.BlockType.tdMMD);
                    if (block.cardioCheckBox != null && block.cardioCheckBox.isEnabled() != enable){
                        block.cardioCheckBox.setEnabled(enable);
                        block.cardioCheckBox.setChecked(block.encodedValue == intent.getByteExtra("example.android.nordic.EXTRA_CARDIO_VALUE_ANT", (byte) 0x00));
                    }

                }
            } else if (intent.hasExtra("example.android.nordic.EXTRA_ANT_COLOR") && mac.equals(intent.getStringExtra("example.android.nordic.EXTRA_MAC"))){
                // Updates note, label and color of the block whose encoded value matches
                // EXTRA_ANT_REAL_NUM. Only the label view is refreshed here.
                byte antNum = intent.getByteExtra("example.android.nordic.EXTRA_ANT_REAL_NUM", (byte) 0x00);
                for (AntennaBlock block: blocks){
                    if (block.encodedValue == antNum){
                        block.note = intent.getStringExtra("example.android.nordic.EXTRA_ANT_PUSH_TEXT");
                        block.label = intent.getStringExtra("example.android.nordic.EXTRA_ANT_NAME");
                        block.color = intent.getIntExtra("example.android.nordic.EXTRA_ANT_COLOR", 0x4df30a0a);
                        block.labelView.setText(block.label);
                        break;
                    }
                }
            } else if (intent.hasExtra("example.android.nordic.EXTRA_CLOSE"))
                finish();
            else if ((intent.hasExtra("example.android.nordic.EXTRA_CONFIG") || intent.hasExtra("example.android.nordic.EXTRA_BLOCKS")) && intent.hasExtra("example.android.nordic.EXTRA_MAC")){
                if (mac.equals(intent.getStringExtra("example.android.nordic.EXTRA_MAC"))){
                    Date now = new Date();
                    if (now.after(cooldownUntil)) {
                        ArrayList<String> type = new ArrayList<>();
                        type.add((intent.hasExtra("example.android.nordic.EXTRA_BLOCKS") ? AntennaBlock.BlockType.tdDX16: AntennaBlock.BlockType.tdNone).toString());
                        showBlocks(intent.hasExtra("example.android.nordic.EXTRA_BLOCKS") ? intent.getByteArrayExtra("example.android.nordic.EXTRA_BLOCKS"): intent.getByteArrayExtra("example.android.nordic.EXTRA_CONFIG"), false, null, null, null, type, null);
                    }
                }
            }
        }
    };

    /**
     * Walks the raw array from index 1 in entries of a fixed size. It reuses an existing block
     * with the same id or creates one, then updates that block's signals. It finishes by setting
     * the info text and the add button, and rebuilds the adapter only if a block was added.
     */
    @SuppressLint("SetTextI18n")
    private void showBlocks(byte[] blocksRaw, boolean connected, @Nullable ArrayList<String> names, @Nullable ArrayList<String> texts, @Nullable ArrayList<Integer> colors, ArrayList<String> blocksTypes, ArrayList<Integer> buttonAlarm){
        // The first type decides the entry layout for the whole array, so an empty type list means
        // nothing can be parsed.
        if (blocksTypes.isEmpty())
            return;
        // Throwaway block used only to ask whether the first type is a DX type.
        AntennaBlock antennaBlock = new AntennaBlock((byte) 0x01, "", true, AntennaBlock.BlockType.valueOf(blocksTypes.get(0)), true);
        // DX entries take 4 bytes, others 3 (the third byte holds the signal level)
        int offset = antennaBlock.isDxBlock() ? 4: 3;
        // Byte 0 is not part of any entry. For 3-byte entries the array length minus one must be a
        // multiple of 3, or the signal read runs past the end.
        int from = 1;
        boolean isAdded = false;
        boolean addBlock = false;
        while (from < blocksRaw.length) {
            AntennaBlock block = findBlockById(blocksRaw[from]);
            if (block == null){
                // Per-entry metadata is used only when names has an entry for this index. For
                // example, with 3-byte entries, from = 7 gives index (7 - 1) / 3 = 2.
                if (names != null && names.size() > (from - 1) / offset){
                    int i = (from - 1) / offset;
                    byte encodedValue = blocksRaw[from];
                    // For DX blocks, the stored byte is rewritten through BitFlags with this
                    // entry's own type before the block is built.
                    if (antennaBlock.isDxBlock()){
                        BitFlags flags = new BitFlags(encodedValue);
                        flags.setAntennaType(AntennaBlock.BlockType.valueOf(blocksTypes.get(i)));
                        encodedValue = flags.toByte();
                    }
                    // colors, texts and buttonAlarm must be non-null and at least as long as names
                    // here. An alarm value of 1 becomes true.
                    block = new AntennaBlock(encodedValue, names.get(i), mac, connected, AntennaBlock.BlockType.valueOf(blocksTypes.get(i)), colors.get(i), texts.get(i), buttonAlarm.get(i) == 1);
                } else
                    block = new AntennaBlock(blocksRaw[from], mac, connected, AntennaBlock.BlockType.valueOf(blocksTypes.get(0)), false);
                // Only newly created blocks with encoded value 3 turn on addBlock.
                if (!addBlock && block.encodedValue == 3){
                    addBlock = true;
                }
                // A DX entry with value 3 still enables adding but is not put in the list; its
                // signals are still updated below.
                if (!block.isDxBlock() || block.encodedValue != 3) {
                    blocks.add(block);
                    isAdded = true;
                }
            }
            // DX entries carry no signal byte, so 1 is used. Otherwise the signal is the third
            // byte of the entry, e.g. blocksRaw[3] for the entry starting at index 1.
            byte signals = offset == 4 ? 1: blocksRaw[from + 2];
            block.updateSignals(signals, this, false);
            from = from + offset;
        }
        if (antennaBlock.isDxBlock()){
            // DX lists allow at most 30 blocks, so with 12 blocks shown the text reports 18 more.
            infoText.setText(addBlock ? "Можно добавить еще блоков: " + (30 - blocks.size()): "Подключите новый распределитель Блока DX к последнему распределителю DX, чтобы добавить новый блок.");
        } else {
            infoText.setText(
                    "Нажмите на название устройства или группы, чтобы начать редактировать его. Чтобы изменить состав группы, добавляйте или удаляйте устройства из списка под названием группы.");
        }
        addBlockButton.setVisibility(antennaBlock.isDxBlock() && addBlock ? View.VISIBLE: View.GONE);
        // Existing blocks only had their signals updated, so the adapter is replaced only when the
        // list grew.
        if (isAdded) {
            AntennaAdapter antennaAdapter = new AntennaAdapter(this, R.layout.list_item_ants, blocks);
            listView.setAdapter(antennaAdapter);
        }
    }

    /**
     * Compares each stored value with the id passed through that block's own encode(). Returns the
     * first match, or null. A raw byte passed as int arrives negative when it is above 0x7F.
     */
    @Nullable
    private AntennaBlock findBlockById(int blockId){
        for (AntennaBlock block : blocks)
            if (block.encodedValue == block.encode(blockId))
                return block;
        return null;
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which){
        AntennaCommands.broadcastWithMac(this, "example.android.nordic.ACTION_SEND", "example.android.nordic.EXTRA_DELETE", mac);
        finish();
    }

    /**
     * Only the miDelete item opens the dialog, where the negative button triggers the delete and
     * the positive one only dismisses. Returning false leaves the click unconsumed.
     */
    private boolean onDeleteMenuItem(MenuItem menuItem){
        if (menuItem.getItemId() == R.id.miDelete)
            new AlertDialog.Builder(this).setMessage("Удалить устройство?")
                    .setNegativeButton("Удалить", (dialog, which) -> onDeleteConfirmed(dialog, which))
                    .setPositiveButton("Отмена", null).show();
        return false;
    }

    /**
     * Copies every current block's encoded value, in list order, so the dialog receives them
     * together with the new block's id, MAC, name and type.
     */
    private void showAddBlockDialog(byte translatedBlock, String mac, String name, String blockType) {
        byte[] encodedValues = new byte[blocks.size()];
        for (int i = 0; i < blocks.size(); i++){
            encodedValues[i] = blocks.get(i).encodedValue;
        }
        AddBlockDialogFragment fragment = AddBlockDialogFragment.newInstance(mac, encodedValues, translatedBlock, name, blockType);
        fragment.show(getSupportFragmentManager(), "add_block_fragment");
    }

    @Override
    public void onNameEntered(String name) {
        // Rename-dialog callback; onClickSave() reads this text and refuses to save when it is
        // empty.
        nameView.setText(name);
    }

    /**
     * Only in config mode is the device told to disconnect; the screen always closes.
     */
    public void disconnect(){
        if (configMode)
            AntennaCommands.broadcastWithMac(this, "example.android.nordic.ACTION_SEND", "example.android.nordic.EXTRA_DISCONNECT", mac);
        finish();
    }

    @Override
    public void onBackPressed(){
        // Back goes through disconnect(), so leaving in config mode also sends the disconnect.
        disconnect();
    }

    public void onClickAddBlock(View v){
        // Uses id 3 and tdDX16, the same value that showBlocks() treats as the marker that allows
        // adding a block.
        showAddBlockDialog((byte) 0x03, mac, "", AntennaBlock.BlockType.tdDX16.toString());
    }

    public void onClickDFU(View v){
        AntennaCommands.broadcastWithMac(this, "example.android.nordic.ACTION_SEND", "example.android.nordic.EXTRA_DFU_ACTIVE", mac);
    }

    /**
     * Only blocks with alarmActive are saved. Index i of every list matches byte i of the array,
     * and hidden is sent as 1 or 0, which showBlocks() reads back as the alarm flag. The stream
     * keeps the low 8 bits of each value.
     */
    public void onClickSave(View v) {
        byte[] bytes;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        ArrayList<String> notes = new ArrayList<>();
        ArrayList<String> types = new ArrayList<>();
        ArrayList<Integer> buttonAlarm = new ArrayList<>();
        for (int i = 0; i < blocks.size(); i++) {
            if (blocks.get(i).alarmActive){
                stream.write(blocks.get(i).encodedValue);
                names.add(blocks.get(i).label);
                colors.add(blocks.get(i).color);
                notes.add(blocks.get(i).note);
                types.add(blocks.get(i).blockType.toString());
                buttonAlarm.add(blocks.get(i).hidden ? 1 : 0);
            }
        }
        bytes = stream.toByteArray();
        // The checks run in order: no selected block, then an empty name. Only when both pass is
        // the broadcast sent and the screen closed.
        if (bytes.length < 1)
            AntennaCommands.showToast(this, "Устройства не выбраны!");
        else if (nameView.getText().toString().length() == 0)
            AntennaCommands.showToast(this, "Введите название списка устройств!");
        else {
            Intent broadcastIntent = new Intent("example.android.nordic.ACTION_SEND");
            broadcastIntent.putExtra("example.android.nordic.EXTRA_SAVE_ANT", bytes);
            broadcastIntent.putExtra("example.android.nordic.EXTRA_MAC", mac);
            broadcastIntent.putExtra("example.android.nordic.EXTRA_NAME", nameView.getText().toString());
            broadcastIntent.putExtra("example.android.nordic.EXTRA_ANTS_NAMES", names);
            broadcastIntent.putExtra("example.android.nordic.EXTRA_ANTS_COLORS", colors);
            broadcastIntent.putExtra("example.android.nordic.EXTRA_ANTS_TEXTS", notes);
            broadcastIntent.putExtra("example.android.nordic.EXTRA_ANTS_TYPES", types);
            broadcastIntent.putExtra("example.android.nordic.EXTRA_ANTS_BUTTON_ALARM", buttonAlarm);
            sendBroadcast(broadcastIntent);
            finish();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must be looked up before showBlocks(), which writes to the list, the info text
        // and the add button.
        setContentView(R.layout.activity_antenna);
        listView = findViewById(R.id.lvItems);
        nameView = findViewById(R.id.etName);
        cardioBar = findViewById(R.id.pbCardio);
        addBlockButton = findViewById(R.id.btnAddBlock);
        infoText = findViewById(R.id.tvText);
        TextView topText = findViewById(R.id.tvTop);
        Button saveView = findViewById(R.id.btnSave);
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        // Throws if the toolbar did not become the action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        toolbar.setOnMenuItemClickListener(menuItem -> this.onDeleteMenuItem(menuItem));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        mac = getIntent().getStringExtra("example.android.nordic.EXTRA_MAC");
        // The assignment inside the condition is what sets configMode. Config mode starts with no
        // blocks and relies on later broadcasts to fill the list.
        if (configMode = getIntent().getBooleanExtra("example.android.nordic.EXTRA_CONFIG", false)) {
            RenameDialogFragment editNameDialogFragment = RenameDialogFragment.newInstance(getIntent().getBooleanExtra("example.android.nordic.EXTRA_IS_BLOCK", false));
            editNameDialogFragment.show(getSupportFragmentManager(), "rename_fragment");
            infoText.setText("Введите название новой группы устройств и добавьте в неё необходимые устройства из списка под чертой.");
            topText.setText("Создание списка устройств");
            saveView.setText("Создать список устройств");
        } else {
            // EXTRA_ANTS_TYPES must be present, since showBlocks() and the check below call
            // isEmpty() on it; EXTRA_BYTE is required too.
            ArrayList<String> blocksTypes = getIntent().getStringArrayListExtra("example.android.nordic.EXTRA_ANTS_TYPES");
            nameView.setText(getIntent().getStringExtra("example.android.nordic.EXTRA_NAME"));
            showBlocks(Objects.requireNonNull(getIntent().getByteArrayExtra("example.android.nordic.EXTRA_BYTE")), true, getIntent().getStringArrayListExtra("example.android.nordic.EXTRA_ANTS_NAMES"), getIntent().getStringArrayListExtra("example.android.nordic.EXTRA_ANTS_TEXTS"), getIntent().getIntegerArrayListExtra("example.android.nordic.EXTRA_ANTS_COLORS"), blocksTypes, getIntent().getIntegerArrayListExtra("example.android.nordic.EXTRA_ANTS_BUTTON_ALARM"));
            // For DX devices an info dialog is shown on top.
            if (!blocksTypes.isEmpty()){
                AntennaBlock antennaBlock = new AntennaBlock((byte) 0x01, "", true, AntennaBlock.BlockType.valueOf(blocksTypes.get(0)), true);
                if (antennaBlock.isDxBlock())
                    new InfoFragment().show(getSupportFragmentManager(), "info_fragment");
            }
        }
        // Registered last, so broadcasts only arrive once mac and the views are set;
        // RECEIVER_NOT_EXPORTED accepts only this app's own broadcasts.
        ContextCompat.registerReceiver(this, blockReceiver, new IntentFilter("example.android.nordic.ACTION_ANTENNA"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete menu exists only when editing an existing device, not in config mode.
        if (!configMode)
            getMenuInflater().inflate(R.menu.antenna_main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Matches the registration at the end of onCreate().
        unregisterReceiver(blockReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar home arrow behaves like back and goes through disconnect().
        if (item.getItemId() == android.R.id.home)
            disconnect();
        return super.onOptionsItemSelected(item);
    }
}
