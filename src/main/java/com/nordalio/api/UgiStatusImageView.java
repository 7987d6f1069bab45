/*
 * An image showing whether the reader is connected, with a PD67 image set and a battery image set.
 * It listens for connection changes while it is attached to a window and redraws itself on each
 * change. Options can tint the image, show version info on tap, or hide the view on a PD67.
 */
package com.nordalio.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.elrolor.turckrfid2.R;

/**
 * Shows the reader's connection state and keeps itself up to date on connection changes.
 */
public class UgiStatusImageView extends ImageView {

	private int color = UgiUiUtil.NULL_COLOR;
	private boolean displayVersionInfoOnTouch = false;
	private boolean hideOnPD67 = false;
	private Ugi.ConnectionStateListener connectionStateListener;

	public UgiStatusImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The flag is read at tap time, so a later setDisplayVersionInfoOnTouch works without
		// setting a new listener.
		setOnClickListener((v) -> {
			if (displayVersionInfoOnTouch) {
				UgiUiUtil.showVersionAlert(getContext(), null, false);
			}
		});
		update();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The returned handle is kept so onDetachedFromWindow can remove exactly this listener.
		// The update call catches any change made while the view was detached.
		connectionStateListener = Ugi.getSingleton().addConnectionStateListener((state) -> update());
		update();
	}

	@Override
	protected void onDetachedFromWindow() {
		Ugi.getSingleton().removeConnectionStateListener(connectionStateListener);
		super.onDetachedFromWindow();
	}

	void update() {
		boolean connected = Ugi.getSingleton().isConnected();
		if (Ugi.isPD67()) {
			setImageResource(connected ? R.drawable.ugi_pd67_connected : R.drawable.ugi_pd67_not_connected);
		}
		else {
			setImageResource(connected ? R.drawable.ugi_battery_connected : R.drawable.ugi_battery_not_connected);
		}
		setContentDescription(getContext().getString(connected ? R.string.UgiBatteryStateConnected : R.string.UgiBatteryStateNotConnected));
		// NULL_COLOR clears any tint set earlier.
		if (color != UgiUiUtil.NULL_COLOR) {
			setColorFilter(color);
		}
		else {
			clearColorFilter();
		}
		// Visibility is changed only while the flag is true. Turning it off later leaves the view
		// at whatever visibility it last had.
		if (hideOnPD67) {
			setVisibility(Ugi.isPD67() ? View.GONE : View.VISIBLE);
		}
	}

	public void setColor(int color) {
		this.color = color;
		update();
	}

	public void setDisplayVersionInfoOnTouch(boolean displayVersionInfoOnTouch) {
		this.displayVersionInfoOnTouch = displayVersionInfoOnTouch;
	}

	public void setHideOnPD67(boolean hideOnPD67) {
		this.hideOnPD67 = hideOnPD67;
		update();
	}
}
