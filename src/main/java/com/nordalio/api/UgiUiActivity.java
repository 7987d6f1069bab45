package com.nordalio.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elrolor.turckrfid2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base activity of the SDK UI: a title view and a footer around the page's layout, navigation with
 * passed-in and returned data, per-page colours and the "reader disconnected" dialog.
 */
public class UgiUiActivity extends Activity {

	/**
	 * Receives what the started activity hands to goBackWithData, as a String (null for no data).
	 */
	public interface StartActivityWithTransitionCompletion {
		void exec(String dataReturned);
	}

	// Passed-in data and completions are not Parcelable, so they stay here, keyed by an Intent extra
	private static final String DATA_PASSED_IN_KEY = "com.nordalio.api.dataPassedInKey";
	private static final Map<Integer, Object> dataPassedInMap = new HashMap<>();
	private static final Map<Integer, StartActivityWithTransitionCompletion> completionMap = new HashMap<>();
	private static int nextDataPassedInKey = 1;

	// Live activities, oldest first
	private static final List<UgiUiActivity> activities = new ArrayList<>();

	private UgiTitleView titleView;
	private UgiFooterView footerView;
	private FrameLayout pageContainer;
	private boolean displayDialogIfDisconnected = false;

	private int themeColor = UgiUiUtil.themeColor;
	private int textColorOnThemeColor = UgiUiUtil.textColorOnThemeColor;
	private int buttonColor = UgiUiUtil.buttonColor;
	private int buttonPressedColor = UgiUiUtil.buttonPressedColor;
	private int textColorOnBackground = UgiUiUtil.textColorOnBackground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UgiUiUtil.appContext = getApplicationContext();
		activities.add(this);

		// The first child of the content view is a vertical LinearLayout: title, page, footer
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		titleView = (UgiTitleView) getLayoutInflater().inflate(R.layout.ugi_tltle_view, mainLayout, false);
		footerView = (UgiFooterView) getLayoutInflater().inflate(R.layout.ugi_footer, mainLayout, false);
		pageContainer = new FrameLayout(this);
		mainLayout.addView(titleView);
		mainLayout.addView(pageContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		mainLayout.addView(footerView);
		super.setContentView(mainLayout);

		configureTitleViewNavigation();
	}

	@Override
	protected void onResume() {
		super.onResume();
		titleView.update();
	}

	@Override
	protected void onDestroy() {
		activities.remove(this);
		if (isFinishing()) {
			dataPassedInMap.remove(getIntent().getIntExtra(DATA_PASSED_IN_KEY, 0));
		}
		super.onDestroy();
		if (finishCompletion != null) {
			runWhenCurrentActivityIsNot(this, finishCompletion);
		}
	}

	/**
	 * The page layout goes between the title and the footer.
	 */
	@Override
	public void setContentView(int layoutResID) {
		pageContainer.removeAllViews();
		getLayoutInflater().inflate(layoutResID, pageContainer, true);
		UgiUiUtil.updateThemeColorsInChildren(pageContainer);
	}

	public UgiTitleView getTitleView() {
		return titleView;
	}

	public UgiFooterView getFooterView() {
		return footerView;
	}

