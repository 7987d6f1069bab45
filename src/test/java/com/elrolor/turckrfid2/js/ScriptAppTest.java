/*
 * Runs the app under Robolectric with a reader loaded from stubs/reader.json and checks the pages
 * a script builds. The default script's home page is checked for its buttons, what they open and
 * how it behaves on a configuration change. A custom script written to the external files
 * directory is picked up through the settings' jsFilePath. Every step goes through one AppHost,
 * which launches the app, pumps the main looper and finds or clicks views by the text they show.
 */
package com.elrolor.turckrfid2.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import com.elrolor.turckrfid2.AppHost;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.activities.BarcodeActivity;
import com.elrolor.turckrfid2.activities.ElrolorRfidActivity;
import com.elrolor.turckrfid2.activities.GadgetActivity;
import com.elrolor.turckrfid2.activities.ListActivity;
import com.elrolor.turckrfid2.activities.ReadWriteActivity;
import com.elrolor.turckrfid2.activities.ScanActivity;
import com.elrolor.turckrfid2.activities.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

/** The JS core and the default app (job 1) and a small custom app (job 28) in the running app. */
@RunWith(RobolectricTestRunner.class)
public class ScriptAppTest {
    /**
     * JUnit makes a new test instance for each test method, so each test drives its own AppHost.
     */
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        // Called before the reader is plugged in, so a test that this call stops never sets up the
        // reader.
        AppHost.assumeJ2V8();
        AppHost.plugInReader(new File("stubs/reader.json"));
    }

    private View find(String text) {
        return host.find(text);
    }

    /**
     * The result is compared with the page expected on top after the click, so callers rely on
     * AppHost.click to return the activity that ends up in front.
     */
    private Activity click(String text) {
        return host.click(text);
    }

    /**
     * Labels are read from the running application's resources, so the texts searched for are the
     * ones the pages actually show under test.
     */
    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void startShowsTheHomePage() {
        Activity home = host.launch(null, 1000);

        assertTrue(home instanceof GadgetActivity);
        // All four home button labels must appear among the texts of the window's view tree; the
        // texts are collected from the whole decor view, not from one container.
        for (int id : new int[] { R.string.HomePageScanButton, R.string.HomePageReadWriteButton,
                R.string.HomePageBarcodeButton, R.string.HomePageSettingsButton })
            assertTrue(AppHost.texts(home.getWindow().getDecorView()).contains(string(id)));

        // a configuration change with an equal locale, as on rotation, keeps the running app
        Configuration config = ElrolorRfidApp.app().getResources().getConfiguration();
        // The cloned Locale equals the old one but is a different object, so the change reaches
        // onConfigurationChanged without a real locale switch; the same home activity must still
        // be on top after pumping.
        config.locale = (Locale) config.locale.clone();
        home.onConfigurationChanged(config);
        assertEquals(home, host.pump(1000));
    }

    @Test
    public void eachHomeButtonOpensItsPage() {
        Activity home = host.launch(null, 1000);
        // buttons and pages are parallel arrays: index i pairs a label with the activity class it
        // must open, so index 2 pairs the Barcode button with BarcodeActivity.
        int[] buttons = { R.string.HomePageScanButton, R.string.HomePageReadWriteButton,
                R.string.HomePageBarcodeButton, R.string.HomePageSettingsButton };
        Class<?>[] pages = { ScanActivity.class, ReadWriteActivity.class, BarcodeActivity.class, SettingsActivity.class };

        for (int i = 0; i < buttons.length; i++) {
            ElrolorRfidActivity page = (ElrolorRfidActivity) click(string(buttons[i]));
            assertEquals(pages[i], page.getClass());
            // The opened page takes its title from the label of the button that opened it.
            assertEquals(string(buttons[i]), page.getTitleTextToUse());
            // Going back and pumping returns to the home page before the next click, so each
            // button is clicked from the home page.
            page.goBack();
            assertEquals(home, host.pump(500));
        }

        // A long press on Settings opens the advanced settings.
        find(string(R.string.HomePageSettingsButton)).performLongClick();
        ElrolorRfidActivity page = (ElrolorRfidActivity) host.pump(500);
        // A short click on the same button opens a SettingsActivity too, so the
        // showAdvancedSettings flag on the page's v8Object is what tells the advanced page apart.
        assertTrue(page instanceof SettingsActivity && page.v8Object.getBoolean("showAdvancedSettings"));
    }

    /**
     * home is a script global so the list item's click handler, which runs later, can reach the
     * home page's greeting gadget, set it to 'Tapped' and then close the list with goBack.
     */
    private static final String CUSTOM_APP =
            "var home;\n" +
            "var app = new elrolor.Application(function () {\n" +
            "    home = new elrolor.ui.GadgetPage({ titleText: 'Custom', gadgets: [\n" +
            "        new elrolor.ui.Gadget.Text({ id: 'greeting', text: 'Hello', position: 'bottom.center' }),\n" +
            "        new elrolor.ui.Gadget.Button({ text: 'Open list', position: 'bottom.left', click: function () {\n" +
            "            var list = new elrolor.ui.ListPage({ titleText: 'List', items: [\n" +
            "                { type: 'category', title: 'Things' },\n" +
            "                { type: 'action', title: 'Tap', click: function () {\n" +
            "                    home.findGadget('greeting').text = 'Tapped';\n" +
            "                    list.goBack();\n" +
            "                } }] });\n" +
            "            elrolor.App.showPage(list);\n" +
            "        } })] });\n" +
            "    return home;\n" +
            "});\n";

    @Test
    public void customAppFromALocalFileDrivesAGadgetPageAndAListPage() throws Exception {
        File script = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "apps/custom.js");
        // A fresh external files directory has no apps folder, and Files.write throws
        // NoSuchFileException when the parent directory is missing.
        script.getParentFile().mkdirs();
        Files.write(script.toPath(), CUSTOM_APP.getBytes("UTF-8"));
        // The setting names the file by the same apps/custom.js path it was written under, so the
        // launch below must load this script in place of the default app.
        ElrolorRfidApp.settings().jsFilePath = "/apps/custom.js";

        Activity home = host.launch(null, 1000);
        assertTrue(home instanceof GadgetActivity);
        assertEquals("Custom", ((ElrolorRfidActivity) home).getTitleTextToUse());
        find("Hello");

        // The Open list button's handler builds a ListPage and shows it, so the click lands on a
        // ListActivity.
        assertTrue(click("Open list") instanceof ListActivity);
        find("Things");

        // Tap runs the list item's handler, which changes the greeting and calls list.goBack, so
        // the same home activity is back on top and now shows Tapped.
        assertEquals(home, click("Tap"));
        find("Tapped");
    }
}
