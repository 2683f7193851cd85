/*
 * Holds the state of one antenna or DX control block on a device, together with the views that
 * show it. The constructor decodes a one-byte code into a type and number. After that, status
 * bytes come in through updateThreats and updateSignals, which change threatType and signalState
 * and recolour the bound title, label and device-row views. The lastUpdate timestamp is shared by
 * both paths: a threat is only cleared once it has gone unreported for alarmInterval * 4000 ms,
 * unless the update is forced. View fields may be null, and most methods skip the views that are
 * not bound.
 */
package com.melmelin.magnumconnect.antenna;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import antenna.log.Device;
import app.state.AntennaCommands;
import app.state.BitFlags;

import java.util.Date;

public class AntennaBlock {
    public enum BlockType {tdNone, tdPKS, tdMMD, tdRF, tdDX8, tdDX16, tdDX20, tdDX24, tdDX32}
    public enum ThreatType {taNone, taMetal, taMagnet, taJammer, taPKS, taCardio, taForced}
    public enum SignalState {tsNone, tsOK, tsCardio, tsLost}
    public int color, number;
    public boolean hidden;
    public CheckBox detailsView, cardioCheckBox;
    public TextView valueView, labelView, rowView, titleView, totalCountView, freeCountView, extraView, firstCountView, secondCountView;
    public ImageButton menuButton;
    public Button actionButton;
    public String note, label, mac;
    public Boolean selected;
    /**
     * For DX blocks, encodedValue is the code after it passes through BitFlags with type tdNone.
     * For other blocks it keeps the raw code from the constructor.
     */
    public byte encodedValue, activeLevel, lastStatus;
    public boolean alarmActive;
    public SignalState signalState;
    public ThreatType threatType;
    public BlockType blockType;
    public Date lastUpdate;

    /**
     * Covers the five DX sizes. Only these blocks get a menu button, and their counts come from
     * updateCounts.
     */
    public boolean isDxBlock() {
        return blockType == BlockType.tdDX8 || blockType == BlockType.tdDX16 || blockType == BlockType.tdDX20 || blockType == BlockType.tdDX24 || blockType == BlockType.tdDX32;
    }

    /**
     * MMD numbers 41 to 43 keep their own color for threats instead of the fixed threat colors.
     */
    public boolean isMmdSpecial() {
        return (blockType == BlockType.tdMMD && number > 40 && number < 44);
    }

    /**
     * Normalises a value the same way setEncodedValue and matchesCode do for DX blocks. Other
     * blocks just cast the value to a byte.
     */
    public byte encode(int value) {
        if(isDxBlock()) {
            BitFlags bitFlags = new BitFlags(value);
            bitFlags.setAntennaType(BlockType.tdNone);
            return bitFlags.toByte();
        } else {
            return (byte) value;
        }
    }

    /**
     * For DX types, the blockType passed in only chooses the decoding branch; the final type comes
     * from the code itself. For other types it is always replaced by PKS, MMD or RF, depending on
     * the unsigned value of the code.
     */
    public AntennaBlock(byte code, String mac, Boolean alarmActive, BlockType blockType, Boolean hidden) {
        super();
        lastUpdate = new Date();
        encodedValue = code;
        this.hidden = hidden;
        activeLevel = 0;
        this.alarmActive = alarmActive;
        this.blockType = blockType;
        if(isDxBlock()) {
            setEncodedValue(code);
            this.label = "Блок " + this.number;
            setBlockTypeFromCode(code);
        } else {
            int value = code;
            // The byte is signed, so this adds 256 to get 0 to 255. For example, (byte)0xCA is
            // -54, which becomes 202 and decodes as RF number 2.
            if(value < 0) value += 256;
            if(value < 100) {  // PKS
                this.number = value;
                this.blockType = BlockType.tdPKS;
            } else if(value > 199) {  // RF
                this.number = value-200;
                this.blockType = BlockType.tdRF;
            } else {
                this.number = value-100;
                this.blockType = BlockType.tdMMD;
            }
            this.label = "Антенна " + this.number;
        }
        this.mac = mac;
        this.color = 0x4DF30A0A;
        this.note = "";
        this.threatType = ThreatType.taNone;
        this.signalState = SignalState.tsNone;
        this.selected = false;
        this.lastStatus = 0;
    }

    /**
     * Runs the decoding constructor first, then overrides the default label, color and note with
     * stored values.
     */
    public AntennaBlock(byte code, String label, String mac, Boolean alarmActive, BlockType blockType, int color, String note, Boolean hidden) {
        this(code, mac, alarmActive, blockType, hidden);
        this.label = label;
        this.color = color;
        this.note = note;
    }

    /**
     * Passes b through the same BitFlags normalisation as setEncodedValue before comparing it with
     * encodedValue.
     */
    public Boolean matchesCode(byte b) {
        BitFlags bitFlags = new BitFlags(b);
        bitFlags.setAntennaType(BlockType.tdNone);
        return encodedValue == bitFlags.toByte();
    }

