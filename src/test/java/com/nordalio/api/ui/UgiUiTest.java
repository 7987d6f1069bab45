/*
 * Exercises the SDK's dialog helpers and page navigation under Robolectric, checking which buttons
 * show, which handlers run and what data moves between pages. Before each test, setUp plugs in a
 * reader from stubs/reader.json, creates and opens the Ugi singleton, starts a Page and lets the
 * main looper run for 600 ms. Handlers append names to the shared log, so each test ends by
 * comparing the log's order with the taps it made. dialog() always looks at the newest dialog, so
 * each check must follow the show call it belongs to.
 */
package com.nordalio.api.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elrolor.turckrfid2.AppHost;
import com.elrolor.turckrfid2.R;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiUiActivity;
import com.nordalio.api.UgiUiUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Rules of the SDK's pages and dialogs: buttons and callbacks, navigation with data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UgiUiTest {
	/**
	 * Empty subclasses give the tests two distinct activity classes to start and to navigate
	 * between.
	 */
	public static class Page extends UgiUiActivity {}
	public static class OtherPage extends UgiUiActivity {}

	private File readerFile;
	private ActivityController<Page> page;
	/**
	 * JUnit creates a new test instance for each test, so the log starts empty every time.
	 */
	private final List<String> log = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Cleared before plugInReader so no earlier test's value for this property carries over.
		System.clearProperty("ugi.reader.file");
		readerFile = AppHost.plugInReader(new File("stubs/reader.json"));
		Ugi.createSingleton(RuntimeEnvironment.getApplication());
		Ugi.getSingleton().openConnection();
		// setup() takes the page through create, start and resume before any dialog is shown on
		// it.
		page = Robolectric.buildActivity(Page.class).setup();
		run(600);
	}

	private static void run(int ms) {
		// Advances the paused main looper's clock and runs every task due by then, including
		// delayed posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Fails the test when the newest dialog is already dismissed, so call this only while a
		// dialog is expected open.
		assertTrue(d.isShowing());
		return d;
	}

	private static Button button(Dialog d, int id) {
		return d.findViewById(id);
	}

	private static String text(Dialog d, int id) {
		View v = d.findViewById(id);
		// A hidden view reads as null, which is how tests check that a null label leaves no
		// button.
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
	}

	private Runnable note(String s) {
		// Each handler records its name, so the log shows which callbacks fired and in what order.
		return () -> log.add(s);
	}

	@Test
	public void okCancelNeutralButtons() {
		// "" is the default label, null no button; each button dismisses and runs only its own handler
		UgiUiUtil.showOkNeutralCancel(page.get(), "T", "@left@Body", "Retry", null, "", note("ok"), note("neutral"), note("cancel"));
		Dialog d = dialog();
		// The message shows as Body, without the @left@ prefix that was passed in.
		assertEquals("Body", text(d, R.id.ugi_dialog_message));
		// OK goes to the right button, neutral to the center and cancel to the left; the cancel
		// label "" shows the default Cancel.
		assertEquals("Retry", text(d, R.id.ugi_dialog_right_button));
		assertNull(text(d, R.id.ugi_dialog_center_button));
		assertEquals("Cancel", text(d, R.id.ugi_dialog_left_button));
		button(d, R.id.ugi_dialog_left_button).performClick();
		assertFalse(d.isShowing());

		Object handle = UgiUiUtil.showOk(page.get(), "T", "M", "", note("ok"));
		assertEquals("OK", text(dialog(), R.id.ugi_dialog_right_button));
		button(dialog(), R.id.ugi_dialog_right_button).performClick();
		UgiUiUtil.hideUI(handle);		// already dismissed: no effect

		UgiUiUtil.showOkCancel(page.get(), "T", "M", "", null, note("ok2"), note("cancel2"));
		// A null cancel label leaves no left button.
		assertNull(text(dialog(), R.id.ugi_dialog_left_button));
		// Hiding from code runs neither handler, so the log holds only cancel and ok from the
		// earlier taps.
		UgiUiUtil.hideUI(dialog());
		assertEquals("[cancel, ok]", log.toString());
	}

	@Test
	public void textInputValidatorAndCheckBox() {
		// The start text ab fails the validator (length 2 is not > 2), so OK starts disabled. The
		// callback gets the text and the box state; with true passed here and no tap on the box,
		// the result is abctrue.
		UgiUiUtil.showTextInput(page.get(), "T", "M", "Save", "ab", 0, "Notes", true,
				(text, checked) -> log.add(text + checked), note("cancel"), (text) -> text.length() > 2);
		Dialog d = dialog();
		Button ok = button(d, R.id.ugi_dialog_right_button);
		assertFalse(ok.isEnabled());
		((EditText) d.findViewById(R.id.ugi_dialog_edit_text)).setText("abc");
		assertTrue(ok.isEnabled());
		assertEquals("Notes", text(d, R.id.ugi_dialog_check_box_text));
		ok.performClick();
		assertEquals("[abctrue]", log.toString());
	}

	@Test
	public void choicesBothCallbackFormsAndItemCompletion() {
		String[] choices = { "a", "b", "c" };
		// int form; OK without a choice asks for one
		UgiUiUtil.showChoices(page.get(), choices, -1, "T", null, "", true, (int i, String s) -> log.add(i + s), null, null);
		Dialog d = dialog();
		button(d, R.id.ugi_dialog_right_button).performClick();
		assertTrue(d.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.UgiChooseOptionMustChoose), text(d, R.id.ugi_dialog_message));
		ListView list = d.findViewById(R.id.ugi_dialog_choices);
		// Tapping position 1 and then OK logs 1b.
		list.performItemClick(null, 1, 1);
		button(d, R.id.ugi_dialog_right_button).performClick();

		// Integer form; the item completion decides when a tap selects
		Runnable[] pending = new Runnable[1];
		// The item completion only stores its Runnable, so the tap on c never selects and OK logs
		// 0a.
		UgiUiUtil.showChoices(page.get(), choices, 0, "T", null, "Load", true, (Integer i, String s) -> log.add(i + s),
				(Integer i, String s, Runnable completion) -> pending[0] = completion, note("cancel"));
		d = dialog();
		list = d.findViewById(R.id.ugi_dialog_choices);
		list.performItemClick(null, 2, 2);
		button(d, R.id.ugi_dialog_right_button).performClick();		// still choice 0
		// Here the completion runs at once, so the tap selects c and OK logs 2c.
		UgiUiUtil.showChoices(page.get(), choices, 0, "T", null, "Load", true, (Integer i, String s) -> log.add(i + s),
				(Integer i, String s, Runnable completion) -> completion.run(), null);
		dialog().<ListView>findViewById(R.id.ugi_dialog_choices).performItemClick(null, 2, 2);
		button(dialog(), R.id.ugi_dialog_right_button).performClick();
		assertEquals("[1b, 0a, 2c]", log.toString());
		// The stored completion shows the tap was offered to the item completion but never
		// finished.
		assertNotNull(pending[0]);
	}

	@Test
	public void menuWaitingAndCustomAlert() {
		// Tapping the second of the two menu rows runs only its handler, two.
		UgiUiUtil.showMenu(page.get(), null, note("cancel"), new UgiUiUtil.MenuTitleAndHandler("one", note("one")), new UgiUiUtil.MenuTitleAndHandler("two", note("two")));
		LinearLayout items = dialog().findViewById(R.id.ugi_dialog_menu_item_container);
		assertEquals(2, items.getChildCount());
		items.getChildAt(1).performClick();

		UgiUiUtil.showWaiting(page.get(), "Wait", note("waitCancel"));
		// Replaces the message of the open waiting dialog.
		UgiUiUtil.updateWaiting("Still");
		assertEquals("Still", text(dialog(), R.id.ugi_dialog_message));
		// A waiting dialog given a cancel handler shows a left button that runs it.
		button(dialog(), R.id.ugi_dialog_left_button).performClick();
		UgiUiUtil.showWaiting(page.get(), "Wait");
		Dialog waiting = dialog();
		// Without a handler the waiting dialog has no left button, and hideWaiting dismisses it.
		assertNull(text(waiting, R.id.ugi_dialog_left_button));
		UgiUiUtil.hideWaiting();
		assertFalse(waiting.isShowing());

		UgiUiUtil.showCustomAlert(page.get(), "Number", new View(page.get()), true, true, note("closed"));
		dialog().findViewById(R.id.ugi_dialog_close_button).performClick();
		run(10);
		assertEquals("[two, waitCancel, closed]", log.toString());
	}

	@Test
	public void navigationPassesDataAndReturnsIt() {
		Object data = new Object();
		String[] returned = { "none" };
		// The started Intent is only recorded, so the test builds OtherPage from it by hand.
		page.get().startActivityWithTransition(OtherPage.class, data, (dataReturned) -> returned[0] = dataReturned);
		Intent intent = shadowOf(page.get()).getNextStartedActivity();
		page.pause();
		ActivityController<OtherPage> other = Robolectric.buildActivity(OtherPage.class, intent).setup();
		// The receiving page gets the very object passed in, not an equal one.
		assertSame(data, other.get().getDataPassedIn());
		assertNotNull(other.get().getTitleView());
		assertTrue(((ViewGroup) other.get().findViewById(android.R.id.content)).getChildAt(0) instanceof LinearLayout);

		other.get().goBackWithData(42);
		assertTrue(other.get().isFinishing());
		assertEquals("none", returned[0]);		// only once the page below is current again
		other.pause();
		// The returned value reaches the callback once the lower page resumes: 42 arrives as the
		// string 42.
		page.resume();
		assertEquals("42", returned[0]);
	}
}
