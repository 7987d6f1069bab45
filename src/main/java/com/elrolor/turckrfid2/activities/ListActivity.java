/*
 * Builds a list screen from a JavaScript page object, turning each item definition into a typed
 * list row. The definitions live in itemsObject, which is either an array the script sets through
 * setItems or, when there is none, an array built by calling the page's getCount and getItem. Each
 * row's handlers capture only their array index and look the object up again through callHandler
 * when they fire, so that array must stay in step with the rows. The nested _elrolor_ui_ListPage
 * class exposes items, values, gadgets and reload to scripts, each call first resolving the
 * activity associated with the page object.
 */
package com.elrolor.turckrfid2.activities;

import android.graphics.Color;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;
import com.elrolor.turckrfid2.AppFunctions;
import com.elrolor.turckrfid2.Javascript;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.gadgets.Gadget;

import java.util.ArrayList;
import java.util.List;

public class ListActivity extends StaticListActivity
{
    // Releasing js object
    private Object itemsObject;

    @Override public void releaseJsObject() {
        // The item array is released before the superclass, so the page object is still intact
        // while this handle is dropped.
        Javascript.releaseIfV8Object(itemsObject);
        super.releaseJsObject();
    }

    @Override protected void onCreateWithJsObject() {
        super.onCreateWithJsObject();
        // A long press on the title runs developmentTouch.
        getTitleView().setOnLongClickListener( v -> { developmentTouch(); return true; } );
    }
    @Override protected List<StaticListItem> createListItems() {
        // Get or create array of list items
        V8Array arr = ElrolorRfidApp.javascript().verifyArray(itemsObject,-1,V8Value.V8_OBJECT);
        // No usable array exists on first creation or after reload sets itemsObject to null, so
        // one is built from the page.
        if ( arr == null ) {
            // The page object has "getCount" & "getItem" functions, just like a list adapter.

            // Create array
            arr = new V8Array(ElrolorRfidApp.javascript().getRuntime());
            // The built array is cached, so getCount and getItem are not called again until reload
            // clears it.
            itemsObject = arr;

            // Copy contents of the page object to our array, converting to item objects
            int count = ElrolorRfidApp.javascript().getIntReturned(true,ElrolorRfidApp.javascript().callInstanceFunction(v8Object,"getCount",true));
            for ( int i=0; i<count; ++i ) {
                V8Object item = ElrolorRfidApp.javascript().getObjectReturned(true,ElrolorRfidApp.javascript().callInstanceFunction(v8Object,"getItem",true,i));
                arr.push(item);
                // The JS array keeps its own reference to the item, so the Java handle can be
                // dropped right after the push.
                item.release();
                }
            }

        // Convert item objects to list items
        List<StaticListItem> itemList = new ArrayList<>();
        // The loop index is the array index, which is also the position the row's handlers use
        // later.
        for ( int i=0; i<arr.length(); ++i ) {
            V8Object itemObject = arr.getObject(i);
            StaticListItem item = itemFromObject(itemObject,i);
            // itemFromObject keeps no reference to the object, since handlers capture only the
            // position, so the handle is released at once.
            itemObject.release();
            // An item with an unknown type makes no row but still takes its array index, so
            // positions always refer to array indices.
            if ( item != null )
                itemList.add(item);
            }
        return itemList;
        }

