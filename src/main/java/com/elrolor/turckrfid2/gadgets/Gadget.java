/*
 * Gadget is the base for views that script code places and styles inside a
 * GadgetContainerRelativeLayout. Script calls reach it through the _elrolor_ui_Gadget proxy, and
 * its setters store id, visibility, background color, position, size, padding and border. Once a
 * view exists, each setter re-runs either the background and padding update or layout. addToView
 * must run first: it builds the view through the subclass's createView, applies visibility and
 * styling, and hooks a layout listener that keeps position and size current. layout turns size
 * into LayoutParams and position into x and y through resolveOne. resolveOne reads dp integers or
 * objects with type, ratio, offset, at and relativeTo fields, and may measure against another
 * gadget's bounds.
 */
package com.elrolor.turckrfid2.gadgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.elrolor.turckrfid2.Cache;
import com.elrolor.turckrfid2.Javascript;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.ElrolorRfidUtil;
import com.elrolor.turckrfid2.activities.ElrolorRfidActivity;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiUiUtil;
import com.nordalio.api.Util;

/**
 * Subclasses supply the view through createView; they may also extend configureView and override
 * getPreferredCenter, which the "preferredCenter" alignment uses.
 */
public abstract class Gadget extends Javascript.AssociatedObject {
//////////////////////////////////////////////////////////////////////////////////////// static area

    //smaller bitmaps on displays whose short side is under 450 units
    public static final double bitmapScaleFactor =
            (UgiUiUtil.getDisplayWidthUnits() < UgiUiUtil.getDisplayHeightUnits() ? UgiUiUtil.getDisplayWidthUnits() : UgiUiUtil.getDisplayHeightUnits()) < 450 ? .85 : 1;

//////////////////////////////////////////////////////////////////////////////// instance variables

    private String   id;
    /**
     * Null until addToView; every setter checks it, so values set earlier are stored and only
     * applied when the view is configured.
     */
    protected View   view;
    /**
     * Non-null only while visibility is "hasHF" or "hasBarcode"; updateVisibility removes it
     * before choosing a new one, so at most one listener is registered per gadget.
     */
    private Ugi.ConnectionStateListener connectionStateListener;

    protected GadgetContainerRelativeLayout gadgetContainerRelativeLayout;
    /**
     * Read only by the "curve" named position and handed to resolveCurvePosition as is.
     */
    public    float                         curveRatio = -1;

    /**
     * Set true as the last step of addToView, so visibility changes made while configuring the
     * view do not post an extra layout.
     */
    private boolean  initialized                = false;
    private String   backgroundColor;
    private Object   visibility                 = true;
    /**
     * Each holds null, a plain value, or a V8 handle obtained through twinIfV8Object; the setters
     * release the previous handle before storing a new one, and releaseJsObject releases all four.
     */
    private Object   position,size,paddingObject,border;
    /**
     * Set when padding uses the -1 marker and cleared by layout once the view has a width, so the
     * edge padding is computed once per padding update.
     */
    private boolean  padToLeftRightEdge;

//////////////////////////////////////////////////////////////////////////////////////// lifecycle

    public Gadget() {
    }

    /**
     * Unregisters from Ugi and releases the held V8 handles before the superclass releases the
     * associated script object.
     */
    public void releaseJsObject() {
        removeConnectionStateListener();
        Javascript.releaseIfV8Object(position);
        Javascript.releaseIfV8Object(size);
        Javascript.releaseIfV8Object(paddingObject);
        Javascript.releaseIfV8Object(border);
        super.releaseJsObject();
    }
    /**
     * Nulls the field after removing it, so repeated calls, as from updateVisibility and then
     * releaseJsObject, remove the listener only once.
     */
    private void removeConnectionStateListener() {
        if (connectionStateListener != null) {
            Ugi.getSingleton().removeConnectionStateListener(connectionStateListener);
            connectionStateListener = null;
        }
    }

//////////////////////////////////////////////////////////////////////////////////// view setup

    protected abstract View createView();

    protected boolean isInitialized() { return initialized; }

