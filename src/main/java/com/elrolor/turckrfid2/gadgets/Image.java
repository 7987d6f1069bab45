/*
 * An image gadget that shows a script-supplied picture in an ImageView. The picture value is held
 * as its own twinned handle and loaded with the gadget's bitmapScaleFactor when the view is
 * configured, or at once on set if the view already exists. The nested proxy lets scripts read and
 * write the image.
 */
package com.elrolor.turckrfid2.gadgets;

import android.view.View;
import android.widget.ImageView;

import com.eclipsesource.v8.V8Object;
import com.elrolor.turckrfid2.Javascript;
import com.elrolor.turckrfid2.ElrolorRfidApp;

public class Image extends Gadget {
	@Override
	public void releaseJsObject() {
		// The image handle is released before the base class releases its own.
		Javascript.releaseIfV8Object(imageObject);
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
		return new ImageView(gadgetContainerRelativeLayout.getContext(), null);
	}

	@Override
	protected void configureView() {
		super.configureView();
		updateImage();
	}

	private void updateImage() {
		ElrolorRfidApp.javascript().getImage(imageObject, bitmapScaleFactor, ((ImageView)view)::setImageDrawable);
	}

    public static class _elrolor_ui_Gadget_Image extends Javascript.proxy {
        private Image getImageGadget(V8Object v8Object) {
            return (Image)Javascript.getAssociatedObject(v8Object);
        }

        public Object getImage(V8Object gadget) {
            // Returns a fresh twin so the script side holds a handle separate from the gadget's.
            return Javascript.twinIfV8Object(getImageGadget(gadget).getImageObject());
        }

        public void setImage(V8Object gadget, Object image) {
            getImageGadget(gadget).setImageObject(image);
        }
    }
}
