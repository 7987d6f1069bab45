package com.nordalio.api;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrolor.turckrfid2.R;

/**
 * One row of a scan list (layout ugi_tag_list_item): title, optional detail and the read history
 * of its tag (total reads, highlighted while the tag is being read).
 */
public class UgiTagCell extends LinearLayout {

	// A tag read within this time counts as being read now
	private static final long RECENT_READ_MS = 1000;

	private final TextView titleView;
	private final TextView detailView;
	private final TextView historyView;
	private UgiTag displayTag;

	public UgiTagCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.ugi_tag_list_item, this, true);
		titleView = findViewById(R.id.ugi_tag_list_item_title);
		detailView = findViewById(R.id.ugi_tag_list_item_detail);
		historyView = findViewById(R.id.ugi_tag_list_item_history);
	}

	public void setDisplayTag(UgiTag displayTag) {
		this.displayTag = displayTag;
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setDetail(String detail) {
		detailView.setText(detail);
		detailView.setVisibility(detail != null ? View.VISIBLE : View.GONE);
	}

	public void updateHistoryView() {
		UgiTagReadState readState = displayTag != null ? displayTag.getTagReadState() : null;
		if (readState == null) {
			historyView.setText("");
			historyView.setBackgroundColor(Color.TRANSPARENT);
		}
		else {
			historyView.setText(String.valueOf(readState.getTotalReads()));
			boolean recent = (readState.getMostRecentRead() != null) && (System.currentTimeMillis() - readState.getMostRecentRead().getTime() < RECENT_READ_MS);
			historyView.setBackgroundColor(recent ? 0xff7ccf7c : 0xffdddddd);
		}
	}
}