    /**
     * Order matters: the view must exist and be in the container before configureView styles it.
     * initialized is set last. The listener is added after the first configuration, so every later
     * layout pass of the view re-runs layout.
     */
    public void addToView(GadgetContainerRelativeLayout gadgetContainerRelativeLayout) {
        this.gadgetContainerRelativeLayout = gadgetContainerRelativeLayout;
        view = createView();
        gadgetContainerRelativeLayout.addView(view);
        configureView();
        //initial child layout can happen before parents layout,
        //in which case child layout is incorrect, so we update our child layout when parent has layout.
        // The listener fires on every layout pass of this view, and layout() is posted 1 ms later
        // instead of being run inside the callback. Changes that need a new layout (params,
        // padding) then happen outside the pass that reported the change.
        view.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)-> Util.runOnMainThreadDelayed(1, this::layout));
        initialized = true;
    }

    /**
     * Visibility runs before styling; both read the fields that setters may have filled before the
     * view existed.
     */
    protected void configureView() {
        updateVisibility();
        updateBackgroundColorAndBorderAndPadding();
    }

//////////////////////////////////////////////////////////////////////////////////// Id

    public String getId() { return id; }
    /**
     * resolveOne finds relativeTo targets by comparing against this id; this setter does not check
     * that ids are unique.
     */
    public void setId(String id) { this.id = id; }

//////////////////////////////////////////////////////////////////////////////////// visibility

    //visibility is either a Boolean or one of the strings "hasHF" / "hasBarcode"
    public Object getVisibility() { return visibility; }
    /**
     * Stored unconditionally; without a view it is applied later by configureView.
     */
    public void setVisibility(Object visibility) {
        this.visibility = visibility;
        if (view != null)
            updateVisibility();
    }
    /**
     * A Boolean maps straight to VISIBLE or GONE. A recognized string registers a connection-state
     * listener and also applies the current reader state at once, because the listener only fires
     * on later changes. Values that are neither Boolean nor String leave the view unchanged.
     */
    protected void updateVisibility() {
        removeConnectionStateListener();
        if (visibility instanceof Boolean)
            updateViewVisibility(((Boolean)visibility) ? View.VISIBLE : View.GONE);
        else if (visibility instanceof String) {
            switch ((String)visibility) {
                case "hasHF":
                    // The listener ignores the reported states and re-queries Ugi for HF reader
                    // presence on each change.
                    connectionStateListener = Ugi.getSingleton().addConnectionStateListener(states -> updateVisibility_hasHF());
                    updateVisibility_hasHF();
                    break;
                case "hasBarcode":
                    connectionStateListener = Ugi.getSingleton().addConnectionStateListener(states -> updateVisibility_hasBarcode());
                    updateVisibility_hasBarcode();
                    break;
                // Unknown strings are reported to the script error handler; no listener is
                // registered and the view keeps its current visibility.
                default:
                ElrolorRfidApp.javascript().handleJsError("Gadget.setVisibility: passed : " + ElrolorRfidApp.javascript().stringify(visibility));
                break;
            }
        }
    }
    private void updateVisibility_hasBarcode() { updateViewVisibility(Ugi.getSingleton().getHasBarcodeReader() ? View.VISIBLE : View.GONE); }
    private void updateVisibility_hasHF()      { updateViewVisibility(Ugi.getSingleton().getHasHfReader()      ? View.VISIBLE : View.GONE); }
    /**
     * Acts only on an actual change, so connection-state events that leave reader availability the
     * same cause no relayout.
     */
    private void updateViewVisibility(int newVisibility) {
        if (newVisibility != view.getVisibility()) {
            view.setVisibility(newVisibility);
            //if we have not finished initialization, position will be deferred.
            if (initialized)
                Util.runOnMainThreadDelayed(1, this::layout);
        }
    }
    /**
     * False before addToView, since there is no view yet.
     */
    public boolean isVisible() { return view != null && view.getVisibility() == View.VISIBLE; }

//////////////////////////////////////////////////////////////////////////////////// backgroundColor

    public String getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
        if (view != null)
            updateBackgroundColorAndBorderAndPadding();
    }