    /**
     * The local hidden shadows the field and only controls the views here. DX blocks, and MMD
     * blocks numbered 31 or below or 41 to 43, hide the details check box. The action button also
     * stays hidden while there is no signal or the signal is lost.
     */
    public void updateVisibility() {
        boolean hidden = isDxBlock();
        if(!hidden && blockType == BlockType.tdMMD)
            hidden = (number <= 31 || number == 41 || number == 42 || number == 43);
        if(detailsView != null)
            detailsView.setVisibility((hidden ? View.GONE : View.VISIBLE));
        if(actionButton != null)
            actionButton.setVisibility((hidden || signalState == SignalState.tsLost || signalState == SignalState.tsNone ? View.GONE : View.VISIBLE));
        if(menuButton != null)
            menuButton.setVisibility(isDxBlock() ? View.VISIBLE : View.GONE);
    }

    /**
     * The block number is set to the normalised byte itself, so number and encodedValue stay equal
     * for DX blocks.
     */
    public void setEncodedValue(byte b) {
        BitFlags bitFlags = new BitFlags(b);
        bitFlags.setAntennaType(BlockType.tdNone);
        encodedValue = bitFlags.toByte();
        number = encodedValue;
    }

    public void setBlockTypeFromCode(byte b) {
        this.blockType = AntennaCommands.toAntennaType(b);
    }

    public void setTitleColor(int color) {
        colorRow(titleView, color);
    }

    @SuppressLint("ResourceType")
    public void colorRow(TextView tvColorView, int color) {
        if(tvColorView != null) {
            tvColorView.setTextColor(color);
            // The row is taken as the grandparent of the given text view, so the layout must nest
            // each text view two levels inside its row.
            View rowView = (View) tvColorView.getParent().getParent();
            if (color == Color.BLACK)
                rowView.setBackgroundColor(Color.WHITE);
            else {
                if(color == Color.WHITE) {
                    rowView.setBackgroundColor(0x66000000);
                } else {
                    // Other colors keep their RGB and use a quarter of the alpha as a tinted
                    // background. For example, 0xFFCA00AF gives an alpha of round(63.75) = 64,
                    // which is 0x40CA00AF.
                    int alpha = Math.round(Color.alpha(color) * 0.25f);
                    int r = Color.red(color);
                    int g = Color.green(color);
                    int b = Color.blue(color);
                    rowView.setBackgroundColor(Color.argb(alpha, r, g, b));
                }
            }
        }
    }

    public boolean hasThreat() {
        return (threatType != ThreatType.taNone);
    }

    /**
     * Acts only when status equals expected. A different threat applies at once, but clearing to
     * taNone waits alarmInterval * 4000 ms since the last threat update unless forced.
     */
    private void updateThreat(byte status, byte expected, ThreatType tt, int color, boolean forceUpdate) {
        if (status == expected && titleView != null && rowView != null && titleView.getParent() != null) {
            if (forceUpdate || threatType != tt && (tt != ThreatType.taNone || (new Date().getTime() - lastUpdate.getTime()) > AntennaCommands.alarmInterval*4000L)) {
                threatType = tt;
                activeLevel = status;
                setTitleColor(color);
                if (tt == ThreatType.taNone) {
                    boolean hasOtherNonEmptyThreats = false;
                    // rowView must carry its Device as a tag. The device row goes back to black
                    // only when no other antenna on that device still shows a threat.
                    Device device = (Device) rowView.getTag();
                    for (AntennaBlock block : device.antennas) {
                        hasOtherNonEmptyThreats = hasOtherNonEmptyThreats ||
                                (block != this && block.threatType != ThreatType.taNone);
                    }
                    if (!hasOtherNonEmptyThreats) {
                        rowView.setTextColor(color);
                    }
                } else {
                    rowView.setTextColor(color);
                }
            }
            // Every matching threat report refreshes the timestamp, even when the threat is
            // unchanged, so the clearing delay counts from the latest report.
            if(tt != ThreatType.taNone)
                lastUpdate = new Date();
        }
    }

    /**
     * Only the call whose expected code equals status does anything. Codes 3 and 7 both mean
     * taPKS, and 100 means taForced. The return value is the current threat, which stays the old
     * one while clearing is still held back by the delay.
     */
    public ThreatType updateThreats(byte status, boolean forceUpdate) {
        // An MMD block that reports 3 is treated as a magnet, code 2, not as PKS.
        if(status == 3 && blockType == BlockType.tdMMD) {
            status = 2;
        }
        updateThreat(status, (byte)0, ThreatType.taNone, Color.BLACK, forceUpdate);
        updateThreat(status, (byte)1, ThreatType.taMetal, (isMmdSpecial() ? color : 0xFFCA00AF), forceUpdate);
        updateThreat(status, (byte)2, ThreatType.taMagnet, (isMmdSpecial() ? color : 0xFF58DD1F), forceUpdate);
        updateThreat(status, (byte)3, ThreatType.taPKS, (isMmdSpecial() ? color : 0xFFF30A0A), forceUpdate);
        updateThreat(status, (byte)4, ThreatType.taJammer, (isMmdSpecial() ? color : 0xFF00A6FF), forceUpdate);
        updateThreat(status, (byte)7, ThreatType.taPKS, (isMmdSpecial() ? color : 0xFFF30A0A), forceUpdate);
        updateThreat(status, (byte)100, ThreatType.taForced, (isMmdSpecial() ? color : 0xFFF30A0A), forceUpdate);

        return threatType;
    }

