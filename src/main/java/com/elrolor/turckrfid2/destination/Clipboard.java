/*
 * Puts the formatted tag list on the system clipboard as plain text when tags are sent as a batch.
 * It also offers static helpers to copy text to the clipboard and paste text from it. The pre-send
 * step and single-tag sends only report success or continue at once, so all the work happens in
 * sendTags.
 */
package com.elrolor.turckrfid2.destination;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

import com.eclipsesource.v8.V8Object;
import com.elrolor.turckrfid2.FoundTag;
import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.nordalio.api.Ugi;

import java.util.List;

public class Clipboard extends Destination {

    protected Clipboard(V8Object destinationObject) {
        super(destinationObject);
    }

    @Override
    public void beforeSendingTags(Context context, Runnable completion) {
        // Nothing to do.
        completion.run();
    }

    @Override
    public void sendTag(FoundTag tag, SendTagCompletion completion) {
        // Nothing to do.
        completion.exec(true, null, null, null, null, null, null);
    }

    @Override
    public void sendTags(List<FoundTag> tags, SendTagsCompletion completion) {
        // Tags are rendered with the "tagDataFormat" value read from the script's destination
        // object.
        String data = FoundTag.formatTags(tags,
                ElrolorRfidApp.javascript().getString(destinationObject, "tagDataFormat"));
        copyToClipboard(data);
        Ugi.log("Clipboard.sendTags: " + data);
        // Success is reported with a tag-count message and no queued-action data, so a clipboard
        // send is never queued for a retry.
        completion.exec(true, String.format(getString(R.string.ClipboardSentTags), tags.size()), null, null,
                null, null, null);
    }

    public static String pasteFromClipboard() {

        String text = null;

        ClipboardManager clipboard = (ClipboardManager)
                ElrolorRfidApp.app().getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard != null) {
            if (clipboard.hasPrimaryClip()) {
                ClipDescription description = clipboard.getPrimaryClipDescription();
                // Only plain-text clips are read and only the first item is taken. A missing
                // clipboard service, an empty clipboard or any other clip type leaves the result
                // null.
                if (description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                }
            }
        }

        return text;
    }

    public static void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager)
                ElrolorRfidApp.app().getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("Elrolor RFID", text);
            clipboard.setPrimaryClip(clip);
        }
    }
}
