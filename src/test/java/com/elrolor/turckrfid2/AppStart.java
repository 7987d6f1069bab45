package com.elrolor.turckrfid2;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.elrolor.turckrfid2.activities.ElrolorRfidActivity;
import com.nordalio.api.UgiServer;
import com.nordalio.api.server.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): runs the app in Robolectric from the manifest's Application and
 * LauncherActivity, with the reader stand-in's file and the server stand-in on loopback, then prints
 * the current screen and saves a screenshot. Properties: launch (a launch URI), reader (a reader
 * file, default stubs/reader.json), screenshot (default target/screen.png), ms (app time to run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost.plugInReader(new File(System.getProperty("reader", "stubs/reader.json")));
        String base = ServerStandIn.start(new File("stubs/server"), new File("target/outbox"));
        UgiServer.getSingleton().setServerUrlBase(base);
        String launch = System.getProperty("launch", "");

        AppHost host = new AppHost();
        Activity activity = host.launch(launch.isEmpty() ? null : Uri.parse(launch),
                Integer.parseInt(System.getProperty("ms", "5000")));

        System.out.println("Activity: " + (activity == null ? "none" : activity.getClass().getName()));
        if (activity == null)
            return;
        View root = activity.getWindow().getDecorView();
        String title = activity instanceof ElrolorRfidActivity ? ((ElrolorRfidActivity) activity).getTitleTextToUse() : null;
        System.out.println("Title:    " + (title == null ? "(none)" : title));
        System.out.println("Texts:    " + AppHost.texts(root));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:   " + AppHost.texts(dialog.getWindow().getDecorView()));
            root = dialog.getWindow().getDecorView();
        }

        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        ServerStandIn.stop();
    }
}