//////////////////////////////////////////////////////////////////////////////////// padding and border

    protected void updateBackgroundColorAndBorderAndPadding() {
        // 0, fully transparent in Android's ARGB encoding, is the fallback passed for a missing or
        // unusable color string.
        int backgroundColorValue = ElrolorRfidUtil.parseColorString(backgroundColor,0);
        int borderColor=0, borderWidth=0, borderRadius=0, borderPadding=0;
        int paddingLeft=0, paddingTop=0, paddingRight=0, paddingBottom=0;
        // Padding that fails verifyArray is reported there and leaves the padding 0.
        final V8Array array = ElrolorRfidApp.javascript().verifyArray(paddingObject, 4, 1);
        // Array order is left, top, right, bottom, in dp; without a usable array, padding stays 0
        // on all sides before border sizes are added.
        if (array != null) {
            paddingLeft   = array.getInteger(0);
            paddingTop    = array.getInteger(1);
            paddingRight  = array.getInteger(2);
            paddingBottom = array.getInteger(3);
            //special marker: -1 as left or right padding : pad L and R to layout edge.
            if (paddingLeft == -1 || paddingRight == -1) {
                // Only set here and only cleared in layout, so left and right padding are later
                // replaced by centering padding computed from the display width.
                padToLeftRightEdge = true;
                paddingLeft = paddingRight = 0;
            }
        }
        // The border adds its width and inner padding to each side. Example: padding [4,4,4,4] and
        // border {width:2, padding:3} give 4+2+3 = 9 dp per side. With the -1 marker, left and
        // right stay 0 and top and bottom are 9.
        if (border != null) {
            V8Object v8Border = ElrolorRfidApp.javascript().getObject(border);
            borderColor   = ElrolorRfidApp.javascript().getColor(v8Border,"color",Color.BLACK);
            borderWidth   = ElrolorRfidApp.javascript().getInt   (v8Border,"width",1);
            borderRadius  = ElrolorRfidApp.javascript().getInt   (v8Border,"cornerRadius", 0);
            borderPadding = ElrolorRfidApp.javascript().getInt   (v8Border,"padding", 0);
            //set paddingLeft and paddingRight unless special -1 marker is in effect.
            if (!padToLeftRightEdge) {
                paddingLeft  += borderWidth + borderPadding;
                paddingRight += borderWidth + borderPadding;
            }
            paddingTop    += borderWidth + borderPadding;
            paddingBottom += borderWidth + borderPadding;
        }
        Drawable drawable;
        // A stroked, rounded background is used only when the border color is nonzero; a border
        // whose color resolves to 0 still adds its width to the padding but draws as a plain
        // ColorDrawable.
        if (borderColor != 0) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(backgroundColorValue);
            // Radius and stroke are given in dp and converted to pixels; the stroke width is
            // truncated to int.
            gradientDrawable.setCornerRadius(UgiUiUtil.dpToPx(borderRadius));
            gradientDrawable.setStroke((int)UgiUiUtil.dpToPx(borderWidth),borderColor);
            drawable = gradientDrawable;
        }
        else {
            ColorDrawable colorDrawable = new ColorDrawable();
            colorDrawable.setColor(backgroundColorValue);
            drawable = colorDrawable;
        }
        view.setBackground(drawable);
        // All four paddings are dp values converted to pixels and truncated.
        view.setPadding((int)UgiUiUtil.dpToPx(paddingLeft),(int)UgiUiUtil.dpToPx(paddingTop),(int)UgiUiUtil.dpToPx(paddingRight),(int)UgiUiUtil.dpToPx(paddingBottom));
    }

    /**
     * Returns the held value itself; the proxy getter wraps it with twinIfV8Object before giving
     * it to script.
     */
    public Object getPosition() { return position; }
    /**
     * Releases the old handle before storing a twin of the new one; if the view exists the gadget
     * is laid out again at once.
     */
    public void setPosition(Object position) {
        Javascript.releaseIfV8Object(this.position);
        this.position = Javascript.twinIfV8Object(position);
        if (view != null)
            layout();
    }
    public Object getSize() { return size; }
    /**
     * Same handle handling as setPosition; size changes also re-run the whole layout.
     */
    public void setSize(Object size) {
        Javascript.releaseIfV8Object(this.size);
        this.size = Javascript.twinIfV8Object(size);
        if (view != null)
            layout();
    }
    public Object getPaddingObject() { return paddingObject; }
    /**
     * Padding only affects the background and padding update, not layout, so no relayout is
     * started here.
     */
    public void setPaddingObject(Object padding) {
        Javascript.releaseIfV8Object(this.paddingObject);
        this.paddingObject = Javascript.twinIfV8Object(padding);
        if (view != null)
            updateBackgroundColorAndBorderAndPadding();
    }
    public Object getBorder() { return border; }
    /**
     * A new border changes drawable and padding together, so the same update as padding and color
     * runs.
     */
    public void setBorder(Object border) {
        //we release twin
        Javascript.releaseIfV8Object(this.border);
        this.border = Javascript.twinIfV8Object(border);
        if (view != null)
            updateBackgroundColorAndBorderAndPadding();
    }

