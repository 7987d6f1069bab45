/*
 * Gathers the SDK's static UI helpers: alerts and dialogs, display metrics, view-tree walks, theme
 * colours and the reader setup flows. Every dialog is built by makeDialog from a single layout,
 * and each helper then shows or hides sections such as the edit text, choice list, menu container
 * or progress bar. Static slots hold shared state: a single waiting dialog, a single disconnected
 * alert, an optional forced current activity for colour lookups, and the application context used
 * to resolve resources. The region and audio flows chain several dialogs together, each next step
 * starting from the previous one's callback.
 */
package com.nordalio.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrolor.turckrfid2.R;

import java.net.HttpURLConnection;

/**
 * Static UI helpers of the SDK: alerts, the waiting dialog, display metrics, theme colours and the
 * reader-related dialogs.  All of it runs on the UI thread.
 */
public class UgiUiUtil {

	/**
	 * Shown in the version alert only when extraInfo is set.
	 */
	static final String SDK_VERSION = "1.0";

	// "No colour" sentinel, the value of R.color.ugi_null
	public static final int NULL_COLOR = 0x00000001;

	// App-wide default colours (the values of R.color.ugi_ui and R.color.ugi_ui_text_color_on_theme_color_default)
	public static int themeColor = 0xff1f6fb2;
	/**
	 * Each UgiUiActivity copies these defaults into its own fields when it is constructed, so
	 * later changes here reach only activities created afterwards and views outside a
	 * UgiUiActivity.
	 */
	public static int textColorOnThemeColor = 0xffffffff;
	public static int buttonColor = 0xff1f6fb2;
	public static int buttonPressedColor = 0xff0d4a7d;
	public static int textColorOnBackground = 0xff000000;

	// Application context, set by the first UgiUiActivity created
	static Context appContext;

	/**
	 * When set, it overrides Ugi's current activity for getCurrentUgiUiActivity and the colour
	 * lookups built on it; passing null restores the normal lookup.
	 */
	private static UgiUiActivity forcedCurrentActivity;
	/**
	 * Read only in makeDialog, where it chooses the overshoot window animation for dialogs built
	 * after it changes.
	 */
	private static boolean useNordaLioStyleAlerts;
	/**
	 * The one waiting dialog, or null when none is shown; showWaiting replaces it and hideWaiting
	 * clears it.
	 */
	private static Dialog waitingDialog;
	/**
	 * Non-null exactly while the disconnected alert is up; isDisconnectedAlertActive reports this
	 * slot.
	 */
	private static Dialog disconnectedAlert;

	/////////////////////////////////////////////////////////////////////////////////////
	// Colours and theme

	/**
	 * Implemented by views that recolour themselves from the current theme colours.
	 */
	public interface UgiThemeColored {
		void updateThemeColors();
	}

	/**
	 * Uses the current UgiUiActivity's per-page theme colour when there is one, and otherwise the
	 * app-wide default.
	 */
	public static int getThemeColorToUse() {
		UgiUiActivity activity = getCurrentUgiUiActivity();
		return activity != null ? activity.getThemeColor() : themeColor;
	}

	public static int getTextColorOnBackgroundToUse() {
		UgiUiActivity activity = getCurrentUgiUiActivity();
		return activity != null ? activity.getTextColorOnBackground() : textColorOnBackground;
	}

