/*
 * Runs the whole app once with a Bluetooth controller simulated on Robolectric's shadows: the
 * controller is installed, saved in the form the main screen reads, and the main screen is
 * launched, then the test waits until the PIN login succeeds. It then walks the device and alarm
 * lists, prints what each row shows, and renders the window to a PNG. save is shared with
 * SettingsTest, which seeds a controller the same way.
 */
package start;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmelin.MagnumConnect.R;
import com.melmelin.magnumconnect.Rig;
import com.melmelin.magnumconnect.device.DeviceActivity;
import com.melmelin.magnumconnect.settings.SettingsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import app.state.AntennaCommands;
import stubs.ControllerStandIn;

/**
 * The start: the launcher activity under Robolectric, with the stand-in controller saved and in
 * reach. Prints what the main screen shows and writes target/main-screen.png; with update.address
 * set, also opens Settings and prints the update check's answer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** Saves a controller in the app's settings as the main screen saves it: code, label and type per antenna. */
    public static void save(String mac, String name, String pin, Object... antennas) throws Exception {
        // Antennas come as flat triples of code, label and type, so (5, "Вход", "tdPKS") makes one
        // entry; a length that is not a multiple of three throws. commit writes at once, and the
        // list replaces any saved one.
        JSONArray list = new JSONArray();
        for (int i = 0; i < antennas.length; i += 3)
            list.put(new JSONObject().put("code", antennas[i]).put("label", antennas[i + 1]).put("type", antennas[i + 2])
                    .put("color", 0x4DF30A0A).put("note", "").put("hidden", false));
        JSONArray devices = new JSONArray().put(new JSONObject().put("mac", mac).put("name", name).put("pin", pin).put("antennas", list));
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("devices", devices.toString()).commit();
    }

    @Test
    public void start() throws Exception {
        Rig rig = new Rig();
        // Per antenna: code, threat, signal, giving antennas 5 and 105; the codes match those
        // saved next, and the PIN matches, so login succeeds.
        ControllerStandIn controller = new ControllerStandIn("Magnum", "C4:7F:51:00:00:01", "1234",
                (byte) 5, (byte) 0, (byte) 1, (byte) 105, (byte) 2, (byte) 1).install();
        save(controller.address, "Торговый зал", controller.pin, 5, "Вход", "tdPKS", 105, "Касса", "tdMMD");
        DeviceActivity main = rig.main();
        Rig.until(() -> controller.loggedIn);
        // Lets the tables sent after login reach the screen before anything is read.
        Rig.run();

        System.out.println("== " + main.getString(R.string.app_name));
        ListView devices = main.findViewById(R.id.lvDevices);
        for (int i = 0; i < devices.getChildCount(); i++) {
            View row = devices.getChildAt(i);
            // The signal is taken from the connection at the row's own index.
            System.out.println("Controller: " + text(row, R.id.tvName) + ", signal " + AntennaCommands.connections.get(i).computeLevel() + "%");
            LinearLayout antennas = row.findViewById(R.id.llants);
            for (int j = 0; j < antennas.getChildCount(); j++)
                System.out.println("  antenna: " + text(antennas.getChildAt(j), R.id.tvName)
                        + String.format(" (colour #%08X)", ((TextView) antennas.getChildAt(j).findViewById(R.id.tvName)).getCurrentTextColor()));
        }
        ListView log = main.findViewById(R.id.lvLog);
        for (int i = 0; i < log.getChildCount(); i++)
            System.out.println("Alarm: " + text(log.getChildAt(i), R.id.tvDate) + " " + text(log.getChildAt(i), R.id.tvNameDevice)
                    + " " + text(log.getChildAt(i), R.id.tvNameAnt) + " " + text(log.getChildAt(i), R.id.tvType));

        View root = main.getWindow().getDecorView();
        // The bitmap matches the window's size; native graphics mode makes draw produce real
        // pixels.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory; without a target folder there, opening
        // the file throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/main-screen.png");

        // Settings is opened only when an update server address was given.
        if (System.getProperty("update.address") != null) {
            org.robolectric.Shadows.shadowOf(main).clickMenuItem(R.id.miSettings);
            SettingsActivity settings = rig.next(main, SettingsActivity.class);
            Rig.until(() -> settings.findViewById(R.id.pb_load).getVisibility() == View.GONE);
            System.out.println("Settings: " + text(settings.getWindow().getDecorView(), R.id.tvVersion) + ", "
                    + text(settings.getWindow().getDecorView(), R.id.tvInfo));
        }
        rig.stop();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
