/*
 * Inflates the app's layouts and checks that each view the code looks up exists with the expected
 * type. It also checks the hex and decimal keypad's button tags and digit entry, and that every
 * activity the manifest declares can be started from a running page. The LAYOUTS table drives the
 * first test: type() turns each one-letter code or full class name into a class, and every id is
 * resolved by name through getIdentifier. The first two tests run under a plain Application, while
 * the last one launches the real app and is skipped on machines where J2V8 cannot run.
 */
package com.elrolor.turckrfid2.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elrolor.turckrfid2.AppHost;
import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.activities.LauncherActivity;
import com.elrolor.turckrfid2.components.HexDecimalKeyboardView;
import com.google.gson.Gson;
import com.nordalio.api.UgiUiActivity;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The app's own layouts hold what their code looks up, and every activity of the manifest opens. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /** layout, prefix of its ids, then id=type of each view the code looks up ("root" = the layout's root). */
    private static final String[] LAYOUTS = {
        "activity_barcode barcode_ label=T",
        "activity_fast_set_region fast_set_region_ layout=L region=T status=T",
        "activity_gadget gadget_ root=L container_view=com.elrolor.turckrfid2.gadgets.GadgetContainerRelativeLayout",
        "activity_read_write read_write_ root=L domain_sgemented_control=S start_byte_sgemented_control=S"
            + " number_of_bytes_sgemented_control=S display_sgemented_control=S data_area_text_character_set_sgemented_control=S"
            + " data_area_text_padding_sgemented_control=S data_area_grid=com.elrolor.turckrfid2.components.DataTableView"
            + " data_area_text_text=E start_byte_button=B number_of_bytes_button=B data_area_text=L data_area_pc_info=L"
            + " epc_label=T data_area_text_character_set=T data_area_text_number_of_bytes=T data_area_pc_info_length=T"
            + " data_area_pc_info_user_memory=T data_area_pc_info_xpc=T data_area_pc_info_toggle=T data_area_pc_info_attributes=T"
            + " top_controls=V domain_layout=V domain_label=V start_byte_layout=V number_of_bytes_layout=V",
        "activity_response_web_view response_web_view_ webView=android.webkit.WebView backButton=I forwardButton=I"
            + " stopButton=I reloadButton=I",
        "activity_scan scan_ tag_list=android.widget.ListView count_value=T time_value=T",
        "activity_static_list static_list_ root=L list=android.widget.ListView",
        "static_list_item_container static_list_item_ root=L details_text=T details_button=B",
        "static_list_item_category static_list_item_ category_title=T icon=android.widget.ImageView",
        "static_list_item_action static_list_item_ action_button=com.nordalio.api.UgiButton",
        "static_list_item_yesno static_list_item_yesno_ label=T sgemented_control=S",
        "static_list_item_slider static_list_item_slider_ label=T slider=android.widget.SeekBar percentage=T",
        "static_list_item_edit_text_horizonal static_list_item_edit_text_ label=T edit=E",
        "static_list_item_edit_text_vertical static_list_item_edit_text_ label=T edit=E",
        "static_list_item_segmented_control static_list_item_segmented_control_ label=T sgemented_control=S",
        "static_list_item_choices_popup static_list_item_choices_popup_ label=T button=B",
        "static_list_item_number_spinner static_list_item_number_ spinner_label=T spinner_check_box=android.widget.CheckBox"
            + " spinner_value=T button_minus=B button_plus=B",
        "data_table_item data_table_item_ address=T d0=T d1=T d2=T d3=T",
        "slide_in_panel slide_in_panel_ root=L divider=V container=L title=T close_button=I title_row=V",
    };

    /**
     * Inflation goes through this wrapper so the layouts' theme attributes resolve against
     * Theme_Material_Light_NoActionBar.
     */
    private static Context themed() {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_Material_Light_NoActionBar);
    }

    private static Class<?> type(String name) throws Exception {
        // The codes are single letters whose positions index the array below, so "E" gives 3 and
        // EditText. A full class name such as android.widget.ListView cannot occur inside
        // "TLBEIVS", gives -1 and is loaded as it stands.
        int i = "TLBEIVS".indexOf(name);
        // Class.forName throws ClassNotFoundException for a misspelled name, and that exception
        // fails the test.
        return Class.forName(i < 0 ? name : new String[] {"android.widget.TextView", "android.widget.LinearLayout",
                "android.widget.Button", "android.widget.EditText", "android.widget.ImageButton", "android.view.View",
                "com.nordalio.api.UgiSegmentedControl"}[i]);
    }

    @Test
    @Config(application = Application.class)
    public void eachLayoutHoldsTheViewsItsCodeLooksUp() throws Exception {
        Context context = themed();
        String pkg = context.getPackageName();
        for (String spec : LAYOUTS) {
            // parts[0] is the layout and parts[1] the id prefix, so the id=type pairs start at
            // index 2.
            String[] parts = spec.split(" ");
            // getIdentifier returns 0 for an unknown name, and inflating layout 0 throws, so a
            // misspelled layout name fails here.
            int layout = context.getResources().getIdentifier(parts[0], "layout", pkg);
            // The LinearLayout parent is given only so the root's layout parameters are built;
            // attachToRoot is false, so the layout's own root comes back.
            View root = LayoutInflater.from(context).inflate(layout, new LinearLayout(context), false);
            for (int i = 2; i < parts.length; i++) {
                String[] idType = parts[i].split("=");
                View view = idType[0].equals("root") ? root
                        : root.findViewById(context.getResources().getIdentifier(parts[1] + idType[0], "id", pkg));
                // An id missing from the layout makes findViewById return null, and
                // isInstance(null) is false, so the failure message names the layout and the
                // id=type pair.
                assertTrue(parts[0] + ": " + parts[i], type(idType[1]).isInstance(view));
            }
        }
        // the four controls that get no segments from code take them from the arrays
        View readWrite = LayoutInflater.from(context).inflate(R.layout.activity_read_write, null);
        String shown = "";
        // Each short name is expanded to a full id, so "start_byte" becomes
        // read_write_start_byte_sgemented_control; the segment texts of the four controls are
        // joined in this order and compared as one string.
        for (String id : new String[] {"start_byte", "number_of_bytes", "data_area_text_character_set", "data_area_text_padding"})
            shown += AppHost.texts(readWrite.findViewById(
                    context.getResources().getIdentifier("read_write_" + id + "_sgemented_control", "id", pkg)));
        assertEquals("[Hex, Dec][All, Count][ISO-8859-1, UTF-8][Trailing zeros, Leading zeros]", shown);
    }

    /** Every keypad Button carries its value as tag: 0-15 in the hex group, 0-9 in the decimal one. */
    @Test
    @Config(application = Application.class)
    public void keypadButtonsCarryTheirValues() {
        HexDecimalKeyboardView keyboard = new HexDecimalKeyboardView(themed(), null);
        View hex = keyboard.findViewById(R.id.hex_decimal_keyboard_hex);
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15]", tags(hex, new ArrayList<>()).toString());
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9]", tags(keyboard.findViewById(R.id.hex_decimal_keyboard_decimal), new ArrayList<>()).toString());
        // Starting from 0, clicking 11 and then 5 in the hex group shifts in one hex digit per
        // click: 0*16+11 = 11, then 11*16+5 = 181 = 0xb5. The maximum 0xffff keeps both digits
        // within range.
        keyboard.setMaxValue(0xffff);
        keyboard.setNumberBeingEdited(0);
        hex.findViewWithTag("11").performClick();
        hex.findViewWithTag("5").performClick();
        assertEquals(0xb5, keyboard.getNumberBeingEdited());
    }

    /**
     * Walks the tree depth first and adds each Button's String tag as an Integer; a Button whose
     * tag is null or not a number makes parseInt throw. The list is sorted after each call, so the
     * result compares independently of layout order.
     */
    private static List<Integer> tags(View view, List<Integer> found) {
        if (view instanceof Button)
            found.add(Integer.parseInt((String) view.getTag()));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            tags(((ViewGroup) view).getChildAt(i), found);
        Collections.sort(found);
        return found;
    }

    /** Each activity the manifest declares opens from a running page, given the data its code needs. */
    @Test
    public void everyManifestActivityOpens() throws Exception {
        // os.arch values such as "amd64" or "x86_64" pass; "aarch64" contains 64 but is skipped by
        // the second check.
        Assume.assumeTrue("J2V8 has no Linux Arm build",
                System.getProperty("os.arch").contains("64") && !System.getProperty("os.arch").startsWith("aarch"));
        Context context = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // The count is pinned, so adding an activity to the manifest or removing one fails here
        // until this test is updated.
        assertEquals(15, activities.length);
        AppHost host = new AppHost();
        // A page must already be running because each activity is started from the current top
        // UgiUiActivity.
        host.launch(null, 500);
        // Nested classes are loaded by their binary names, with $ between the outer and the inner
        // class.
        String settings = "com.elrolor.turckrfid2.activities.SettingsActivity$";
        for (ActivityInfo info : activities) {
            Class<?> cls = Class.forName(info.name);
            if (cls == LauncherActivity.class)
                continue;
            // Activities not named below are started with null data. The two sample-app pages get
            // nested SettingsActivity types that Gson fills from JSON with empty lists.
            Object data = null;
            if (info.name.endsWith(".ResponseWebViewActivity"))
                data = Collections.singletonMap("url", "http://127.0.0.1/");
            else if (info.name.endsWith(".FastSetRegionActivity"))
                data = "ETSI";
            else if (info.name.endsWith(".SampleAppCategoriesActivity"))
                data = new Gson().fromJson("{\"categories\": []}", Class.forName(settings + "SampleAppList"));
            else if (info.name.endsWith(".SampleAppOneCategoryActivity"))
                data = new Gson().fromJson("{\"name\": \"Samples\", \"apps\": []}", Class.forName(settings + "SampleAppCategory"));
            // The top activity is fetched anew each time, because the previous page was finished
            // at the end of the last iteration.
            Activity from = host.top();
            ((UgiUiActivity) from).startActivityWithoutTransition(cls.asSubclass(UgiUiActivity.class), data, null);
            Activity opened = host.pump(200);
            // Checking isFinishing catches an activity that closes itself during start-up, for
            // instance on data it cannot use.
            assertTrue(info.name, cls.isInstance(opened) && !opened.isFinishing());
            if (info.name.endsWith(".ReadWriteActivity")) {   // the layout's android:onClick handlers exist
                // performClick returns true only when an OnClickListener ran; a handler set by
                // android:onClick throws when the named method does not exist on the activity.
                assertTrue(opened.findViewById(R.id.read_write_start_byte_button).performClick());
                assertTrue(opened.findViewById(R.id.read_write_number_of_bytes_button).performClick());
            }
            opened.finish();
            // After finish and a pump, the page it was started from must be on top again, so the
            // next iteration starts from a known page.
            assertEquals(from, host.pump(100));
        }
    }
}