    /**
     * Returns null, after reporting a JavaScript error, when "type" is not one of the known kinds
     * or is missing.
     */
    private StaticListItem itemFromObject( V8Object itemObject, int itemPosition ) {
        StaticListItem item = null;
        String itemType = ElrolorRfidApp.javascript().getString(itemObject,"type");
        String title = ElrolorRfidApp.javascript().getString(itemObject,"title");
        String titleIcon = ElrolorRfidApp.javascript().getString(itemObject,"titleIcon");
        // String.valueOf turns a missing type into "null", which falls to the default case instead
        // of making the switch throw.
        switch ( String.valueOf(itemType) ) {

            case "category":
                item = new StaticListItem_Category(title,titleIcon);
                break;

            case "action":
                // Handlers capture the index, not the object: the row built from arr[3] later
                // calls arr[3].click or arr[3].longClick, whatever object sits there at that
                // moment.
                item = new StaticListItem_Action(title,titleIcon)
                    .withDetails( ElrolorRfidApp.javascript().getString(itemObject,"details") )
                    .withDetailsButtonText( ElrolorRfidApp.javascript().getString(itemObject,"detailsButtonText") )
                    .withBold( ElrolorRfidApp.javascript().getBoolean(itemObject,"bold",false) )
                    .withAction( () -> this.callHandler(itemPosition,"click") )
                    .withLongClickAction( () -> this.callHandler(itemPosition,"longClick") );
                break;

            case "yesno": {
                // The two labels come from a two-string array; when no array is returned, both
                // labels are passed as null.
                V8Array choices = ElrolorRfidApp.javascript().getArray(itemObject,"choices",2,V8Value.STRING);
                item = new StaticListItem_YesNo(title,titleIcon)
                    .withDetails( ElrolorRfidApp.javascript().getString(itemObject,"details") )
                    .withDetailsButtonText( ElrolorRfidApp.javascript().getString(itemObject,"detailsButtonText") )
                    .withKey( ElrolorRfidApp.javascript().getString(itemObject,"key") )
                    .withInitialValue( ElrolorRfidApp.javascript().getBoolean(itemObject,"initialValue",false) )
                    .withNoOnLeft( ElrolorRfidApp.javascript().getBoolean(itemObject,"noOnLeft",false) )
                    .withAction( (checked) -> this.callHandler(itemPosition,"action",checked) )
                    .withChoices( choices!=null ? choices.getString(0) : null, choices!=null ? choices.getString(1) : null );
                // The choices handle is released only after both strings have been read from it.
                Javascript.releaseIfV8Object(choices);
                }
                break;

            case "slider":
                item = new StaticListItem_Slider(title,titleIcon)
                    .withDetails( ElrolorRfidApp.javascript().getString(itemObject,"details") )
                    .withDetailsButtonText( ElrolorRfidApp.javascript().getString(itemObject,"detailsButtonText") )
                    .withKey( ElrolorRfidApp.javascript().getString(itemObject,"key") )
                    .withInitialValue( ElrolorRfidApp.javascript().getDouble(itemObject,"initialValue",0) )
                    .withDisplayPercentage( ElrolorRfidApp.javascript().getBoolean(itemObject,"displayPercentage",false) )
                    .withAction( (value) -> this.callHandler(itemPosition,"action",value) );
                break;

            case "textedit":
                item = new StaticListItem_TextEdit(title,titleIcon)
                    .withDetails( ElrolorRfidApp.javascript().getString(itemObject,"details") )
                    .withDetailsButtonText( ElrolorRfidApp.javascript().getString(itemObject,"detailsButtonText") )
                    .withKey( ElrolorRfidApp.javascript().getString(itemObject,"key") )
                    .withMaxLinesDisplayed( ElrolorRfidApp.javascript().getInt(itemObject,"maxLinesDisplayed",0) )
                    .withHintText( ElrolorRfidApp.javascript().getString(itemObject,"hintText") )
                    .withHintTextColor( ElrolorRfidApp.javascript().getColor(itemObject,"hintTextColor",Color.parseColor("#888888")) )
                    .withInitialValue( ElrolorRfidApp.javascript().getString(itemObject,"initialValue") )
                    .withInputType( AppFunctions.getInputType( ElrolorRfidApp.javascript().getString(itemObject,"inputType") ) )
                    .withAction( (value) -> this.callHandler(itemPosition,"action",value) );
                break;

            case "choices": {
                StaticListItem_Choices choicesItem = new StaticListItem_Choices(title,titleIcon)
                    .withDetails( ElrolorRfidApp.javascript().getString(itemObject,"details") )
                    .withDetailsButtonText( ElrolorRfidApp.javascript().getString(itemObject,"detailsButtonText") )
                    .withKey( ElrolorRfidApp.javascript().getString(itemObject,"key") )
                    .withValues(ElrolorRfidApp.javascript().getLocalizedStringArray(itemObject.get("values")))
                    .withChoices(ElrolorRfidApp.javascript().getLocalizedStringArray(itemObject.get("choices")))
                    .withUseSegmentedControl(ElrolorRfidApp.javascript().getBoolean(itemObject,"useSegmentedControl",false))
                    .withAction( (index,value) -> this.callHandler(itemPosition,"action",index,value) );
                item = choicesItem;
                // An Integer selects by index and a String selects by value; any other type, or a
                // missing field, is not applied.
                Object initialSelection = itemObject.get("initialSelection");
                if ( initialSelection instanceof Integer )
                    choicesItem.withInitialSelection( (Integer) initialSelection );
                else if ( initialSelection instanceof String )
                    choicesItem.withInitialSelection( (String) initialSelection );
                }
                break;

            case "numberSpinner":
                // The defaults are a range of 0 to 100, step 1, initial value 0 and firstOnValue
                // 1.
                item = new StaticListItem_NumberSpinner(title,titleIcon)
                    .withDetails( ElrolorRfidApp.javascript().getString(itemObject,"details") )
                    .withDetailsButtonText( ElrolorRfidApp.javascript().getString(itemObject,"detailsButtonText") )
                    .withKey( ElrolorRfidApp.javascript().getString(itemObject,"key") )
                    .withInitialValue( ElrolorRfidApp.javascript().getInt(itemObject,"initialValue",0) )
                    .withStep( ElrolorRfidApp.javascript().getInt(itemObject,"step",1) )
                    .withMinValue( ElrolorRfidApp.javascript().getInt(itemObject,"min",0) )
                    .withMaxValue( ElrolorRfidApp.javascript().getInt(itemObject,"max",100) )
                    .withFirstOnValue( ElrolorRfidApp.javascript().getInt(itemObject,"firstOnValue",1) )
                    .withZeroIsOff( ElrolorRfidApp.javascript().getBoolean(itemObject,"zeroIsOff",false) )
                    .withAction( (value) -> this.callHandler(itemPosition,"action",value) );
                break;

            default:
                // The error is reported and item stays null, so createListItems skips the entry.
                ElrolorRfidApp.javascript().handleJsError("Unknown list type: "+itemType);
            }
        return item;
        }