	public static void updateThemeColorsInChildren(View root) {
		// The callback always returns null, so the walk never ends early and every view in the
		// tree is recoloured.
		traverseSubviews(root, (v) -> {
			if (v instanceof UgiThemeColored) {
				((UgiThemeColored) v).updateThemeColors();
			}
			return null;
		});
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Display metrics and view helpers

	private static DisplayMetrics getDisplayMetrics() {
		// Before any UgiUiActivity has stored appContext, the system resources' metrics are used.
		return (appContext != null ? appContext.getResources() : Resources.getSystem()).getDisplayMetrics();
	}

	public static float dpToPx(float dp) {
		// With a density of 2.0, 16 dp gives 32 px.
		return dp * getDisplayDensity();
	}

	public static float getDisplayDensity() {
		return getDisplayMetrics().density;
	}

	public static float getDisplayWidthUnits() {
		// Width in density-independent units: 1080 px at a density of 2.625 gives about 411.4.
		return getDisplayMetrics().widthPixels / getDisplayDensity();
	}

	public static float getDisplayHeightUnits() {
		return getDisplayMetrics().heightPixels / getDisplayDensity();
	}

	public static float getDisplayWidthPixels() {
		return getDisplayMetrics().widthPixels;
	}

	public interface TraverseSubviewsCallback {
		Object exec(View v);
	}

	/**
	 * Visits root and then its descendants, depth first.  The first non-null result ends the walk
	 * and is returned.
	 */
	public static Object traverseSubviews(View root, TraverseSubviewsCallback callback) {
		// Pre-order walk: the root is visited before its children, and a non-null result at the
		// root skips all of them.
		Object result = callback.exec(root);
		if ((result == null) && (root instanceof ViewGroup)) {
			ViewGroup group = (ViewGroup) root;
			// The loop stops as soon as a child's subtree returns non-null, leaving later siblings
			// unvisited.
			for (int i = 0; (i < group.getChildCount()) && (result == null); i++) {
				result = traverseSubviews(group.getChildAt(i), callback);
			}
		}
		return result;
	}

	public static void logViewTree(View root) {
		logViewTree(root, "");
	}

	private static void logViewTree(View v, String indent) {
		// One line per view, such as "TextView 0,48 1080x120 (hidden)", with two more spaces of
		// indent per tree level.
		Ugi.log(indent + v.getClass().getSimpleName() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + (v.getVisibility() != View.VISIBLE ? " (hidden)" : ""));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				logViewTree(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}

	public static Activity getParentActivity(View v) {
		Context context = v.getContext();
		// Unwraps the chain of ContextWrappers until it reaches an Activity.
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		// Reached when the chain ends at a context that is not a wrapper and no Activity was
		// found.
		return null;
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Current activity and style

	public static UgiUiActivity getCurrentUgiUiActivity() {
		// A forced activity wins even over a different current activity reported by Ugi.
		if (forcedCurrentActivity != null) {
			return forcedCurrentActivity;
		}
		Activity activity = Ugi.getSingleton().getCurrentActivity();
		// Returns null when the current activity is absent or is not a UgiUiActivity.
		return activity instanceof UgiUiActivity ? (UgiUiActivity) activity : null;
	}

	public static void setForceCurrentUgiUiActivity(UgiUiActivity activity) {
		forcedCurrentActivity = activity;
	}

	public static void setUseNordaLioStyleAlerts(boolean useNordaLioStyleAlerts) {
		UgiUiUtil.useNordaLioStyleAlerts = useNordaLioStyleAlerts;
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Alerts

	/**
	 * Builds (but does not show) a dialog from the ugi_dialog layout.  Button texts: "" means the
	 * default label, null means no button.  The left button is the cancel button; it and the back
	 * key run onCancel (the back key only when cancelable).  Any button dismisses the dialog before
	 * its handler runs.
	 */
	private static Dialog makeDialog(Context context, String title, String message,
									String leftText, String centerText, String rightText,
									Runnable onLeft, Runnable onCenter, Runnable onRight,
									boolean cancelable, Runnable onCancel) {
		// dialogs need an activity; fall back to the current one
		if (!(context instanceof Activity) && (Ugi.getSingleton().getCurrentActivity() != null)) {
			// A non-Activity context is kept only when Ugi has no current activity to use instead.
			context = Ugi.getSingleton().getCurrentActivity();
		}
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.ugi_dialog);
		if (useNordaLioStyleAlerts && (dialog.getWindow() != null)) {
			dialog.getWindow().setWindowAnimations(R.style.ugi_dialog_OvershootDialogAnimation);
		}

		TextView titleView = dialog.findViewById(R.id.ugi_dialog_title);
		titleView.setText(title);
		// With a null title the whole title row is hidden, not just the text.
		dialog.findViewById(R.id.ugi_dialog_title_row).setVisibility(title != null ? View.VISIBLE : View.GONE);
		setMessage(dialog, message);

		// Default labels: Cancel on the left, OK on the centre and right buttons.
		setButton(dialog, R.id.ugi_dialog_left_button, leftText, R.string.UgiAlertCancel, onLeft);
		setButton(dialog, R.id.ugi_dialog_center_button, centerText, R.string.UgiAlertOk, onCenter);
		setButton(dialog, R.id.ugi_dialog_right_button, rightText, R.string.UgiAlertOk, onRight);
		// The divider shows only when a left button sits beside a centre or right button; a lone
		// left button, or none at all, hides it.
		dialog.findViewById(R.id.ugi_dialog_button_divider).setVisibility((leftText != null) && ((centerText != null) || (rightText != null)) ? View.VISIBLE : View.GONE);
		// With all three texts null the button bar is hidden entirely.
		dialog.findViewById(R.id.ugi_dialog_button_bar).setVisibility((leftText != null) || (centerText != null) || (rightText != null) ? View.VISIBLE : View.GONE);

		dialog.setCancelable(cancelable);
		// Touching outside never closes a dialog, so only the back key (when cancelable) or a
		// button closes it.
		dialog.setCanceledOnTouchOutside(false);
		if (onCancel != null) {
			// The listener fires on back key and cancel() but not on dismiss(). Button taps
			// dismiss, so a left button wired to onCancel runs it just once.
			dialog.setOnCancelListener((d) -> onCancel.run());
		}
		return dialog;
	}

	/**
	 * "@left@" left-aligns the message and "@smaller@" makes it smaller; the prefixes are removed.
	 */
	private static void setMessage(Dialog dialog, String message) {
		TextView messageView = dialog.findViewById(R.id.ugi_dialog_message);
		boolean left = false;
		boolean smaller = false;
		// Prefixes are stripped in any order and repeat: "@smaller@@left@Hi" sets smaller, then
		// left, and leaves "Hi". The lengths 6 and 9 match the two markers.
		while (message != null) {
			if (message.startsWith("@left@")) {
				left = true;
				message = message.substring(6);
			}
			else if (message.startsWith("@smaller@")) {
				smaller = true;
				message = message.substring(9);
			}
			else {
				break;
			}
		}
		messageView.setGravity(left ? Gravity.START : Gravity.CENTER_HORIZONTAL);
		if (smaller) {
			// setTextSize with one argument takes scaled pixels.
			messageView.setTextSize(13);
		}
		messageView.setText(message);
		// A null message, before or after stripping, hides the message view.
		messageView.setVisibility(message != null ? View.VISIBLE : View.GONE);
	}

	private static void setButton(final Dialog dialog, int id, String text, int defaultTextId, final Runnable handler) {
		Button button = dialog.findViewById(id);
		if (text == null) {
			button.setVisibility(View.GONE);
		}
		else {
			// An empty string takes the default label from defaultTextId; any other text is used
			// as is.
			button.setText(text.length() > 0 ? text : dialog.getContext().getString(defaultTextId));
			button.setOnClickListener((v) -> {
				// Dismissing before the handler lets the handler open a new dialog without this
				// one still on screen.
				dialog.dismiss();
				if (handler != null) {
					handler.run();
				}
			});
		}
	}

	public static Object showOk(Context context, String title, String message) {
		return showOk(context, title, message, "", null);
	}

	public static Object showOk(Context context, String title, String message, String okText, Runnable onOk) {
		// onOk serves both as the OK handler and as the cancel handler, so the back key acts like
		// OK.
		Dialog dialog = makeDialog(context, title, message, null, null, okText, null, null, onOk, true, onOk);
		dialog.show();
		return dialog;
	}

	public static Object showOkCancel(Context context, String title, String message, String okText, String cancelText, Runnable onOk, Runnable onCancel) {
		// The dialog can be cancelled with the back key only when a cancel button exists.
		Dialog dialog = makeDialog(context, title, message, cancelText, null, okText, onCancel, null, onOk, cancelText != null, onCancel);
		dialog.show();
		return dialog;
	}

	public static Object showOkNeutralCancel(Context context, String title, String message, String okText, String neutralText, String cancelText,
											 Runnable onOk, Runnable onNeutral, Runnable onCancel) {
		// The neutral button takes the centre slot, between Cancel on the left and OK on the
		// right.
		Dialog dialog = makeDialog(context, title, message, cancelText, neutralText, okText, onCancel, onNeutral, onOk, cancelText != null, onCancel);
		dialog.show();
		return dialog;
	}

	public static void showToast(Context context, String title, String message) {
		// A null message shows only the title; otherwise the title and message go on two lines.
		Toast.makeText(context, message != null ? title + "\n" + message : title, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Hosts a custom view.  showCloseButton adds the close button of the title row; cancelable lets
	 * the back key close it.  Both run onCancel.
	 */
	public static Object showCustomAlert(Context context, String title, View content, boolean showCloseButton, boolean cancelable, Runnable onCancel) {
		// Built with no message and no buttons, so only the custom view, the optional close button
		// and the back key can close it.
		final Dialog dialog = makeDialog(context, title, null, null, null, null, null, null, null, cancelable, onCancel);
		ViewGroup container = dialog.findViewById(R.id.ugi_dialog_custom_view_container);
		container.addView(content);
		container.setVisibility(View.VISIBLE);
		if (showCloseButton) {
			// Forced visible so the close button appears even when the title is null.
			dialog.findViewById(R.id.ugi_dialog_title_row).setVisibility(View.VISIBLE);
			View closeButton = dialog.findViewById(R.id.ugi_dialog_close_button);
			closeButton.setVisibility(View.VISIBLE);
			// cancel() rather than dismiss(), so the cancel listener runs onCancel.
			closeButton.setOnClickListener((v) -> dialog.cancel());
		}
		dialog.show();
		return dialog;
	}

	public interface TextInputCompletion {
		void exec(String text, Boolean checked);
	}

	public interface TextInputValidator {
		boolean exec(String text);
	}

	/**
	 * An edit text and, when checkBoxText is not null, a check box.  OK is enabled only while the
	 * validator (if any) accepts the text.
	 */
	public static Object showTextInput(Context context, String title, String message, String okText, String initialText, int inputType,
									   String checkBoxText, boolean checkBoxChecked,
									   final TextInputCompletion onOk, Runnable onCancel, final TextInputValidator validator) {
		// One-element holders let the OK lambda, created before the views are looked up, reach the
		// edit text and check box.
		final EditText[] editText = new EditText[1];
		final CheckBox[] checkBox = new CheckBox[1];
		// The empty left text gives a default Cancel button wired to onCancel; OK sends the text
		// and the check box state.
		final Dialog dialog = makeDialog(context, title, message, "", null, okText, onCancel, null, () -> {
			if (onOk != null) {
				onOk.exec(editText[0].getText().toString(), checkBox[0].isChecked());
			}
		}, true, onCancel);

		editText[0] = dialog.findViewById(R.id.ugi_dialog_edit_text);
		editText[0].setVisibility(View.VISIBLE);
		editText[0].setInputType(inputType);
		editText[0].setText(initialText != null ? initialText : "");

		checkBox[0] = dialog.findViewById(R.id.ugi_dialog_check_box);
		checkBox[0].setChecked(checkBoxChecked);
		((TextView) dialog.findViewById(R.id.ugi_dialog_check_box_text)).setText(checkBoxText);
		dialog.findViewById(R.id.ugi_dialog_check_box_row).setVisibility(checkBoxText != null ? View.VISIBLE : View.GONE);

		final Button okButton = dialog.findViewById(R.id.ugi_dialog_right_button);
		// Sets the OK state for the initial text; without a validator OK is always enabled.
		okButton.setEnabled((validator == null) || validator.exec(editText[0].getText().toString()));
		editText[0].addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				// Rechecked after every edit, so OK follows the validator as the user types.
				okButton.setEnabled((validator == null) || validator.exec(s.toString()));
			}
		});
		dialog.show();
		return dialog;
	}

	// The two callers type the chosen index differently (int and Integer).  ChoicesCompletion is the
	// more specific type, so implicitly typed lambdas get the int form.
	public interface ChoicesCompletionBoxed {
		void exec(Integer index, String text);
	}

	public interface ChoicesCompletion extends ChoicesCompletionBoxed {
		void exec(int index, String text);
		default void exec(Integer index, String text) { exec(index.intValue(), text); }
	}

	public interface ChoicesItemCompletion {
		void exec(Integer index, String text, Runnable completion);
	}

	public static Object showChoices(Context context, String[] choices, int selectedIndex, String title, String message, String okText, boolean cancelable,
									 ChoicesCompletion onChosen, ChoicesItemCompletion onItem, Runnable onCancel) {
		return showChoices(context, choices, selectedIndex, title, message, okText, cancelable, (ChoicesCompletionBoxed) onChosen, onItem, onCancel);
	}

	/**
	 * A single-choice list.  Tapping an item selects it (once onItem, if any, calls its completion);
	 * OK reports the selection.
	 */
	public static Object showChoices(Context context, final String[] choices, int selectedIndex, String title, String message, String okText, boolean cancelable,
									 final ChoicesCompletionBoxed onChosen, final ChoicesItemCompletion onItem, Runnable onCancel) {
		// A cancel button appears only for cancelable lists; OK is on the right with no handler
		// yet.
		final Dialog dialog = makeDialog(context, title, message, cancelable ? "" : null, null, okText, onCancel, null, null, cancelable, onCancel);

		final ListView listView = dialog.findViewById(R.id.ugi_dialog_choices);
		listView.setVisibility(View.VISIBLE);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<>(dialog.getContext(), R.layout.ugi_dialog_single_list_item, choices));
		if (selectedIndex >= 0) {
			// A negative selectedIndex leaves nothing checked.
			listView.setItemChecked(selectedIndex, true);
		}
		// The confirmed selection, starting at selectedIndex and possibly -1; it changes only
		// through select.
		final int[] selected = { selectedIndex };
		listView.setOnItemClickListener((parent, view, position, id) -> {
			// the tap shows as a selection only once the item completion allows it
			listView.setItemChecked(position, selected[0] == position);
			// Confirms the tap: records the position and checks the item.
			Runnable select = () -> {
				selected[0] = position;
				listView.setItemChecked(position, true);
			};
			if (onItem != null) {
				// onItem decides whether and when to call select, and can refuse the tap by never
				// calling it.
				onItem.exec(position, choices[position], select);
			}
			else {
				select.run();
			}
		});

		// Replaces the handler makeDialog put on the right button, so OK no longer dismisses
		// unconditionally.
		dialog.findViewById(R.id.ugi_dialog_right_button).setOnClickListener((v) -> {
			if (selected[0] < 0) {
				// With nothing chosen the message is swapped for a prompt and the dialog stays
				// open.
				setMessage(dialog, dialog.getContext().getString(R.string.UgiChooseOptionMustChoose));
			}
			else {
				dialog.dismiss();
				// Dismisses before reporting the chosen index and its display text.
				onChosen.exec(selected[0], choices[selected[0]]);
			}
		});
		dialog.show();
		return dialog;
	}

	public static class MenuTitleAndHandler {
		public final String title;
		public final Runnable handler;

		public MenuTitleAndHandler(String title, Runnable handler) {
			this.title = title;
			this.handler = handler;
		}
	}

	/**
	 * One button per item, plus Cancel.
	 */
	public static Object showMenu(Context context, String title, Runnable onCancel, MenuTitleAndHandler... items) {
		// Only a Cancel button in the bar; each menu item gets its own button in the menu
		// container.
		final Dialog dialog = makeDialog(context, title, null, "", null, null, onCancel, null, null, true, onCancel);
		ViewGroup container = dialog.findViewById(R.id.ugi_dialog_menu_item_container);
		container.setVisibility(View.VISIBLE);
		for (final MenuTitleAndHandler item : items) {
			// Inflated with the container's layout params but not attached, then added by hand
			// after its text and click handler are set.
			Button button = (Button) LayoutInflater.from(dialog.getContext()).inflate(R.layout.ugi_dialog_menu_button, container, false);
			button.setText(item.title);
			button.setOnClickListener((v) -> {
				// Each item dismisses the menu before running its handler, and a null handler just
				// closes the menu.
				dialog.dismiss();
				if (item.handler != null) {
					item.handler.run();
				}
			});
			container.addView(button);
		}
		dialog.show();
		return dialog;
	}

	/**
	 * Shows app, SDK and reader versions.  extraInfo adds the SDK line.
	 */
	public static void showVersionAlert(Context context, Runnable completion, boolean extraInfo) {
		// "?" stays when the package info cannot be found.
		String appVersion = "?";
		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			Ugi.log("showVersionAlert", e);
		}
		StringBuilder body = new StringBuilder();
		// The PD67 branch shows the app version and device model; the other branch adds the reader
		// description and the manufacturer.
		if (Ugi.isPD67()) {
			body.append(String.format(context.getString(R.string.UgiVersionPD67AlertBody), appVersion));
			body.append("\n").append(String.format(context.getString(R.string.UgiAndroidVersionAlertPD67Model), Build.MODEL));
		}
		else {
			body.append(String.format(context.getString(R.string.UgiVersionAlertBody), appVersion, getReaderDescription(context)));
			body.append("\n").append(String.format(context.getString(R.string.UgiAndroidVersionAlertAndroidModel), Build.MANUFACTURER, Build.MODEL));
		}
		if (extraInfo) {
			body.append("\n").append(String.format(context.getString(R.string.UgiVersionAlertExtraInfoSDK), SDK_VERSION));
		}
		// The "@left@" prefix left-aligns the multi-line body; completion runs on OK or the back
		// key.
		showOk(context, null, "@left@" + body, "", completion);
	}