//////////////////////////////////////////////////////////////////////////////////// position

    public String getPositionTypeForSizing() {
        // Array or object positions report the default name "bottom.middle" instead of their own
        // value.
        return getPosition() instanceof String ? (String) getPosition() : "bottom.middle";
    }

    //resolves a named position ("curve", "bottom.center", "bottom.left", "bottom.right") to the point the view lands on.
    public PointF resolveStringPosition(String positionDeclaration) {
        float x, y;
        switch (positionDeclaration) {
            case "curve":
                // Only this case uses curveRatio; the container maps it to a point.
                PointF p = gadgetContainerRelativeLayout.resolveCurvePosition(curveRatio);
                x = p.x;
                y = p.y;
                break;
            case "bottom.center":
                x = gadgetContainerRelativeLayout.resolveProportionalX(0.5);
                y = gadgetContainerRelativeLayout.resolveProportionalY(0.88);
                break;
            case "bottom.left":
                x = gadgetContainerRelativeLayout.resolveProportionalX(0.2);
                y = gadgetContainerRelativeLayout.resolveProportionalY(0.88);
                break;
            case "bottom.right":
                x = gadgetContainerRelativeLayout.resolveProportionalX(0.8);
                y = gadgetContainerRelativeLayout.resolveProportionalY(0.88);
                break;
            default:
                // Unknown names are reported and start from 0,0, which is still shifted by the
                // preferred center below.
                x = y = 0;
                ElrolorRfidApp.javascript().handleJsError("unknown string position: " + positionDeclaration);
                break;
        }
        float resolvedCenterX = resolveOne("parent",0,x,"preferredCenter",null,false);
        float resolvedY       = resolveOne("parent",0,y,"preferredCenter",null,true);
        return new PointF(resolvedCenterX,resolvedY);
    }

    //a component is either an integer (dp) or an object describing a relative position.
    private float resolveOne(Object positionComponent, boolean vertical) {
        if (positionComponent instanceof Integer)
            return UgiUiUtil.dpToPx((Integer) positionComponent);
        if (positionComponent instanceof V8Object) {
            V8Object v8Component = (V8Object) positionComponent;
            String relativeToType=null;
            double relativeRatio=0;
            int    effectiveOffset=0;
            String viewAlignment=null;
            String relativeToId=null;
            Gadget relativeToGadget = null;
            relativeToType   = ElrolorRfidApp.javascript().getString(v8Component, "type");
            relativeRatio    = ElrolorRfidApp.javascript().getDouble(v8Component, "ratio", 0);
            effectiveOffset  = ElrolorRfidApp.javascript().getInt(v8Component, "offset", 0);
            // "offset" wins; "value" is read only when offset is 0 or absent, so {offset:0,
            // value:5} resolves with 5.
            if (effectiveOffset == 0)
                effectiveOffset  = ElrolorRfidApp.javascript().getInt(v8Component, "value", 0);
            viewAlignment    = ElrolorRfidApp.javascript().getString(v8Component, "at");
            relativeToId     = ElrolorRfidApp.javascript().getString(v8Component, "relativeTo");
            // Searches all live Gadget objects for a matching id; when none matches, the error is
            // reported and the gadget stays null, which leaves relative types at base 0.
            if (relativeToId != null) {
                final String candidateId = relativeToId;
                relativeToGadget = Javascript.iterateJavaObjects(Gadget.class, (gadget) -> candidateId.equals(((Gadget)gadget).id) ? gadget : null);
                if (relativeToGadget == null)
                    ElrolorRfidApp.javascript().handleJsError("relativeTo not found: " + relativeToId);
            }
            // The offset is converted from dp to pixels here, while the ratio is passed through
            // unchanged.
            return resolveOne(relativeToType,relativeRatio,UgiUiUtil.dpToPx(effectiveOffset),viewAlignment,relativeToGadget,vertical);
        }
        return 0;
    }

    /**
     * Picks a base coordinate by type, adds the pixel offset and then applies alignment.
     * "before"/"left" take the target's leading edge and default to aligning this view's far edge
     * there. "below"/"right" take the trailing edge. Example: target left 100, right 300, type
     * "right", offset 8 dp at density 2 gives 300+16 = 316.
     */
    private float resolveOne(String relativeToType, double relativeRatio, float effectiveOffset, String viewAlignment, Gadget relativeToGadget, boolean vertical) {
        float intermediateResult = 0;
        if (relativeToType == null)
            ElrolorRfidApp.javascript().handleJsError("gadget position: no type");
        else switch (relativeToType) {
            case "absolute":
            case "parent":
                intermediateResult = vertical ? gadgetContainerRelativeLayout.resolveProportionalY(relativeRatio) : gadgetContainerRelativeLayout.resolveProportionalX(relativeRatio);
                intermediateResult += effectiveOffset;
                break;
            case "before":
            case "left":
                // Example for "before": target left 100, this view 80 wide, offset 0: base 100,
                // default "right" alignment gives 20, so this view ends where the target starts.
                if (relativeToGadget != null) {
                    Rect r = relativeToGadget.getViewBounds();
                    intermediateResult = vertical ? r.top : r.left;
                    intermediateResult += effectiveOffset;
                    if (viewAlignment == null)
                        viewAlignment = "right";
                }
                break;
            // Same base as "before" but with no default alignment, so the leading edges line up
            // unless "at" says otherwise.
            case "align":
                if (relativeToGadget != null) {
                    Rect r = relativeToGadget.getViewBounds();
                    intermediateResult = vertical ? r.top : r.left;
                    intermediateResult += effectiveOffset;
                }
                break;
            case "center":
                if (relativeToGadget != null) {
                    Rect r = relativeToGadget.getViewBounds();
                    // Integer Rect math: left 100 and right 301 give a midpoint of 200; the
                    // default "center" alignment then centers this view on it.
                    intermediateResult = vertical ? (r.top + r.bottom)/2 : (r.left + r.right)/2;
                    intermediateResult += effectiveOffset;
                    if (viewAlignment == null)
                        viewAlignment = "center";
                }
                break;
            case "below":
            case "right":
                if (relativeToGadget != null) {
                    Rect r = relativeToGadget.getViewBounds();
                    intermediateResult = vertical ? r.bottom : r.right;
                    intermediateResult += effectiveOffset;
                }
                break;
            // Unknown types are reported and use base 0, but the alignment step below still runs.
            default:
                ElrolorRfidApp.javascript().handleJsError("gadget position: unknown type: " + relativeToType);
                break;
        }
        intermediateResult = resolveOneAt(viewAlignment,intermediateResult,vertical);
        return intermediateResult;
    }
    /**
     * Alignment uses this view's current measured size, which is 0 before the first layout pass;
     * the layout listener re-runs layout once sizes are known, so the offset corrects itself.
     */
    public float resolveOneAt(String viewAlignment, float intermediateResult, boolean vertical) {
        //viewAlignment and intermediateResult are now determined.
        //next step is to offset intermediateResult by whatever math viewAlignment indicates.
        if (viewAlignment != null) {
            switch (viewAlignment) {
                case "top":
                case "left":    //just an alias for top
                    break;
                case "center":
                    // The division is done on ints before the cast: a width of 101 subtracts 50.
                    intermediateResult -= (float)((vertical ? view.getHeight() : view.getWidth())/2);
                    break;
                case "right":
                case "bottom":  //just an alias for right.
                    intermediateResult -= vertical ? view.getHeight() : view.getWidth();
                    break;
                case "preferredCenter":
                    // Uses the subclass's preferred center, which by default is the middle of the
                    // view.
                    PointF preferredCenter = getPreferredCenter();
                    intermediateResult -= vertical ? preferredCenter.y : preferredCenter.x;
                    break;
                default:
                    ElrolorRfidApp.javascript().handleJsError("gadget position: unknown at: " + viewAlignment);
                    break;
            }
        }
        //if viewAlignment is "center", then decrement by width/2.
        //if viewAlignment is "right", then decrement by width.
        return intermediateResult;
    }

