/*
 * Edits the name, push text and color of one antenna. onCreate fills the fields from the launching
 * intent's extras, and the color is kept across recreation through the saved instance state. The
 * color picker only updates selectedColor. onClickSave sends everything, together with the MAC and
 * real number passed through unchanged, as an ACTION_ANTENNA broadcast, then closes the screen.
 */
package com.melmelin.magnumconnect.antenna;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melmelin.MagnumConnect.R;

import java.util.Objects;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ManualActivity extends AppCompatActivity {

    /**
     * Starts from the intent's color, or 0x4DF30A0A when that extra is absent. The picker replaces
     * it only on OK.
     */
    private int selectedColor;
    private TextView nameView, pushTextView;

    /**
     * Reads the name and push text straight from the fields, so any edits are included. The MAC
     * and number are copied from the launching intent, not from user input.
     */
    public void onClickSave(View v) {
        Intent data = new Intent("example.android.nordic.ACTION_ANTENNA");
        data.putExtra("example.android.nordic.EXTRA_MAC", getIntent().getStringExtra("example.android.nordic.EXTRA_MAC"));
        // If the launching intent has no number extra, 0 is sent instead.
        data.putExtra("example.android.nordic.EXTRA_ANT_REAL_NUM", getIntent().getByteExtra("example.android.nordic.EXTRA_ANT_REAL_NUM", (byte) 0));
        data.putExtra("example.android.nordic.EXTRA_ANT_COLOR", selectedColor);
        data.putExtra("example.android.nordic.EXTRA_ANT_PUSH_TEXT", pushTextView.getText().toString());
        data.putExtra("example.android.nordic.EXTRA_ANT_NAME", nameView.getText().toString());
        sendBroadcast(data);
        finish();
    }

    /**
     * The picker opens on the current color. Cancelling leaves selectedColor unchanged.
     */
    public void onClickSelectColor(View v) {
        new AmbilWarnaDialog(this, selectedColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                selectedColor = color;
            }
        }).show();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_antenna_manual);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        this.nameView = findViewById(R.id.etName);
        this.pushTextView = findViewById(R.id.etPushText);
        // The intent value is only a starting point. A saved state from an earlier instance
        // overrides it below.
        selectedColor = getIntent().getIntExtra("example.android.nordic.EXTRA_ANT_COLOR", 0x4DF30A0A);
        // A recreated screen keeps the colour picked before it.
        if (savedInstanceState != null)
            selectedColor = savedInstanceState.getInt("example.android.nordic.EXTRA_ANT_COLOR", selectedColor);
        nameView.setText(getIntent().getStringExtra("example.android.nordic.EXTRA_ANT_NAME"));
        pushTextView.setText(getIntent().getStringExtra("example.android.nordic.EXTRA_ANT_PUSH_TEXT"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("example.android.nordic.EXTRA_ANT_COLOR", selectedColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Going back with the up button closes the screen without broadcasting, so any edits are
        // discarded.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
