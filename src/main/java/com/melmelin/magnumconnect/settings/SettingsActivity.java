/*
 * A settings screen that reads and writes shared static fields in AntennaCommands (alarm interval,
 * settings lock) and shows whether a newer app version exists. onCreate fills the controls from
 * those fields and shows only a progress bar. It then either uses the cached latestVersion and
 * updateSize right away or starts a BroadcastManager request with this activity as the callback.
 * The reply comes back through onVersionCheckResult, which caches the parsed values and calls
 * showVersionStatus. Every visible state of the version area is set through showStatus.
 */
package com.melmelin.magnumconnect.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melmelin.MagnumConnect.R;

import java.util.Objects;

import app.state.AntennaCommands;

import network.BroadcastManager;

public class SettingsActivity extends AppCompatActivity implements BroadcastManager.BroadcastCallback {

    /**
     * The three radio buttons stand for interval values 1, 2 and 3. onCreate and
     * onClickAlarmInterval match them by object identity, not by id.
     */
    private RadioButton intervalButton1, intervalButton2, intervalButton3;
    private CheckBox blockCheckBox;
    private TextView versionText, infoText;
    private ProgressBar loadProgress;
    private Button downloadButton;

    // Compares the installed version with the latest one reported by the server
    private void showVersionStatus() {
        // If the package lookup fails, the version stays empty and the check below treats it as
        // different, so the download button appears.
        String actualVersion = "";
        try { actualVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
        // latestVersion and updateSize are set in onVersionCheckResult. This is a plain string
        // comparison, so any difference shows the download button, even when the installed build
        // is newer.
        if(!actualVersion.equals(AntennaCommands.latestVersion)) showStatus(View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE, "Magnum Connect v" + AntennaCommands.latestVersion, "Размер: " + AntennaCommands.updateSize);
        else showStatus(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, "Magnum Connect v" + AntennaCommands.latestVersion, "У Вас установлена последняя версия");
    }

    /**
     * Visibilities come first, in this order: version text, info text, progress bar, download
     * button. The two texts come last. For example, onCreate passes GONE, GONE, VISIBLE, GONE so
     * that only the spinner shows.
     */
    private void showStatus(int version, int info, int progress, int download, String versionTextString, String infoTextString) {
        versionText.setVisibility(version);
        infoText.setVisibility(info);
        loadProgress.setVisibility(progress);
        downloadButton.setVisibility(download);
        versionText.setText(versionTextString);
        infoText.setText(infoTextString);
    }

    @Override
    public void onVersionCheckResult(String response, String URL) {
        // All three checks must pass: the URL is the version endpoint and both tags are present.
        // An empty reply or any other URL shows the error state. The parsed values go into static
        // fields, so the screen can skip the request when it is opened again.
        if(URL.contains("checkversion.aspx") && response.contains("<version>") && response.contains("<size>")) {
            AntennaCommands.latestVersion = AntennaCommands.extractBetween(response, "<version>", "</version>");
            AntennaCommands.updateSize = AntennaCommands.extractBetween(response, "<size>", "</size>");
            showVersionStatus();
        }
        else showStatus(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, "При проверке обновлений произошла ошибка...", "Проверьте соединение с интернетом");
    }

    /**
     * A view that matches none of the buttons leaves the interval unchanged, but the save
     * broadcast is still sent.
     */
    public void onClickAlarmInterval(View view){
        if(view == intervalButton1) AntennaCommands.alarmInterval = 1;
        if(view == intervalButton2) AntennaCommands.alarmInterval = 2;
        if(view == intervalButton3) AntennaCommands.alarmInterval = 3;
        // A broadcast on ACTION_SEND carrying the save-config extra tells its receiver to save the
        // config after the interval changes.
        Intent nordicIntent = new Intent("example.android.nordic.ACTION_SEND");
        nordicIntent.putExtra("example.android.nordic.EXTRA_SAVE_CONFIG", 0);
        sendBroadcast(nordicIntent);
    }

    /**
     * The checkbox state is copied into the static flag. Unlike the interval, this sends no
     * broadcast.
     */
    public void onClickBlock(View view) {
        AntennaCommands.settingsBlocked = blockCheckBox.isChecked();
    }

    public void onClickUpdate(View view) {
        Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.melmelin.MagnumConnect"));
        startActivity(marketIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        blockCheckBox = findViewById(R.id.cbBlock);
        versionText = findViewById(R.id.tvVersion);
        infoText = findViewById(R.id.tvInfo);
        loadProgress = findViewById(R.id.pb_load);
        downloadButton = findViewById(R.id.btnDownload);

        intervalButton1 = findViewById(R.id.rb1);
        intervalButton2 = findViewById(R.id.rb2);
        intervalButton3 = findViewById(R.id.rb3);

        // If the stored interval is not 1, 2 or 3, no radio button is checked.
        if(AntennaCommands.alarmInterval == 1) intervalButton1.setChecked(true);
        if(AntennaCommands.alarmInterval == 2) intervalButton2.setChecked(true);
        if(AntennaCommands.alarmInterval == 3) intervalButton3.setChecked(true);

        blockCheckBox.setChecked(AntennaCommands.settingsBlocked);

        setSupportActionBar(findViewById(R.id.toolbar));
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The screen starts with only the progress bar showing. The server is asked only when the
        // cached version or size is still empty. Otherwise the cached values are shown at once.
        showStatus(View.GONE, View.GONE, View.VISIBLE, View.GONE, "", "");
        // Ask the server for the latest version only if it is not known yet
        if(!AntennaCommands.latestVersion.equals("") && !AntennaCommands.updateSize.equals("")) showVersionStatus();
        else new BroadcastManager(this, "https://updates.example/app/", "checkversion.aspx", "?id=com.melmelin.MagnumConnect", true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up arrow closes the screen, and the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

}