//////////////////////////////////////////////////////////////////////////////////// size

    // resolves a width or height from "ratio" and "units"; falls back to preferredSize when neither is set.
    protected float resolveWidthOrHeight(Object widthOrHeight, boolean vertical, float preferredSize) {
        // Example: {ratio:0.5, units:10} resolves to resolveProportionalX(0.5) plus 10 dp in
        // pixels. When both are 0 or missing, or the value is not an object, preferredSize is
        // returned.
        float resolvedSize = preferredSize;
        V8Object v8Object = ElrolorRfidApp.javascript().getObject(widthOrHeight);
        if (v8Object != null) {
            double ratio=ElrolorRfidApp.javascript().getDouble(v8Object, "ratio", 0);
            double units=ElrolorRfidApp.javascript().getDouble(v8Object, "units", 0);
            if (ratio != 0 || units != 0) {
                resolvedSize = vertical ? gadgetContainerRelativeLayout.resolveProportionalY(ratio) : gadgetContainerRelativeLayout.resolveProportionalX(ratio);
                resolvedSize += UgiUiUtil.dpToPx((float) units);
            }
        }
        return resolvedSize;
    }

//////////////////////////////////////////////////////////////////////////////////// layout


    protected PointF getPreferredCenter() {
        // Integer division: a 101 x 51 view gives center (50, 25).
        return new PointF(view.getWidth() / 2, view.getHeight() / 2);
    }

    /**
     * A string is a named position; an array gives x from element 0 and y from element 1. Anything
     * else places the view at 0,0.
     */
    protected PointF resolvePosition() {
        PointF result;
        if (position instanceof String)
            result = resolveStringPosition((String)position);
        else {
            // Each component is a dp integer or an object, as resolveOne takes them.
            final V8Array v8Array = ElrolorRfidApp.javascript().verifyArray(position, 2, -1);
            if (v8Array != null) {
                Object componentX = v8Array.get(0);
                Object componentY = v8Array.get(1);
                result = new PointF(resolveOne(componentX,false),resolveOne(componentY,true));
                // Elements read from the array are released once used, so only the stored position
                // handle stays held.
                Javascript.releaseIfV8Object(componentX);
                Javascript.releaseIfV8Object(componentY);
            }
            else
                result = new PointF(0,0);
        }
        return result;
    }

    /**
     * Each component goes through the same resolveOne as positions, so {type:"parent", ratio:1}
     * gives the container's full extent. Only a null element keeps WRAP_CONTENT; other values that
     * resolve to 0 give a size of 0. Results are truncated to int.
     */
    public RelativeLayout.LayoutParams resolveSize() {
        int w = RelativeLayout.LayoutParams.WRAP_CONTENT;
        int h = RelativeLayout.LayoutParams.WRAP_CONTENT;

        final V8Array v8Array = ElrolorRfidApp.javascript().verifyArray(size, 2, -1);
        if (v8Array != null) {
            Object componentW = v8Array.get(0);
            if (componentW != null) {
                w = (int) resolveOne(componentW,false);
                Javascript.releaseIfV8Object(componentW);
            }
            Object componentH = v8Array.get(1);
            if (componentH != null) {
                h = (int) resolveOne(componentH,true);
                Javascript.releaseIfV8Object(componentH);
            }
        }
        return new RelativeLayout.LayoutParams(w, h);
    }

    public void layout() {
        RelativeLayout.LayoutParams layoutParams = resolveSize();
        // The single gadget shown alone keeps its resolved width but wraps its height.
        if (this == gadgetContainerRelativeLayout.showOnlyOneGadget)
            layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        ViewGroup.LayoutParams existingLayoutParams = view.getLayoutParams();
        // setLayoutParams requests a new layout pass, which fires the layout listener again;
        // comparing first means a pass with unchanged size stops that cycle.
        if (layoutParams.width != existingLayoutParams.width || layoutParams.height != existingLayoutParams.height)
            view.setLayoutParams(layoutParams);

        // Splits the spare display width between left and right padding, any odd pixel going
        // right. Example: display 1080 px, view 601 px: spare 479, left 239, right 240.
        if (padToLeftRightEdge &&  view.getWidth() > 0) {
            padToLeftRightEdge = false;
            int left = (int) UgiUiUtil.getDisplayWidthPixels() - view.getWidth();
            int right = left - (left /2);
            left = left / 2;
            view.setPadding(left,view.getPaddingTop(),right,view.getPaddingBottom());
        }

        // Position is resolved after size and padding, since alignments subtract the view's
        // current size.
        PointF p = resolvePosition();

        //when only one gadget is shown, it goes to the top and all others are moved off screen
        if (gadgetContainerRelativeLayout.showOnlyOneGadget != null) {
            if (this == gadgetContainerRelativeLayout.showOnlyOneGadget) p.y = 0;
            else p.y = 10000;
        }
        positionView(p);
    }

