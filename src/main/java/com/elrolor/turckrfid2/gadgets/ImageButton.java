/*
 * An image button gadget whose click and long-click script functions are stored as twinned handles
 * and called through the script runtime from Android listeners. The image loads at scale 1 into a
 * FIT_CENTER button, both when the view is configured and when it is set after creation. The
 * nested proxy exposes the image and both handlers to scripts, returning twins from the getters.
 */
package com.elrolor.turckrfid2.gadgets;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.elrolor.turckrfid2.Javascript;
import com.elrolor.turckrfid2.ElrolorRfidApp;

public class ImageButton extends Gadget
{
    @Override
    public void releaseJsObject() {
        // Releases the image and handler handles before the base class.
        Javascript.releaseIfV8Object(imageObject);
        Javascript.releaseIfV8Object(click);
        Javascript.releaseIfV8Object(longClick);
        super.releaseJsObject();
    }

    private Object imageObject;

    public Object getImageObject() {
        return imageObject;
    }

    public void setImageObject(Object image) {
        Javascript.releaseIfV8Object(imageObject);
        imageObject = Javascript.twinIfV8Object(image);
        if (view != null)
            updateImage();
    }

    @Override
    public View createView() {
        android.widget.ImageButton imageButton = new android.widget.ImageButton(gadgetContainerRelativeLayout.getContext(), null);
        // The handler field is read at click time, so a handler set after the view exists still
        // takes effect. With none set, the click does nothing.
        imageButton.setOnClickListener((view) -> {
            if (this.click != null)
                ElrolorRfidApp.javascript().callFunction((V8Function)this.click);
            });
        // Returning true consumes the long press, so Android fires no click after it.
        imageButton.setOnLongClickListener((view) -> {
            if (this.longClick != null)
                ElrolorRfidApp.javascript().callFunction((V8Function)this.longClick);
            return true; // Always consume the long click
        });
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return imageButton;
    }

    @Override
    protected void configureView() {
        super.configureView();
        updateImage();
    }

    private void updateImage() {
        // The scale factor is fixed at 1 here, unlike Image, which passes bitmapScaleFactor.
        ElrolorRfidApp.javascript().getImage(imageObject, 1, (Drawable drawable) -> {
            ((android.widget.ImageButton)view).setImageDrawable(drawable);});
    }

    private Object click;

    public Object getClick() {
        return click;
    }

    public void setClick(Object click) {
        // The old handle is released before the new one is stored, so replacing a handler does not
        // leave the previous twin held.
        Javascript.releaseIfV8Object(this.click);
        this.click = Javascript.twinIfV8Object(click);
    }

    private Object longClick;

    public Object getLongClick() {
        return longClick;
    }

    public void setLongClick(Object longClick)
    {
        Javascript.releaseIfV8Object(this.longClick);
        this.longClick = Javascript.twinIfV8Object(longClick);
    }

    public static class _elrolor_ui_Gadget_ImageButton extends Javascript.proxy {
        private ImageButton getImageButtonGadget(V8Object v8Object) {
            return (ImageButton)Javascript.getAssociatedObject(v8Object);
        }

        public Object getImage(V8Object gadget) {
            return Javascript.twinIfV8Object(getImageButtonGadget(gadget).getImageObject());
        }

        public void setImage(V8Object gadget, Object image) {
            getImageButtonGadget(gadget).setImageObject(image);
        }

        public Object getClick(V8Object gadget) {
            return Javascript.twinIfV8Object(getImageButtonGadget(gadget).getClick());
        }

        /**
         * Scripts pass functions, stored as Object and cast back to V8Function when the listener
         * calls them.
         */
        public void setClick(V8Object gadget, V8Function click) {
            getImageButtonGadget(gadget).setClick(click);
        }

        public Object getLongClick(V8Object gadget) {
            return Javascript.twinIfV8Object(getImageButtonGadget(gadget).getLongClick());
        }

        public void setLongClick(V8Object gadget, V8Function longClick) {
            getImageButtonGadget(gadget).setLongClick(longClick);
        }
    }
}
