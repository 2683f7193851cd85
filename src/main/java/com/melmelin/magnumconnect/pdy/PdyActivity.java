/*
 * A control screen for one device, identified by the MAC, antenna id and name passed in the
 * launching intent. Each of the four buttons passes a different command code (1, 2, 4 or 8), the
 * same antenna id and MAC, and a status message to AntennaCommands.sendCommand. The screen
 * registers a receiver in onCreate and unregisters it in onDestroy, so it can be closed from
 * outside by a broadcast.
 */
package com.melmelin.magnumconnect.pdy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.melmelin.MagnumConnect.R;

import app.state.AntennaCommands;

public final class PdyActivity extends AppCompatActivity {

    // Closes the screen when the service asks for it
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver only gets ACTION_PDY broadcasts, and of those only ones carrying the
            // close extra finish the screen.
            if (intent.hasExtra("example.android.nordic.EXTRA_CLOSE")) {
                finish();
            }
        }
    };

    /**
     * Sends code 1. The message ends with the device name, and Java string concatenation turns a
     * null name into the text "null".
     */
    private static final void armDevice(PdyActivity activity, int antId, String mac, String name, View view) {
        AntennaCommands.sendCommand(activity, (byte) 1, antId, null, mac, "Устройство поставлено на охрану " + name);
    }

    private static final void disarmDevice(PdyActivity activity, int antId, String mac, String name, View view) {
        AntennaCommands.sendCommand(activity, (byte) 2, antId, null, mac, "Устройство снято с охрану " + name);
    }

    /**
     * Sends code 4 with a fixed message, so this helper takes no device name.
     */
    private static final void silenceSound(PdyActivity activity, int antId, String mac, View view) {
        AntennaCommands.sendCommand(activity, (byte) 4, antId, null, mac, "Успешно!");
    }

    /**
     * Sends code 8 with a message that includes the device name.
     */
    private static final void testAlarm(PdyActivity activity, int antId, String mac, String name, View view) {
        AntennaCommands.sendCommand(activity, (byte) 8, antId, null, mac, "Проверка тревоги " + name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdy);
        // Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // If an extra is missing, the string values are null and the antenna id falls back to 0.
        // The lambdas capture these values once, so every tap targets the same device for the life
        // of the screen.
        String mac = getIntent().getStringExtra("example.android.nordic.EXTRA_MAC");
        int antId = getIntent().getIntExtra("example.android.nordic.EXTRA_ANT_ID", 0);
        String name = getIntent().getStringExtra("example.android.nordic.EXTRA_NAME");
        findViewById(R.id.btnControllerDefOn).setOnClickListener(view -> {
            armDevice(this, antId, mac, name, view);
        });
        findViewById(R.id.btnControllerDefOff).setOnClickListener(view -> {
            disarmDevice(this, antId, mac, name, view);
        });
        findViewById(R.id.btnControllerSoundOff).setOnClickListener(view -> {
            silenceSound(this, antId, mac, view);
        });
        findViewById(R.id.btnControllerAlarm).setOnClickListener(view -> {
            testAlarm(this, antId, mac, name, view);
        });
        // This registration is paired with the unregister in onDestroy, which would throw if the
        // receiver had never been registered.
        registerReceiver(this.closeReceiver, new IntentFilter("example.android.nordic.ACTION_PDY"));
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before super so it stops getting close broadcasts while the
        // screen is torn down.
        unregisterReceiver(this.closeReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up arrow closes the screen, and the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
