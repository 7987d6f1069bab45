/*
 * Shows a settings-style list of typed rows: category headings, action buttons, yes/no toggles,
 * sliders, text fields, choice pickers and number steppers. A subclass builds the rows in
 * createListItems, and an optional gadget header comes from the screen's JavaScript object. The
 * ListView asks OurListAdapter for counts, types and views; the adapter defers to getCount and
 * getItem, which build the item list lazily on first use. Each item inflates its own layout in
 * createView and binds its state and listeners in updateView; edits write back into that item's
 * value field and fire its optional callback. getValues collects keyed values into a map, and
 * refresh (run from updateUI) drops the list so the next adapter pass rebuilds it.
 */
package com.elrolor.turckrfid2.activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eclipsesource.v8.V8Object;
import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.gadgets.Gadget;
import com.elrolor.turckrfid2.gadgets.GadgetContainerRelativeLayout;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiButton;
import com.nordalio.api.UgiSegmentedControl;
import com.nordalio.api.UgiUiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply the rows by overriding createListItems; the item types are inner classes so
 * their handlers can show dialogs and read string resources through the enclosing activity.
 */
public abstract class StaticListActivity extends ElrolorRfidActivity
{

    /**
     * Null until the first getCount or getItem call, and set back to null by refresh; addItem,
     * removeItem and getValues use it directly, so they expect the list to have been built by an
     * adapter pass first.
     */
    private List<StaticListItem> staticListItems;
    private OurListAdapter listAdapter;
    /**
     * Only created when the JavaScript object has a header entry; cleared in releaseJsObject and
     * consulted by findGadget.
     */
    private GadgetContainerRelativeLayout headerLayout;
    /**
     * An item's position in this array is its adapter view type, so ListView only hands a recycled
     * view to an item whose layout has the same index; the array length is also the view type
     * count. A layout missing here makes getViewType log an error and return the array length.
     */
    private static final int[] VIEW_RESOURCE_IDS =
    {
        R.layout.static_list_item_category,
        R.layout.static_list_item_action,
        R.layout.static_list_item_yesno,
        R.layout.static_list_item_slider,
        R.layout.static_list_item_edit_text_horizonal,
        R.layout.static_list_item_edit_text_vertical,
        R.layout.static_list_item_segmented_control,
        R.layout.static_list_item_choices_popup,
        R.layout.static_list_item_number_spinner,
    };

    @Override
    protected void onCreateWithJsObject()
    {
        // The content view is set before the superclass setup and before the findViewById call
        // below, so the list view exists when it is looked up.
        setContentView(R.layout.activity_static_list);
        super.onCreateWithJsObject();
        setTouchDismissesKeyboard(true);
        // Keeps the soft keyboard hidden when the screen opens and resizes the window when it does
        // appear, so text rows near the bottom can be scrolled into view above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        ListView list = findViewById(R.id.static_list_list);
        listAdapter = new OurListAdapter();
        list.setAdapter(listAdapter);

        // The header is optional; without a header entry no header view is added and findGadget
        // always returns null.
        V8Object headerObj = ElrolorRfidApp.javascript().getObject(v8Object, "header");
        if (headerObj != null) {
            headerLayout = new GadgetContainerRelativeLayout(this);
            // Height is read with a default of 44, passed through UgiUiUtil.dpToPx and truncated
            // to an int for the minimum height.
            int headerHeight = ElrolorRfidApp.javascript().getInt(headerObj, "height", 44);
            headerLayout.setMinimumHeight((int) UgiUiUtil.dpToPx(headerHeight));
            // A header object without a backgroundColor entry gets a transparent background.
            int headerBGColor = ElrolorRfidApp.javascript().getColor(headerObj, "backgroundColor", Color.TRANSPARENT);
            headerLayout.setBackgroundColor(headerBGColor);
            // The layout builds its gadgets from the header object before it is attached as the
            // list's header view.
            headerLayout.setV8Object(this, headerObj);
            list.addHeaderView(headerLayout);
            // The local handle returned by getObject is released once the header layout has been
            // set up from it.
            headerObj.release();
        }
    }

    @Override
    public void releaseJsObject() {
        // Detach the header gadgets before the JS object is released
        if (headerLayout != null) {
            // Passing null for both arguments detaches the header's gadgets; the field is then
            // nulled so findGadget no longer reaches them.
            headerLayout.setV8Object(null, null);
            headerLayout = null;
        }

        // The superclass release runs last, after the header no longer holds the object.
        super.releaseJsObject();
    }

    // -- Gadget support ------------------------------