//////////////////////////////////////////////////////////////////////////////////// view positioning

    public void positionView(PointF p) {
        // Coordinates are absolute pixels in the container; getViewBounds reads the same values,
        // so gadgets placed relative to this one follow it.
        view.setX(p.x);
        view.setY(p.y);
    }

    /**
     * Built from x, y and the current measured size, so it is a zero-size rect at the view's
     * origin before the view is measured.
     */
    public Rect getViewBounds() {
        return new Rect((int)view.getX(),(int)view.getY(),(int)(view.getX() + view.getWidth()),(int)(view.getY() + view.getHeight()));
    }

//////////////////////////////////////////////////////////////////////////////////// bitmap loading helpers

    public static void getBitmap(ElrolorRfidActivity activity, V8Object v8Object, String property, double scaleFactor, Cache.GetBitmapCompletion completion) {
        // Reads the image name from the given script object property and hands it to the string
        // overload.
        getBitmap(activity,ElrolorRfidApp.javascript().getString(v8Object,property), scaleFactor, completion);
    }

    public static void getBitmap(ElrolorRfidActivity activity, String imgFile, double scaleFactor, Cache.GetBitmapCompletion completion) {
        if (imgFile == null)
            completion.exec(null,"null");
        else if (imgFile.startsWith("@drawable/")) {
            String resourceName = imgFile.substring(10);
            int resourceId = activity.getResources().getIdentifier(resourceName, "drawable", activity.getPackageName());
            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), resourceId, null);
            // A missing resource is reported, and completion still runs, with a null bitmap and a
            // null message.
            if (bitmap == null)
                ElrolorRfidApp.javascript().handleJsError("can't load image resource: " + resourceName);
            else if (scaleFactor != 1.0)
                bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scaleFactor),(int)(bitmap.getHeight() * scaleFactor),false);
            completion.exec(bitmap,null);
        }
        else ElrolorRfidApp.cache().getBitmap(imgFile, scaleFactor, (r,m) -> {
            if (r != null)
                completion.exec(r,null);
            else
                completion.exec(null,m);
        });
    }