	public Object getDataPassedIn() {
		return dataPassedInMap.get(getIntent().getIntExtra(DATA_PASSED_IN_KEY, 0));
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Navigation

	public void startActivityWithTransition(Class<? extends UgiUiActivity> cls) {
		startActivityWithTransition(cls, null, null);
	}

	public void startActivityWithTransition(Class<? extends UgiUiActivity> cls, Object dataPassedIn, StartActivityWithTransitionCompletion completion) {
		startActivityLow(cls, dataPassedIn, completion);
		overridePendingTransition(R.anim.ugi_slide_enter_right, R.anim.ugi_slide_exit_left);
	}

	public void startActivityWithoutTransition(Class<? extends UgiUiActivity> cls, Object dataPassedIn, StartActivityWithTransitionCompletion completion) {
		startActivityLow(cls, dataPassedIn, completion);
		overridePendingTransition(0, 0);
	}

	private void startActivityLow(Class<? extends UgiUiActivity> cls, Object dataPassedIn, StartActivityWithTransitionCompletion completion) {
		int key = nextDataPassedInKey++;
		dataPassedInMap.put(key, dataPassedIn);
		if (completion != null) {
			completionMap.put(key, completion);
		}
		startActivity(new Intent(this, cls).putExtra(DATA_PASSED_IN_KEY, key));
	}

	/**
	 * Finishes with the slide transition; completion runs once this activity is destroyed and
	 * another (not finishing) activity is current.
	 */
	public void finish(Runnable completion) {
		finish();
		overridePendingTransition(R.anim.ugi_slide_enter_left, R.anim.ugi_slide_exit_right);
		finishCompletion = completion;
	}

	private Runnable finishCompletion;

	private static void runWhenCurrentActivityIsNot(final Activity activity, final Runnable completion) {
		Activity now = Ugi.getSingleton().getCurrentActivity();
		if ((now != null) && (now != activity) && !now.isFinishing()) {
			completion.run();
			return;
		}
		final Runnable[] listener = new Runnable[1];
		listener[0] = Ugi.getSingleton().addOnCurrentActivityChangedListener(() -> {
			Activity current = Ugi.getSingleton().getCurrentActivity();
			if ((listener[0] != null) && (current != null) && (current != activity) && !current.isFinishing()) {
				Ugi.getSingleton().removeOnCurrentActivityChangedListener(listener[0]);
				listener[0] = null;
				completion.run();
			}
		});
	}

	/**
	 * Finishes every activity above the topmost one of class cls (or above the task root), then
	 * runs completion.
	 */
	public static void finishToRootOrSpecificActivity(Class<? extends UgiUiActivity> cls, Runnable completion) {
		// the root is the first activity that is not finishing
		int root = 0;
		while (root < activities.size() - 1 && activities.get(root).isFinishing()) {
			root++;
		}
		int target = root;
		for (int i = activities.size() - 1; i > root; i--) {
			if (cls.isInstance(activities.get(i))) {
				target = i;
				break;
			}
		}
		if (target >= activities.size() - 1) {
			if (completion != null) {
				completion.run();
			}
			return;
		}
		for (int i = activities.size() - 1; i > target + 1; i--) {
			activities.get(i).finish();
		}
		activities.get(target + 1).finish(completion);
	}

	/**
	 * Shows the title's back button unless this is the task root.
	 */
	public void configureTitleViewNavigation() {
		titleView.setBackButton(isTaskRoot() ? null : this::backButtonPressed);
	}

	public void backButtonPressed() {
		goBack();
	}

	@Override
	public void onBackPressed() {
		backButtonPressed();
	}

	public void goBack() {
		goBackWithData(null);
	}

	/**
	 * Finishes and hands data to the completion of whoever started this activity.
	 */
	public void goBackWithData(Object data) {
		final StartActivityWithTransitionCompletion completion = completionMap.remove(getIntent().getIntExtra(DATA_PASSED_IN_KEY, 0));
		// the data is handed over as soon as the page below is current, before this one is destroyed
		finish(null);
		if (completion != null) {
			runWhenCurrentActivityIsNot(this, () -> completion.exec(data != null ? data.toString() : null));
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Reader connection

	/**
	 * Called by Ugi on the current activity when the reader connects or disconnects.  Refreshes the
	 * title; on connect it hides the disconnected alert, on disconnect during an inventory it shows
	 * it (if setDisplayDialogIfDisconnected(true)).
	 */
	public void connectionStateChanged() {
		titleView.update();
		if (Ugi.getSingleton().isConnected()) {
			UgiUiUtil.stopDisconnectedAlert();
		}
		else if (displayDialogIfDisconnected && (Ugi.getSingleton().getActiveInventory() != null) && !UgiUiUtil.isDisconnectedAlertActive()) {
			UgiUiUtil.startDisconnectedAlert(this, this::disconnectedDialogCancelled);
		}
	}

	public void setDisplayDialogIfDisconnected(boolean displayDialogIfDisconnected) {
		this.displayDialogIfDisconnected = displayDialogIfDisconnected;
	}

	public void disconnectedDialogCancelled() {
	}

	/**
	 * getString with the connected reader's model name in place of "PD20".
	 */
	public String getStringWithDeviceName(int resId) {
		String model = Ugi.getSingleton().getReaderModel();
		return model != null ? getString(resId).replace("PD20", model) : getString(resId);
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Per-page colours

	private void updateColors() {
		UgiUiUtil.updateThemeColorsInChildren(getWindow().getDecorView());
	}

	public int getThemeColor() {
		return themeColor;
	}

	public void setThemeColor(int themeColor) {
		this.themeColor = themeColor;
		updateColors();
	}

	public int getTextColorOnThemeColor() {
		return textColorOnThemeColor;
	}

	public void setTextColorOnThemeColor(int textColorOnThemeColor) {
		this.textColorOnThemeColor = textColorOnThemeColor;
		updateColors();
	}

	public int getButtonColor() {
		return buttonColor;
	}

	public void setButtonColor(int buttonColor) {
		this.buttonColor = buttonColor;
		updateColors();
	}

	public int getButtonPressedColor() {
		return buttonPressedColor;
	}

	public void setButtonPressedColor(int buttonPressedColor) {
		this.buttonPressedColor = buttonPressedColor;
		updateColors();
	}

	public int getTextColorOnBackground() {
		return textColorOnBackground;
	}

	public void setTextColorOnBackground(int textColorOnBackground) {
		this.textColorOnBackground = textColorOnBackground;
		updateColors();
	}
}