    /**
     * A call acts only when status equals expected, apart from the stale-threat check below, which
     * depends only on ss.
     */
    private void updateSignal(byte status, byte expected, SignalState ss, Context context, int titleTextColor, boolean forceUpdate) {
        if(cardioCheckBox != null
                && titleView != null
                && titleView.getParent() != null) {
            // updateSignals always starts with the tsNone call, so any signal update quietly drops
            // a threat older than alarmInterval * 4000 ms once the check box and title are bound.
            // This path does not recolour any view.
            if (threatType != ThreatType.taNone
                    && (ss == SignalState.tsNone || ss == SignalState.tsLost)
                    && (new Date().getTime() - lastUpdate.getTime() > AntennaCommands.alarmInterval*4000L)) {
                threatType = ThreatType.taNone;
            }

            // forceUpdate runs this block for the matching code even while a threat is shown.
            if (status == expected && (threatType == ThreatType.taNone || forceUpdate)) {
                lastStatus = expected;
                boolean isEnabled = !(ss == SignalState.tsNone || ss == SignalState.tsLost);
                boolean isChecked = ss == SignalState.tsCardio;
                // The check box is touched only while it is visible and out of step, so a state
                // that has not changed is not written back to it.
                if(cardioCheckBox.getVisibility() == View.VISIBLE
                        && (cardioCheckBox.isEnabled() != isEnabled || cardioCheckBox.isChecked() != isChecked)) {
                    cardioCheckBox.setEnabled(!(ss == SignalState.tsNone || ss == SignalState.tsLost));
                    cardioCheckBox.setChecked(ss == SignalState.tsCardio);
                }

                if (status == expected && (signalState != ss || forceUpdate)) {
                    signalState = ss;
                    updateVisibility();
                    // The cardio push, carrying the label, is sent only when the block actually
                    // changes into tsCardio (or on a forced update) and its check box is visible.
                    if(cardioCheckBox.getVisibility() == View.VISIBLE) {
                        if(ss == SignalState.tsCardio)
                            AntennaCommands.broadcastStringExtra(context, "example.android.nordic.ACTION_SEND", "example.android.nordic.EXTRA_CARDIO_PUSH", mac, label);
                    }
                    setTitleColor(titleTextColor);
                }
            }
        }

        // The label row is updated even when the title row is not shown
        if (status == expected && (signalState != ss || forceUpdate)) {
            // If the title branch above already stored ss during this call, this block runs again
            // only when forceUpdate is set.
            signalState = ss;
            lastStatus = expected;
            updateVisibility();
            colorRow(labelView, titleTextColor);
        }
    }

    /**
     * Status 0 means no signal and 5 means lost; both colour the row white. Status 1 (OK) and 3
     * (cardio) colour it black. Any other status changes no state.
     */
    public void updateSignals(byte status, Context context, boolean forceUpdate) {
        updateSignal(status, (byte)0, SignalState.tsNone, context, Color.WHITE, forceUpdate);
        updateSignal(status, (byte)1, SignalState.tsOK, context, Color.BLACK, forceUpdate);
        updateSignal(status, (byte)3, SignalState.tsCardio, context, Color.BLACK, forceUpdate);
        updateSignal(status, (byte)5, SignalState.tsLost, context, Color.WHITE, forceUpdate);
    }

    /**
     * Blocks that are not DX get a total of 0. Example: for tdDX16 with noise 2, forward 3 and
     * backward 4, the free count is 16 - 2 - 3 - 4 = 7.
     */
    public void updateCounts(int dxNoiseCount, int dxForwardCount, int dxBackwardCount) {
        if (firstCountView == null || freeCountView == null || totalCountView == null) return;
        int countAll = 0;
        if (blockType == BlockType.tdDX8) countAll = 8;
        else if (blockType == BlockType.tdDX16) countAll = 16;
        else if (blockType == BlockType.tdDX20) countAll = 20;
        else if (blockType == BlockType.tdDX24) countAll = 24;
        else if (blockType == BlockType.tdDX32) countAll = 32;
        freeCountView.setText(String.valueOf(countAll-dxNoiseCount-dxForwardCount-dxBackwardCount));
        totalCountView.setText(String.valueOf(countAll));
        firstCountView.setText(String.valueOf(dxForwardCount));
        secondCountView.setText(String.valueOf(dxBackwardCount));
    }

    /**
     * Expects titleView and rowView to be bound. It clears the threat and turns both the block
     * title and the device row black, without touching lastUpdate or signalState.
     */
    public void reset() {
        threatType = ThreatType.taNone;
        activeLevel = 0;
        titleView.setTextColor(Color.BLACK);
        rowView.setTextColor(Color.BLACK);
        setTitleColor(Color.BLACK);
    }
}