    /**
     * Returns a fresh handle to the item at this array index, or null after reporting an error
     * when itemsObject is not an array.
     */
    private V8Object getItemObjectAtPosition( int itemPosition ) {
        // Returns item object, MUST BE RELEASED BY CALLER
        V8Array arr = ElrolorRfidApp.javascript().verifyArray(itemsObject,-1,V8Value.V8_OBJECT);
        if ( arr != null )
            return arr.getObject(itemPosition);
        ElrolorRfidApp.javascript().handleJsError("Can't get list item at position "+itemPosition);
        return null;
        }
    /**
     * Looks up the item's function named handlerName and calls it with args, for example a yesno
     * row passes its boolean state to "action"; an item with no such function is left alone.
     */
    private void callHandler( int itemPosition, String handlerName, Object... args ) {
        // Get the item at the specified position
        V8Object itemObject = getItemObjectAtPosition(itemPosition);
        if ( itemObject != null ) {
            // Get the appropriate handler function
            V8Function handler = ElrolorRfidApp.javascript().getFunction(itemObject.get(handlerName),false);
            if ( handler != null ) {
                // Call function
                ElrolorRfidApp.javascript().callFunction(handler,args);
                // Both the function handle and the item handle are released after the call.
                handler.release();
                }
            itemObject.release();
            }
        }

    //
    // Functions for JavaScript
    //

    public Object getItemsObject() {
        // Returns the stored handle itself; the page's getItems wraps it in a twin before giving
        // it to the script.
        return itemsObject;
        }
    public void setItemsObject( Object listItems ) {
        // The script keeps its own handle, so a twin is stored, and refresh rebuilds the rows from
        // the new items.
        Javascript.releaseIfV8Object(itemsObject);
        itemsObject = Javascript.twinIfV8Object(listItems);
        refresh();
        }
    public void addItem( V8Object item, int position ) {
        // The new row's handlers look up this position in the item array when they fire. The
        // script puts the item into its own items array; an array built here from getCount and
        // getItem gets it now.
        V8Array arr = ElrolorRfidApp.javascript().verifyArray(itemsObject,-1,V8Value.V8_OBJECT);
        // A position at or past the end gives null here, so the splice below appends: with length
        // 3 and position 5, splice(5,0,item) puts the item at index 3.
        Object itemAtPosition = ( arr != null && position < arr.length() ) ? arr.get(position) : null;
        // When the same object already sits at that position, the script has inserted it itself,
        // so it is not inserted a second time.
        if ( arr != null && !item.equals(itemAtPosition) ) {
            V8Array spliceArgs = new V8Array(ElrolorRfidApp.javascript().getRuntime()).push(position).push(0).push(item);
            arr.executeVoidFunction("splice",spliceArgs);
            spliceArgs.release();
            }
        // The element fetched for the comparison is released.
        Javascript.releaseIfV8Object(itemAtPosition);
        // The row is made with the same position, so its handlers point at the array index where
        // the item now is.
        StaticListItem listItem = itemFromObject(item,position);
        if ( listItem != null )
            addItem(listItem,position);
        }
    public Object getValuesObject() {
        // Converts the Java values from getValues into a V8 object for the script.
        return ElrolorRfidApp.javascript().v8ObjectFromObject(getValues(),null);
        }

    //
    // JavaScript Page definition
    //

    public static class _elrolor_ui_ListPage extends ElrolorRfidActivity._elrolor_ui_Page {
        /**
         * Resolves the activity linked to the page object; every method below goes through it.
         */
        public static ListActivity getListActivity( V8Object pageObject ) { return (ListActivity) Javascript.getAssociatedObject(pageObject); }
        /**
         * A twin is handed out, so the script's handle can be released without touching the
         * activity's own handle.
         */
        public Object getItems( V8Object self ) { return Javascript.twinIfV8Object(getListActivity(self).getItemsObject()); }
        public void setItems( V8Object self, Object items ) { getListActivity(self).setItemsObject(items); }
        public void addItem( V8Object self, V8Object item, int position ) { getListActivity(self).addItem(item,position); }
        public void removeItem( V8Object self, int position ) { getListActivity(self).removeItem(position); }
        /**
         * With itemsObject cleared, createListItems rebuilds the array from getCount and getItem,
         * dropping any array set with setItems, and refresh then redraws the rows.
         */
        public void reload( V8Object self ) { ListActivity listActivity = getListActivity(self); Javascript.releaseIfV8Object(listActivity.itemsObject); listActivity.itemsObject=null; listActivity.createListItems(); listActivity.refresh(); }
        public Object getValues( V8Object self ) { return getListActivity(self).getValuesObject(); }
        public V8Object findGadget( V8Object self, String key ) {
            Gadget gadget = getListActivity(self).findGadget(key);
            // The script gets a twin of the gadget's object, or null when no gadget has that key.
            return gadget!=null ? gadget.getV8Object().twin() : null;
            }
        }
}