    @Override
    protected void updateUI()
    {
        // The superclass update runs first; refresh then discards the items so every row is
        // rebuilt from createListItems.
        super.updateUI();
        refresh();
    }

    // -- Children API ------------------------------

    protected List<StaticListItem> createListItems()
    {
        // The default is an empty list, so a subclass that does not override this shows only the
        // header, if any.
        return new ArrayList<>();
    }

    // -- ListAdapter ------------------------------

    private class OurListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // Delegates to the activity so the lazy build of the item list happens in one place.
            return StaticListActivity.this.getCount();
        }

        @Override
        public Object getItem(int position)
        {
            return StaticListActivity.this.getItem(position);
        }

        @Override
        public long getItemId(int position)
        {
            StaticListItem item = (StaticListItem) getItem(position);
            // The item object's hash code serves as its id; a position past the end of the list
            // yields no item and id 0.
            return (item != null) ? item.hashCode() : 0;
        }

        @Override
        public int getViewTypeCount()
        {
            // One view type per entry in VIEW_RESOURCE_IDS, matching the indices getViewType
            // returns.
            return VIEW_RESOURCE_IDS.length;
        }

        @Override
        public int getItemViewType(int position)
        {
            StaticListItem item = (StaticListItem)getItem(position);
            // A position past the end of the list has no item and is reported as type 0.
            return (item != null) ? item.getViewType() : 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            StaticListItem item = (StaticListItem) getItem(position);

            // A view is inflated only when ListView has no recycled one; because view types follow
            // layouts, a recycled view already has the structure this item's updateView looks up.
            if (convertView == null)
            {
                convertView = item.createView((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE), parent);
            }

            // Theme colors are reapplied on every bind, for new and recycled views alike, before
            // the item fills in its content.
            UgiUiUtil.updateThemeColorsInChildren(convertView);
            // Binding happens on every call, so each item's updateView must reset all state and
            // listeners it touches; a recycled view still carries whatever the previous item set.
            item.updateView(convertView);
            return convertView;
        }

        @Override
        public boolean hasStableIds()
        {
            // Ids come from the item objects themselves, which stay the same until refresh
            // replaces the whole list.
            return true;
        }
    }

    // -- StaticListElement ------------------------------

    protected abstract class StaticListItem
    {
        /**
         * Title and icon are fixed at construction; details, detailsButtonText and key are filled
         * in later through the subclasses' with-methods.
         */
        StaticListItem(String title, String titleIcon)
        {
            this.title = title;
            this.titleIcon = titleIcon;
        }

        final String title;
        final String titleIcon;
        String details;
        String detailsButtonText;
        /**
         * Only items with a non-null key contribute to getValues.
         */
        String key;

        /**
         * The base item has no value and returns null; value-bearing subclasses override this and
         * return their value boxed.
         */
        Object getValue()
        {
            return null;
        }

        /**
         * Finds the index of this item's layout in VIEW_RESOURCE_IDS by linear search; a slider,
         * for instance, maps to index 3.
         */
        int getViewType()
        {
            int ourViewResourceId = getViewResourceId();
            for (int i = 0; i < VIEW_RESOURCE_IDS.length; ++i)
            {
                if (ourViewResourceId == VIEW_RESOURCE_IDS[i])
                {
                    return i;
                }
            }

            Ugi.log("ERROR: can't find ID for: " + getClass().getSimpleName() + " -- add it to StaticListActivity.VIEW_RESOURCE_IDS");
            return VIEW_RESOURCE_IDS.length;
        }

        /**
         * Every row except a category is wrapped in the shared container layout, with the item's
         * own view inserted at index 0 so it comes before any views the container already holds.
         */
        View createView(LayoutInflater inflater, ViewGroup parent)
        {
            LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.static_list_item_container, parent, false);
            View child = inflater.inflate(getViewResourceId(), parent, false);
            layout.addView(child, 0);
            return layout;
        }

        /**
         * The base returns -1, which matches no entry in VIEW_RESOURCE_IDS; each concrete item
         * overrides it.
         */
        protected int getViewResourceId()
        {
            return -1;
        }

        void updateView(View view)
        {
            // The details block is only handled when the bound view contains the details text
            // view; the details button is looked up inside that same check.
            TextView detailsTv = view.findViewById(R.id.static_list_item_details_text);
            if (detailsTv != null) {
                Button detailsButton = view.findViewById(R.id.static_list_item_details_button);
                if (details != null) {
                    // With button text set, the details sit behind a button that opens an OK
                    // dialog titled with the item title and showing the details prefixed by
                    // "@left@"; otherwise the details are shown inline and the button is hidden.
                    if (detailsButtonText != null) {
                        detailsButton.setText(detailsButtonText);
                        detailsButton.setOnClickListener(v -> UgiUiUtil.showOk(StaticListActivity.this,
                                title, "@left@" + details));
                        detailsTv.setVisibility(View.GONE);
                        detailsButton.setVisibility(View.VISIBLE);
                    } else {
                        detailsTv.setText(details);
                        detailsTv.setVisibility(View.VISIBLE);
                        detailsButton.setVisibility(View.GONE);
                    }
                } else {
                    // Without details both the text and the button are hidden, which clears any
                    // left visible by a previous item on a recycled view.
                    detailsTv.setVisibility(View.GONE);
                    detailsButton.setVisibility(View.GONE);
                }
            }

            ImageView icon = view.findViewById(R.id.static_list_item_icon);
            if (icon != null) {
                // No icon name hides the icon view; otherwise the image is looked up at scale 1.0
                // and handed to the ImageView through the setImageDrawable callback.
                if (titleIcon == null) {
                    icon.setVisibility(View.GONE);
                } else {
                    icon.setVisibility(View.VISIBLE);
                    ElrolorRfidApp.javascript().getImage(titleIcon, 1.0, icon::setImageDrawable);
                }
            }
        }
    }

    // -- Category ------------------------------

    protected class StaticListItem_Category extends StaticListItem
    {
        /**
         * A heading row with no value; it is never keyed, so it never appears in getValues.
         */
        StaticListItem_Category(String title)
        {
            super(title, null);
        }

        StaticListItem_Category(String title, String titleIcon)
        {
            super(title, titleIcon);
        }

        @Override
        protected int getViewResourceId()
        {
            return R.layout.static_list_item_category;
        }

        /**
         * Categories skip the shared container and inflate their own layout directly; the title
         * color is set once here from the theme color.
         */
        @Override
        View createView(LayoutInflater inflater, ViewGroup parent)
        {
            View view = inflater.inflate(R.layout.static_list_item_category, parent, false);
            TextView title = view.findViewById(R.id.static_list_item_category_title);
            title.setTextColor(UgiUiUtil.getThemeColorToUse());
            return view;
        }

        @Override
        void updateView(View view)
        {
            super.updateView(view);
            TextView title = view.findViewById(R.id.static_list_item_category_title);
            // this.title is needed because the local TextView named title shadows the field.
            title.setText(this.title);
        }
    }

    // -- Action ------------------------------

    interface StaticListItem_ActionWithObject
    {
        /**
         * Callback for action rows that receives the object stored with withAction(Object, ...).
         */
        void exec(Object actionObject);
    }

    /**
     * A tappable button row whose tap runs an action, with an optional long-press action and a
     * bold style.
     */
    protected class StaticListItem_Action extends StaticListItem
    {
        StaticListItem_Action(String title)
        {
            super(title, null);
        }

        StaticListItem_Action(String title, String titleIcon)
        {
            super(title, titleIcon);
        }

        boolean bold;
        /**
         * Both withAction overloads store into this field; the Runnable overload wraps the
         * runnable and ignores the object.
         */
        private StaticListItem_ActionWithObject actionWithObject;
        private Object actionObject;
        Runnable longClickAction;

        @Override
        protected int getViewResourceId()
        {
            return R.layout.static_list_item_action;
        }

        @Override
        void updateView(View view)
        {
            super.updateView(view);
            // The same click and long-click handling is set on both the whole row and the button,
            // so tapping either runs the action; the listeners are replaced on each bind so a
            // recycled view never runs the previous item's action.
            view.setOnClickListener(v -> {
                if (actionWithObject != null)
                {
                    actionWithObject.exec(actionObject);
                }
            });

            view.setOnLongClickListener(v -> {
                if (longClickAction != null)
                {
                    longClickAction.run();
                }
                // Returning true consumes the long press even when no long-click action is set.
                return true;
            });

            UgiButton button = view.findViewById(R.id.static_list_item_action_button);
            button.setText(this.title);

            Typeface typeface = button.getTypeface();

            // Without a typeface a default one of the wanted style is used; an existing typeface
            // is only rebuilt when its boldness differs, which keeps its family.
            if (typeface == null) {
                typeface = Typeface.defaultFromStyle(bold ? Typeface.BOLD : Typeface.NORMAL);
            } else if (bold != typeface.isBold()) {
                typeface = Typeface.create(typeface, bold ? Typeface.BOLD : Typeface.NORMAL);
            }
            button.setTypeface(typeface);
            // Bold rows also use larger text, 22 against 18 in the default scaled-pixel unit of
            // setTextSize(float).
            button.setTextSize(bold ? 22.0f : 18.0f);

            button.setOnClickListener(v -> {
                if (actionWithObject != null)
                {
                    actionWithObject.exec(actionObject);
                }
            });
            button.setOnLongClickListener(v -> {
                if (longClickAction != null)
                {
                    longClickAction.run();
                }
                return true;
            });
        }

        // -- Configuration API

        public StaticListItem_Action withDetails(String details)
        {
            this.details = details;
            return this;
        }

        public StaticListItem_Action withDetailsButtonText(String detailsButtonText)
        {
            this.detailsButtonText = detailsButtonText;
            return this;
        }

        public StaticListItem_Action withBold(boolean bold)
        {
            this.bold = bold;
            return this;
        }

        public StaticListItem_Action withAction(Runnable action)
        {
            // Adapts a plain Runnable to the object-taking callback; the object argument is
            // ignored.
            this.actionWithObject = unused -> action.run();
            return this;
        }
        public StaticListItem_Action withAction(Object actionObject, StaticListItem_ActionWithObject actionWithObject)
        {
            this.actionObject = actionObject;
            this.actionWithObject = actionWithObject;
            return this;
        }
        public StaticListItem_Action withLongClickAction(Runnable longClickAction)
        {
            this.longClickAction = longClickAction;
            return this;
        }
    }

    // -- YesNo ------------------------------

    protected interface StaticListItem_YesNo_Action
    {
        void exec(boolean value);
    }

    /**
     * A labeled two-segment control holding a boolean, with configurable labels and which side the
     * "no" choice sits on.
     */
    protected class StaticListItem_YesNo extends StaticListItem
    {
        /**
         * Current state; set by withInitialValue and updated by the segmented control's listener.
         */
        boolean value;

        @Override
        Object getValue()
        {
            return value;
        }

        StaticListItem_YesNo(String title)
        {
            super(title, null);
        }

        StaticListItem_YesNo(String title, String titleIcon)
        {
            super(title, titleIcon);
        }

        boolean noOnLeft;
        String yesString;
        String noString;
        StaticListItem_YesNo_Action action;

        @Override
        protected int getViewResourceId()
        {
            return R.layout.static_list_item_yesno;
        }

        @Override
        void updateView(View view)
        {
            super.updateView(view);
            TextView title = view.findViewById(R.id.static_list_item_yesno_label);
            title.setText(this.title);

            UgiSegmentedControl control = view.findViewById(R.id.static_list_item_yesno_sgemented_control);
            // Without custom labels both texts come from string resources.
            String yesText = (this.yesString != null) ? this.yesString : getString(R.string.SettingsEmailPromptForNoteYes);
            String noText = (this.noString != null) ? this.noString : getString(R.string.SettingsEmailPromptForNoteNo);

            // The segment order depends on noOnLeft: either no then yes, or yes then no.
            control.setSegments(noOnLeft ? new String[] { noText, yesText } : new String[] { yesText, noText }, false);
            // Maps the boolean to the segment that shows it; with noOnLeft true and value true,
            // !value is false so index 1 is selected, which holds the yes label in that order.
            control.setSelectedIndex(((noOnLeft ? !value : value) ? 0 : 1), false);
            control.setSelectedIndexChangedListener(index -> {
                // The inverse mapping: with noOnLeft true, tapping index 1 (yes) sets value true;
                // with noOnLeft false, index 0 is yes.
                value = noOnLeft ? (index == 1) : (index == 0);
                if (action != null)
                    action.exec(value);
            });
        }

        // -- Configuration API

        public StaticListItem_YesNo withDetails(String details)
        {
            this.details = details;
            return this;
        }

        public StaticListItem_YesNo withDetailsButtonText(String detailsButtonText)
        {
            this.detailsButtonText = detailsButtonText;
            return this;
        }

        public StaticListItem_YesNo withKey(String key)
        {
            this.key = key;
            return this;
        }

        public StaticListItem_YesNo withInitialValue(boolean value)
        {
            this.value = value;
            return this;
        }

        public StaticListItem_YesNo withNoOnLeft(boolean noOnLeft)
        {
            this.noOnLeft = noOnLeft;
            return this;
        }

        public StaticListItem_YesNo withChoices(String yesString, String noString)
        {
            this.yesString = yesString;
            this.noString = noString;
            return this;
        }

        public StaticListItem_YesNo withAction(StaticListItem_YesNo_Action action)
        {
            this.action = action;
            return this;
        }
    }

    // -- Slider ------------------------------

    protected interface StaticListItem_Slider_Action
    {
        void exec(double value);
    }

    /**
     * A labeled slider whose value is a fraction scaled onto SeekBar progress in thousandths.
     */
    protected class StaticListItem_Slider extends StaticListItem
    {
        /**
         * Stored as a fraction; 0.756 becomes progress 756 and back as 756 / 1000.0.
         */
        double value;

        @Override
        Object getValue()
        {
            return value;
        }

        boolean displayPercentage;
        StaticListItem_Slider_Action action;

        StaticListItem_Slider(String title)
        {
            super(title, null);
        }

        StaticListItem_Slider(String title, String titleIcon)
        {
            super(title, titleIcon);
        }

        @Override
        protected int getViewResourceId()
        {
            return R.layout.static_list_item_slider;
        }

        @Override
        void updateView(View view)
        {
            super.updateView(view);
            TextView title = view.findViewById(R.id.static_list_item_slider_label);
            title.setText(this.title);

            SeekBar slider = view.findViewById(R.id.static_list_item_slider_slider);
            // The value is scaled by 1000 and truncated, so 0.7569 becomes progress 756.
            slider.setProgress((int)(value * 1000));
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // The percentage label follows the thumb while dragging; integer division by
                    // 10 turns progress 756 into "75%".
                    if (displayPercentage)
                    {
                        TextView percentage = view.findViewById(R.id.static_list_item_slider_percentage);
                        percentage.setText((seekBar.getProgress() / 10) + "%");
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // The value is only written and the action only fired when the touch is
                    // released, so a drag reports once; progress 500 becomes 0.5.
                    value = seekBar.getProgress() / 1000.0;
                    if (action != null)
                        action.exec(value);
                }
            });

            // Sets the initial label to match the progress set above, or hides it when percentages
            // are off.
            TextView percentage = view.findViewById(R.id.static_list_item_slider_percentage);
            if (displayPercentage)
            {
                percentage.setText((slider.getProgress() / 10) + "%");
                percentage.setVisibility(View.VISIBLE);
            }
            else
            {
                percentage.setVisibility(View.GONE);
            }
        }

        // -- Configuration API

        public StaticListItem_Slider withDetails(String details)
        {
            this.details = details;
            return this;
        }

        public StaticListItem_Slider withDetailsButtonText(String detailsButtonText)
        {
            this.detailsButtonText = detailsButtonText;
            return this;
        }

        public StaticListItem_Slider withKey(String key)
        {
            this.key = key;
            return this;
        }

        public StaticListItem_Slider withInitialValue(double value)
        {
            this.value = value;
            return this;
        }

        public StaticListItem_Slider withDisplayPercentage(boolean displayPercentage)
        {
            this.displayPercentage = displayPercentage;
            return this;
        }

        public StaticListItem_Slider withAction(StaticListItem_Slider_Action action)
        {
            this.action = action;
            return this;
        }
    }

    // -- TextEdit ------------------------------

    protected interface StaticListItem_TextEdit_Action
    {
        void exec(String value);
    }

    /**
     * A labeled text field whose contents are written back to value on every edit.
     */
    protected class StaticListItem_TextEdit extends StaticListItem
    {
        /**
         * Null until withInitialValue is called, which turns a null argument into an empty string.
         */
        String value;

        @Override
        Object getValue()
        {
            return value;
        }

        StaticListItem_TextEdit(String title)
        {
            super(title, null);
        }

        StaticListItem_TextEdit(String title, String titleIcon)
        {
            super(title, titleIcon);
        }

        /**
         * 0 selects the horizontal layout; any other number selects the vertical one and also sets
         * the line limit.
         */
        int maxLinesDisplayed;
        int inputType = InputType.TYPE_CLASS_TEXT;
        String hintText;
        /**
         * The NULL_COLOR default keeps the layout's own hint color.
         */
        int hintTextColor = UgiUiUtil.NULL_COLOR;
        StaticListItem_TextEdit_Action action;

        @Override
        protected int getViewResourceId()
        {
            // The choice between two layouts means a text row can change view type when
            // maxLinesDisplayed changes.
            return maxLinesDisplayed == 0 ? R.layout.static_list_item_edit_text_horizonal : R.layout.static_list_item_edit_text_vertical;
        }

        @Override
        void updateView(View view)
        {
            super.updateView(view);
            TextView title = view.findViewById(R.id.static_list_item_edit_text_label);
            title.setText(this.title);

            EditText edit = view.findViewById(R.id.static_list_item_edit_text_edit);
            // A recycled view still has the watcher of the item it showed before; it goes first,
            // so setText leaves that item alone.
            edit.removeTextChangedListener((TextWatcher) edit.getTag());
            edit.setText(value);
            edit.setHint(hintText);
            if (hintTextColor != UgiUiUtil.NULL_COLOR) {
                edit.setHintTextColor(hintTextColor);
            }
            // 0 or 1 gives a single-line field with the given input type; 4, for instance, lets
            // the field grow from 1 to 4 lines, and the multi-line flag is added so the keyboard
            // allows line breaks.
            if (maxLinesDisplayed <= 1) {
                edit.setLines(1);
                edit.setInputType(inputType);
            } else {
                edit.setMinLines(1);
                edit.setMaxLines(maxLinesDisplayed);
                edit.setInputType(inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            }
            // The watcher writes every change, keystroke by keystroke, into value and fires the
            // action each time.
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                    value = s.toString();
                    if (action != null) {
                        action.exec(value);
                    }
                }
            };
            edit.addTextChangedListener(watcher);
            // The watcher is kept in the view's tag so the next bind of this view can remove it
            // before calling setText.
            edit.setTag(watcher);
        }

        // -- Configuration API

        public StaticListItem_TextEdit withDetails(String details)
        {
            this.details = details;
            return this;
        }

        public StaticListItem_TextEdit withDetailsButtonText(String detailsButtonText)
        {
            this.detailsButtonText = detailsButtonText;
            return this;
        }


        public StaticListItem_TextEdit withKey(String key)
        {
            this.key = key;
            return this;
        }

        public StaticListItem_TextEdit withMaxLinesDisplayed(int maxLinesDisplayed)
        {
            this.maxLinesDisplayed = maxLinesDisplayed;
            return this;
        }

        public StaticListItem_TextEdit withInitialValue(String value)
        {
            // A null initial value is stored as an empty string.
            this.value = value != null ? value : "";
            return this;
        }

        public StaticListItem_TextEdit withInputType(int inputType)
        {
            this.inputType = inputType;
            return this;
        }

        public StaticListItem_TextEdit withAction(StaticListItem_TextEdit_Action action)
        {
            this.action = action;
            return this;
        }

        public StaticListItem_TextEdit withHintText(String hintText)
        {
            this.hintText = hintText;
            return this;
        }

        public StaticListItem_TextEdit withHintTextColor(int hintTextColor)
        {
            this.hintTextColor = hintTextColor;
            return this;
        }
    }

    // -- Choices ------------------------------

    protected interface StaticListItem_Choices_Action
    {
        void exec(int selection, String choice);
    }

    /**
     * A labeled choice of one string from a list, shown either as a segmented control or as a
     * button that opens a choice dialog.
     */
    protected class StaticListItem_Choices extends StaticListItem
    {
        /**
         * Index into choices, with -1 meaning nothing selected; it defaults to 0 unless set
         * otherwise.
         */
        int selection;

        @Override
        Object getValue()
        {
            // When values is set it runs parallel to choices, and the value at the selected index
            // is reported, or null with no selection (-1). Otherwise the selection index is
            // reported as an Integer.
            return values != null ? (selection >= 0 ? values[selection] : null) : selection;
        }

        /**
         * Picks both the layout, and with it the view type, and which branch updateView binds.
         */
        boolean useSegmentedControl;
        String[] choices;
        /**
         * Optional, parallel to choices: when set, callbacks and getValue report values[selection]
         * instead of the label.
         */
        String[] values;
        StaticListItem_Choices_Action action;

        StaticListItem_Choices(String title)
        {
            super(title, null);
        }

        StaticListItem_Choices(String title, String titleIcon)
        {
            super(title, titleIcon);
        }

        @Override
        protected int getViewResourceId()
        {
            return useSegmentedControl? R.layout.static_list_item_segmented_control : R.layout.static_list_item_choices_popup;
        }

        @Override
        void updateView(View view)
        {
            super.updateView(view);
            if (useSegmentedControl)
            {
                TextView label = view.findViewById(R.id.static_list_item_segmented_control_label);
                label.setText(title);

                UgiSegmentedControl control = view.findViewById(R.id.static_list_item_segmented_control_sgemented_control);
                control.setSegments(choices, false);
                control.setSelectedIndex(selection, false);
                // On a segment change the selection is stored and the action receives the index
                // together with the value at that index, or the label if there are no values.
                control.setSelectedIndexChangedListener(index -> {
                    selection = index;
                    if (action != null)
                        action.exec(selection,
                                values != null ? values[selection] : choices[selection]);
                });
            }
            else
            {
                TextView label = view.findViewById(R.id.static_list_item_choices_popup_label);
                label.setText(title);

                Button button = view.findViewById(R.id.static_list_item_choices_popup_button);
                // Shows the selected label, or the ChoicesNone string when the selection is
                // outside the array, for example -1.
                button.setText(selection >= 0 && selection < choices.length ? choices[selection] : getString(R.string.ChoicesNone));
                // The dialog opens with the current selection; picking an entry stores its index,
                // shows its label on the button and passes the parallel value, or the label, to
                // the action.
                button.setOnClickListener(v -> UgiUiUtil.showChoices(StaticListActivity.this, choices, selection, title, null, "", true, (index, choice) -> {
                    selection = index;
                    button.setText(choice);
                    if (action != null)
                        action.exec(selection,
                                values != null ? values[selection] : choice);
                }, null, null));
            }
        }

        // -- Configuration API

        public StaticListItem_Choices withDetails(String details)
        {
            this.details = details;
            return this;
        }

        public StaticListItem_Choices withDetailsButtonText(String detailsButtonText)
        {
            this.detailsButtonText = detailsButtonText;
            return this;
        }


        public StaticListItem_Choices withKey(String key)
        {
            this.key = key;
            return this;
        }

        public StaticListItem_Choices withValues(String[] values)
        {
            this.values = values;
            return this;
        }

        public StaticListItem_Choices withChoices(String[] choices)
        {
            this.choices = choices;
            return this;
        }

        /**
         * Takes the index directly.
         */
        public StaticListItem_Choices withInitialSelection(int selection) {
            this.selection = selection;
            return this;
        }

        /**
         * Matches against values when set, otherwise against the labels, so choices, and values if
         * used, must be set before this call; with choices {"Low","High"}, values {"l","h"} and
         * "h", selection becomes 1, and no match or a null argument leaves -1.
         */
        public StaticListItem_Choices withInitialSelection(String initialChoice) {
            selection = -1;
            if (initialChoice == null) {
                return this;
            }
            for (int i = 0; i < choices.length; i++) {
                if (initialChoice.equals((values != null) ? values[i] : choices[i])) {
                    selection = i;
                    break;
                }
            }
            return this;
        }

        public StaticListItem_Choices withUseSegmentedControl(boolean useSegmentedControl)
        {
            this.useSegmentedControl = useSegmentedControl;
            return this;
        }

        public StaticListItem_Choices withAction(StaticListItem_Choices_Action action)
        {
            this.action = action;
            return this;
        }
    }

    // -- NumberSpinner ------------------------------

    protected interface StaticListItem_NumberSpinner_Action
    {
        void exec(int value);
    }

    /**
     * A labeled number changed by minus and plus buttons within minValue and maxValue, optionally
     * with a check box that switches it between 0 and firstOnValue.
     */
    protected class StaticListItem_NumberSpinner extends StaticListItem
    {
        int value = 0;
        int step = 1;
        int minValue = 0;
        int maxValue = 100;
        /**
         * The value a zeroIsOff spinner jumps to when its check box is checked.
         */
        int firstOnValue = 1;
        boolean zeroIsOff = false;
        StaticListItem_NumberSpinner_Action action;

        @Override
        Object getValue()
        {
            return value;
        }

        @Override
        void updateView(View view)
        {
            super.updateView(view);
            TextView title = view.findViewById(R.id.static_list_item_number_spinner_label);
            title.setText(this.title);

            CheckBox checkBox = view.findViewById(R.id.static_list_item_number_spinner_check_box);
            // The check box only shows when zeroIsOff is set; its listener is cleared before
            // setChecked so rebinding does not fire the previous handler, and it reads checked for
            // any value above 0.
            checkBox.setVisibility(zeroIsOff ? View.VISIBLE : View.GONE);
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(value > 0);
            // Checking sets firstOnValue and unchecking sets 0; with firstOnValue 5, checking
            // turns 0 into 5.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> updateValue(view, isChecked ? firstOnValue : 0));

            TextView valueView = view.findViewById(R.id.static_list_item_number_spinner_value);

            Button minusButton = view.findViewById(R.id.static_list_item_number_button_minus);
            Button plusButton = view.findViewById(R.id.static_list_item_number_button_plus);

            minusButton.setOnClickListener(v -> {
                // Steps that would leave the range are ignored rather than clamped: with step 5,
                // minimum 0 and value 3, the result -2 is below the minimum so the value stays 3.
                int newValue = value - step;
                if (newValue >= minValue)
                    updateValue(view, newValue);
            });

            plusButton.setOnClickListener(v -> {
                int newValue = value + step;
                if (newValue <= maxValue)
                    updateValue(view, newValue);
            });

            // A zeroIsOff spinner at 0 hides its number and makes the buttons INVISIBLE, which
            // keeps their space in the row; otherwise all three show with the current value.
            if (zeroIsOff && value == 0) {
                valueView.setVisibility(View.GONE);
                minusButton.setVisibility(View.INVISIBLE);
                plusButton.setVisibility(View.INVISIBLE);
            } else {
                valueView.setVisibility(View.VISIBLE);
                minusButton.setVisibility(View.VISIBLE);
                plusButton.setVisibility(View.VISIBLE);
                valueView.setText(Integer.toString(value));
            }
        }

        /**
         * Called from the row's listeners: stores the new value, fires the action, then rebinds
         * the same view so its text and visibility match the new value.
         */
        private void updateValue(View view, int newValue) {
            value = newValue;
            if (action != null) {
                action.exec(value);
            }
            updateView(view);
        }

        StaticListItem_NumberSpinner(String title)
        {
            super(title, null);
        }

        StaticListItem_NumberSpinner(String title, String titleIcon)
        {
            super(title, titleIcon);
        }

        @Override
        protected int getViewResourceId()
        {
            return R.layout.static_list_item_number_spinner;
        }

        // -- Configuration API

        public StaticListItem_NumberSpinner withDetails(String details)
        {
            this.details = details;
            return this;
        }

        public StaticListItem_NumberSpinner withDetailsButtonText(String detailsButtonText)
        {
            this.detailsButtonText = detailsButtonText;
            return this;
        }


        public StaticListItem_NumberSpinner withKey(String key)
        {
            this.key = key;
            return this;
        }

        public StaticListItem_NumberSpinner withInitialValue(int value)
        {
            this.value = value;
            return this;
        }

        public StaticListItem_NumberSpinner withStep(int step)
        {
            this.step = step;
            return this;
        }

        public StaticListItem_NumberSpinner withMinValue(int minValue)
        {
            this.minValue = minValue;
            return this;
        }

        public StaticListItem_NumberSpinner withMaxValue(int maxValue)
        {
            this.maxValue = maxValue;
            return this;
        }

        public StaticListItem_NumberSpinner withFirstOnValue(int firstOnValue)
        {
            this.firstOnValue = firstOnValue;
            return this;
        }

        public StaticListItem_NumberSpinner withZeroIsOff(boolean zeroIsOff)
        {
            this.zeroIsOff = zeroIsOff;
            return this;
        }

        public StaticListItem_NumberSpinner withAction(StaticListItem_NumberSpinner_Action action)
        {
            this.action = action;
            return this;
        }
    }

    // -- List API ------------------------------

    protected int getCount()
    {
        // First use builds the list from createListItems; later calls reuse it until refresh
        // clears it.
        if (staticListItems == null)
        {
            staticListItems = createListItems();
        }
        return staticListItems.size();
    }

    protected StaticListItem getItem(int position)
    {
        if (staticListItems == null)
        {
            staticListItems = createListItems();
        }

        // A position at or past the end yields null rather than an item.
        return (position < staticListItems.size()) ? staticListItems.get(position) : null;
    }

    public void addItem(StaticListItem listItem, int location)
    {
        // The change lives only in the current list; the next refresh rebuilds it from
        // createListItems.
        staticListItems.add(location, listItem);
        listAdapter.notifyDataSetChanged();
    }

    public void removeItem(int location)
    {
        // The adapter is notified so the ListView redraws without the removed row.
        staticListItems.remove(location);
        listAdapter.notifyDataSetChanged();
    }

    // -- Static List API

    public void refresh()
    {
        // Dropping the list makes the next adapter pass call createListItems again, so values held
        // in the old items are replaced by whatever the new ones start with.
        staticListItems = null;
        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a fresh map from each keyed item's current value, skipping unkeyed items; when two
     * items share a key, the later one in the list wins.
     */
    public Map<String, Object> getValues()
    {
        Map<String, Object> values = new HashMap<>();
        for (StaticListItem item : staticListItems)
        {
            if (item.key != null)
            {
                values.put(item.key, item.getValue());
            }
        }
        return values;
    }

    public Gadget findGadget(String identifier)
    {
        // Only the header holds gadgets, so without a header every lookup returns null.
        return (headerLayout != null) ? headerLayout.findGadget(identifier) : null;
    }

}
