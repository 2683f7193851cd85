/*
 * Drives the settings screen under Robolectric against a local HTTP server, whose address reaches
 * the app through the update.address system property. Most tests serve a release file, open
 * Settings from the main screen's menu, wait for the loading indicator to go, then read the
 * version and info texts. Other checks cover the kept result on a second opening, the error texts,
 * and the interval and block options surviving a restart of the main screen. tearDown stops the
 * server, clears the property and stops the rig, so no test inherits another's server or address.
 */
package com.melmelin.magnumconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melmelin.MagnumConnect.R;
import com.melmelin.magnumconnect.antenna.AntennaActivity;
import com.melmelin.magnumconnect.device.DeviceActivity;
import com.melmelin.magnumconnect.settings.SettingsActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.state.AntennaCommands;
import network.BroadcastManager;
import start.StartApp;
import stubs.UpdateServer;

/** Settings opened from the main screen, the update check going to the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Gives each test a fresh directory for the release file, deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Rig rig = new Rig();
    /**
     * Null when no server was started or a test already stopped it; tearDown checks this before
     * stopping.
     */
    private com.sun.net.httpserver.HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        // System properties last for the whole JVM, so without this a later test would still send
        // its check to a closed port.
        System.clearProperty("update.address");
        rig.stop();
    }

    /**
     * The file's name carries the version and its length the size: "MagnumConnect-1.2.zip" with
     * 2048 zero bytes makes the server answer version 1.2, size 2048. Port 0 lets the system pick
     * a free port, read back for the URL.
     */
    private void serve(String release, int size) throws Exception {
        File file = folder.newFile(release);
        Files.write(file.toPath(), new byte[size]);
        server = UpdateServer.start(0, file);
        System.setProperty("update.address", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Treats pb_load turning GONE as the sign that the version check has finished, so callers can
     * read the texts right away.
     */
    private SettingsActivity open(DeviceActivity main) {
        shadowOf(main).clickMenuItem(R.id.miSettings);
        SettingsActivity settings = rig.next(main, SettingsActivity.class);
        Rig.until(() -> settings.findViewById(R.id.pb_load).getVisibility() == View.GONE);
        return settings;
    }

    private static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void newerVersionOffersTheDownload() throws Exception {
        // 1.2 is newer than what is installed, so the download button shows and the info line
        // carries the served size.
        serve("MagnumConnect-1.2.zip", 2048);
        SettingsActivity settings = open(rig.main());
        assertEquals("Magnum Connect v1.2", text(settings, R.id.tvVersion));
        assertEquals("Размер: 2048", text(settings, R.id.tvInfo));
        View download = settings.findViewById(R.id.btnDownload);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        // The download button starts an ACTION_VIEW intent whose data ends with the app's package
        // id.
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().endsWith("id=com.melmelin.MagnumConnect"));
    }

    @Test
    public void sameVersionIsUpToDateAndCachedValuesSkipTheRequest() throws Exception {
        serve("MagnumConnect-1.0.zip", 10);
        DeviceActivity main = rig.main();
        SettingsActivity settings = open(main);
        assertEquals("У Вас установлена последняя версия", text(settings, R.id.tvInfo));
        assertEquals(View.GONE, settings.findViewById(R.id.btnDownload).getVisibility());
        // The server is gone before the second opening, yet it still shows v1.0, so that value
        // must come from what the first check kept.
        server.stop(0);
        server = null;
        settings.finish();
        SettingsActivity again = open(main);
        assertEquals("Magnum Connect v1.0", text(again, R.id.tvVersion));
    }

    @Test
    public void serverDownOrAnswerWithoutTagsIsAnError() {
        // Nothing is expected to answer on this port, so the check fails and tvVersion shows the
        // error text.
        System.setProperty("update.address", "http://127.0.0.1:9/");
        SettingsActivity settings = open(rig.main());
        assertEquals("При проверке обновлений произошла ошибка...", text(settings, R.id.tvVersion));
        // Feeds the result handler an answer with a version but no size tag; it is treated as an
        // error and latestVersion stays empty.
        settings.onVersionCheckResult("<version>1.3</version>", "http://127.0.0.1/checkversion.aspx");
        assertEquals("Проверьте соединение с интернетом", text(settings, R.id.tvInfo));
        assertEquals("", AntennaCommands.latestVersion);
    }

    @Test
    public void intervalIsSavedAndBlockFlagHonoured() throws Exception {
        serve("MagnumConnect-1.0.zip", 10);
        // One controller with one antenna, so the main list has exactly one row to press.
        StartApp.save("C4:7F:51:00:00:01", "Зал", "1234", 5, "Вход", "tdPKS");
        DeviceActivity main = rig.main();
        SettingsActivity settings = open(main);
        settings.findViewById(R.id.rb3).performClick();
        settings.findViewById(R.id.cbBlock).performClick();
        // Lets queued work finish before the row is read from the main list.
        Rig.run();
        View row = ((android.widget.ListView) main.findViewById(R.id.lvDevices)).getChildAt(0);
        row.findViewById(R.id.btnSettings).performClick();
        // With the block on, the row's settings button only shows a toast and starts nothing.
        assertEquals("Настройки заблокированы", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        rig.stop();
        // Set to 1 first, so reading 3 after the restart proves the saved choice was loaded rather
        // than the old static kept.
        AntennaCommands.alarmInterval = 1;
        main = rig.main();
        assertEquals(3, AntennaCommands.alarmInterval);
        settings = open(main);
        assertTrue(((android.widget.RadioButton) settings.findViewById(R.id.rb3)).isChecked());
        // A second click clears the block, after which the same button opens AntennaActivity.
        settings.findViewById(R.id.cbBlock).performClick();
        assertFalse(AntennaCommands.settingsBlocked);
        row = ((android.widget.ListView) main.findViewById(R.id.lvDevices)).getChildAt(0);
        row.findViewById(R.id.btnSettings).performClick();
        rig.next(main, AntennaActivity.class);
    }

    @Test
    public void requestGoesToTheGivenAddressWithoutTheProperty() throws Exception {
        String[] asked = new String[1];
        // update.address is not set here, so the given address is used; base, page and query are
        // joined with no separator added.
        new BroadcastManager((response, url) -> asked[0] = url, "http://127.0.0.1:9/app/", "checkversion.aspx", "?id=x", true);
        Rig.until(() -> asked[0] != null);
        assertEquals("http://127.0.0.1:9/app/checkversion.aspx?id=x", asked[0]);
    }
}