	private static String getReaderDescription(Context context) {
		Ugi ugi = Ugi.getSingleton();
		// A disconnected reader gives only the not-connected text, with no model or serial.
		if (!ugi.isConnected()) {
			return context.getString(R.string.UgiReaderDescriptionNotConnected);
		}
		String s = String.format(context.getString(R.string.UgiReaderDescriptionConnected), ugi.getReaderModel(), ugi.getReaderSerialNumber());
		// The barcode suffix is added only when the connected reader reports a barcode reader.
		return ugi.getHasBarcodeReader() ? s + context.getString(R.string.UgiReaderDescriptionConnectedBarcode) : s;
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Waiting dialog and dialog handles

	private static Dialog makeWaitingDialog(Context context, String title, String message, Runnable onCancel) {
		// The cancel button and back-key cancelling appear only when onCancel is given; otherwise
		// the dialog closes only through code.
		Dialog dialog = makeDialog(context, title, message, onCancel != null ? "" : null, null, null, onCancel, null, null, onCancel != null, onCancel);
		dialog.findViewById(R.id.ugi_dialog_progress_bar).setVisibility(View.VISIBLE);
		return dialog;
	}

	public static void showWaiting(Context context, String message) {
		showWaiting(context, message, null);
	}

	/**
	 * There is a single waiting dialog; showing another replaces it.
	 */
	public static void showWaiting(Context context, String message, Runnable onCancel) {
		// The old dialog is dismissed, not cancelled, so its onCancel does not run.
		hideWaiting();
		waitingDialog = makeWaitingDialog(context, null, message, onCancel == null ? null : () -> {
			// The slot is cleared before onCancel, so a hideWaiting or showWaiting inside onCancel
			// finds no stale dialog.
			waitingDialog = null;
			onCancel.run();
		});
		waitingDialog.show();
	}

	public static void updateWaiting(String message) {
		if (waitingDialog != null) {
			// Silently ignored when no waiting dialog is showing; message prefixes apply as in
			// setMessage.
			setMessage(waitingDialog, message);
		}
	}

	public static void hideWaiting() {
		if (waitingDialog != null) {
			waitingDialog.dismiss();
			waitingDialog = null;
		}
	}

	/**
	 * A progress dialog titled with the message, showing a detail line (e.g. "35%") and a cancel
	 * button.
	 */
	public static Object showCancel(Context context, String message, String detail, Runnable onCancel) {
		// The message goes into the title row and detail into the body, so updateAlert can change
		// the detail alone.
		Dialog dialog = makeWaitingDialog(context, message, detail, onCancel);
		dialog.show();
		return dialog;
	}

	public static void updateAlert(Object handle, String detail) {
		// The handle must be a Dialog returned by these helpers; the detail replaces the whole
		// message.
		setMessage((Dialog) handle, detail);
	}

	public static void hideUI(Object handle) {
		// Handles that are not Dialogs, or dialogs already closed, are ignored.
		if ((handle instanceof Dialog) && ((Dialog) handle).isShowing()) {
			((Dialog) handle).dismiss();
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Reader-related UI

	public static void stopInventoryWithCompletionShowWaiting(Context context, Runnable completion) {
		UgiInventory inventory = Ugi.getSingleton().getActiveInventory();
		// With no active inventory the completion runs at once, without any waiting dialog.
		if (inventory == null) {
			if (completion != null) {
				completion.run();
			}
		}
		else {
			showWaiting(context, context.getString(R.string.UgiWaitingStoppingInventory));
			// The waiting dialog stays up until the inventory reports that it has stopped, then
			// closes before completion.
			inventory.stopInventory(() -> {
				hideWaiting();
				if (completion != null) {
					completion.run();
				}
			});
		}
	}

	public static void showInventoryError(Context context, int stopCode) {
		int messageId;
		// Stop codes without a matching case, including any added later, fall back to the
		// unknown-error text.
		switch (stopCode) {
			case UgiInventory.STOP_CODE_BATTERY_LOW: messageId = R.string.UgiInventoryErrorBatteryLow; break;
			case UgiInventory.STOP_CODE_ERROR_COMMUNICATING: messageId = R.string.UgiInventoryErrorErrorCommunicating; break;
			case UgiInventory.STOP_CODE_HF_NOT_SUPPORTED: messageId = R.string.UgiInventoryErrorHfNotSupported; break;
			case UgiInventory.STOP_CODE_REGION_NOT_SET: messageId = R.string.UgiInventoryErrorRegionNotSet; break;
			case UgiInventory.STOP_CODE_TOO_HOT: messageId = R.string.UgiInventoryErrorTooHot; break;
			default: messageId = R.string.UgiInventoryErrorUnknown; break;
		}
		showOk(context, context.getString(R.string.UgiInventoryErrorTitle), context.getString(messageId));
	}

	public static void showBarcodeError(Context context, Runnable onDismiss) {
		showOk(context, context.getString(R.string.UgiBarcodeScanTitle),
				context.getString(Ugi.getSingleton().isConnected() ? R.string.UgiBarcodeScanBarcodeNotSupported : R.string.UgiBarcodeScanNotConnected),
				"", onDismiss);
	}

	public static String getTagAccessErrorMessage(UgiInventory.TagAccessReturnValues returnValue) {
		int messageId;
		// Matches on the constant's name, so a renamed or new value falls to the unknown-error
		// text.
		switch (returnValue.name()) {
			case "TAG_NOT_FOUND": messageId = R.string.UgiTagAccessErrorTagNotFound; break;
			case "GENERAL_ERROR": messageId = R.string.UgiTagAccessErrorGeneral; break;
			case "WRONG_PASSWORD": messageId = R.string.UgiTagAccessErrorWrongPassword; break;
			case "PASSWORD_REQUIRED": messageId = R.string.UgiTagAccessErrorPasswordRequired; break;
			case "INVENTORY_STOPPED": messageId = R.string.UgiTagAccessErrorInventoryStopped; break;
			case "MEMORY_OVERRUN": messageId = R.string.UgiTagAccessErrorMemoryOverrun; break;
			case "REQUIRES_AUTHENTICATION": messageId = R.string.UgiTagAccessErrorRequiresAuthentication; break;
			default: messageId = R.string.UgiTagAccessErrorUnknown; break;
		}
		// Resolved through appContext, which is set in UgiUiActivity.onCreate, so a UgiUiActivity
		// must already have been created.
		return appContext.getString(messageId);
	}

	/**
	 * The single "reader disconnected" alert.  Its cancel button hides it and runs onCancel;
	 * stopDisconnectedAlert (e.g. on reconnect) hides it without running onCancel.
	 */
	public static void startDisconnectedAlert(Context context, Runnable onCancel) {
		// Any earlier alert is dismissed without running its onCancel, leaving at most one at a
		// time.
		stopDisconnectedAlert();
		disconnectedAlert = makeWaitingDialog(context, context.getString(R.string.UgiDisconnectedAlertStateDisconnectedTitle), context.getString(R.string.UgiDisconnectedAlertStateDisconnectedBody), () -> {
			// The slot is cleared before onCancel runs, so isDisconnectedAlertActive already
			// reports false inside the callback.
			disconnectedAlert = null;
			if (onCancel != null) {
				onCancel.run();
			}
		});
		disconnectedAlert.show();
	}

	public static void stopDisconnectedAlert() {
		if (disconnectedAlert != null) {
			disconnectedAlert.dismiss();
			disconnectedAlert = null;
		}
	}

	public static boolean isDisconnectedAlertActive() {
		return disconnectedAlert != null;
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// SDK flows behind Ugi.invokeSetRegion, invokeAudioReconfiguration and invokeAudioJackLocation

	/**
	 * Password -> region list from the server -> choice -> region written to the reader -> result.
	 */
	static void invokeSetRegion(final boolean cancelable) {
		// Needs a current activity from Ugi; it supplies the context and strings for every dialog
		// in the flow.
		final Activity activity = Ugi.getSingleton().getCurrentActivity();
		final String title = activity.getString(R.string.UgiSetRegionTitle);
		if (!Ugi.getSingleton().isConnected()) {
			showOk(activity, title, activity.getString(R.string.UgiSetRegionConnectTheGrokker));
			return;
		}
		// A password field plus a check box for testing regions; the last argument keeps OK
		// disabled until the text is not blank.
		showTextInput(activity, title, activity.getString(R.string.UgiSetRegionEnterPassword), "", null,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
				activity.getString(R.string.UgiSetRegionIncludeTestingRegions), false,
				(password, includeTestingRegions) -> {
					showWaiting(activity, activity.getString(R.string.UgiWaitingLoadingRegions));
					// The password is trimmed before the region list is requested.
					Ugi.getSingleton().getRegionNames(includeTestingRegions, false, 6, password.trim(), (regions, firmwareVersion, returnCode) -> {
						hideWaiting();
						if (regions == null) {
							// A 401 response shows the failure text; any other failure to get a
							// list asks for connectivity.
							showOk(activity, title, activity.getString(returnCode == HttpURLConnection.HTTP_UNAUTHORIZED ? R.string.UgiSetRegionFailure : R.string.UgiSetRegionConnectivityRequired));
							return;
						}
						String[] displayNames = new String[regions.length];
						int current = -1;
						for (int i = 0; i < regions.length; i++) {
							// A string resource named from the region gives its display name; when
							// none exists the id is 0 and the raw name is shown.
							int id = activity.getResources().getIdentifier("UgiRegionName" + regions[i], "string", activity.getPackageName());
							displayNames[i] = id != 0 ? activity.getString(id) : regions[i];
							// Preselects the reader's current region; if none matches, current
							// stays -1 and OK asks for a choice.
							if (regions[i].equals(Ugi.getSingleton().getUnlocalizedRegionName())) {
								current = i;
							}
						}
						showChoices(activity, displayNames, current, title, activity.getString(R.string.UgiSetRegionChooseRegionMessage),
								activity.getString(R.string.UgiSetRegionSetButtonText), cancelable, (index, displayName) -> {
									showWaiting(activity, activity.getString(R.string.UgiWaitingSettingRegion));
									// The raw region name, not the localized label, is written to
									// the reader.
									Ugi.getSingleton().setRegion(regions[index], (success) -> {
										hideWaiting();
										// Success gets its own continue label; failure uses the
										// default OK label.
										showOk(activity, title, activity.getString(success ? R.string.UgiSetRegionSuccess : R.string.UgiSetRegionFailure),
												success ? activity.getString(R.string.UgiSetRegionSuccessContinueButton) : "", null);
									});
								}, null, null);
					});
				}, null, (text) -> text.trim().length() > 0);
	}

	static void invokeAudioReconfiguration() {
		final Activity activity = Ugi.getSingleton().getCurrentActivity();
		// The list order is the index Ugi reports as the current source and receives as the new
		// one.
		showChoices(activity, new String[] {
						activity.getString(R.string.UgiAndroidAudioConfigurationSourceAuto),
						activity.getString(R.string.UgiAndroidAudioConfigurationSourceLocal),
						activity.getString(R.string.UgiAndroidAudioConfigurationSourceServer) },
				Ugi.getSingleton().getAudioConfigurationSource(), activity.getString(R.string.UgiAndroidAudioConfigurationTitle),
				activity.getString(R.string.UgiAndroidAudioConfigurationBody),
				activity.getString(R.string.UgiAndroidAudioConfigurationReconfigureButton), true,
				(index, text) -> Ugi.getSingleton().setAudioConfigurationSource(index), null, null);
	}

	static void invokeAudioJackLocation() {
		final Activity activity = Ugi.getSingleton().getCurrentActivity();
		// No message, and an empty OK text gives the default label; the chosen index goes straight
		// to Ugi.
		showChoices(activity, new String[] {
						activity.getString(R.string.UgiAndroidAudioJackLocationAuto),
						activity.getString(R.string.UgiAndroidAudioJackLocationTop),
						activity.getString(R.string.UgiAndroidAudioJackLocationBottom) },
				Ugi.getSingleton().getAudioJackLocation(), activity.getString(R.string.UgiAndroidAudioJackLocationTitle), null, "", true,
				(index, text) -> Ugi.getSingleton().setAudioJackLocation(index), null, null);
	}
}