//////////////////////////////////////////////////////////////////////////////////// jsapi wrappers

    public static class _elrolor_ui_Gadget extends Javascript.proxy {
        /**
         * Casts whatever object Javascript associates with the script object; every proxy method
         * goes through here.
         */
        private Gadget getGadget(V8Object _this) { return (Gadget) Javascript.getAssociatedObject(_this); }
        public String getId(V8Object _this) {
            return getGadget(_this).getId();
        }
        public void setId(V8Object _this, String id) {
            getGadget(_this).setId(id);
        }
        public Object getVisibility(V8Object _this) { return getGadget(_this).getVisibility(); }
        public void setVisibility(V8Object _this, Object value) {
            getGadget(_this).setVisibility(value);
        }
        public boolean isVisible(V8Object _this) {
            return getGadget(_this).isVisible();
        }
        public String getBackgroundColor(V8Object _this) {
            return getGadget(_this).getBackgroundColor();
        }
        public void setBackgroundColor(V8Object _this, String backgroundColor) {
            getGadget(_this).setBackgroundColor(backgroundColor);
        }
        public Object getPosition(V8Object _this) {
            return Javascript.twinIfV8Object(getGadget(_this).getPosition());
        }
        public void setPosition(V8Object _this, Object position) {
            getGadget(_this).setPosition(position);
        }
        public Object getSize(V8Object _this) {
            return Javascript.twinIfV8Object(getGadget(_this).getSize());
        }
        public void setSize(V8Object _this, Object size) {
            getGadget(_this).setSize(size);
        }
        public Object getPadding(V8Object _this) {
            return Javascript.twinIfV8Object(getGadget(_this).getPaddingObject());
        }
        public void setPadding(V8Object _this, Object padding) {
            getGadget(_this).setPaddingObject(padding);
        }
        public Object getBorder(V8Object _this) {
            return Javascript.twinIfV8Object(getGadget(_this).getBorder());
        }
        public void setBorder(V8Object _this, Object border) {
            getGadget(_this).setBorder(border);
        }
    }
}
