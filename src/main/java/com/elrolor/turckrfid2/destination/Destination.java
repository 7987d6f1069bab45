package com.elrolor.turckrfid2.destination;

import android.content.Context;
import android.text.InputType;

import com.eclipsesource.v8.V8Object;
import com.elrolor.turckrfid2.FoundTag;
import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.nordalio.api.UgiUiUtil;

import java.util.Date;
import java.util.List;

/**
 * Base class for the places scanned tags are sent to, configured by a JavaScript destination
 * object. beforeSendingTags may prompt the user first. sendTag handles single tags and sendTags
 * handles the whole list.
 */
public abstract class Destination {

    /**
     * Picks the subclass from the "destination" string. A missing or unknown value is reported as
     * a JavaScript error and yields null, so callers must check for null.
     */
    public static Destination getDestination(V8Object destinationObject) {

        String destination = ElrolorRfidApp.javascript().getString(destinationObject, "destination");
        if (destination == null) {
            ElrolorRfidApp.javascript().handleJsError("destination required");
            return null;
        }

        switch (destination) {
            case "http":
                return new Http(destinationObject);
            case "email":
                return new Email(destinationObject);
            case "clipboard":
                return new Clipboard(destinationObject);
            default:
                ElrolorRfidApp.javascript().handleJsError("unknown destination: " + destination);
                return null;
        }
    }

    protected Destination(V8Object destinationObject) {
        // twin() takes a separate handle to the same JavaScript object, so it stays valid after
        // the caller releases its own. It must be released through releaseJsObjects.
        this.destinationObject = destinationObject.twin();
    }

    public void releaseJsObjects() {
        destinationObject.release();
    }

    public interface SendTagCompletion {
        /**
         * exec
         * @param success true or false
         * @param error If success is false, the error to display.
         * @param resultPageLabel Label to display for URL of result page. May be null.
         * @param resultPageDetail Detail to display for URL of result page. May be null.
         * @param resultText Text to display from the response. May be null. Typically, only text, html,
         *                   or url will be set.
         * @param resultHtml Html to display from the response. May be null. Typically, only text, html,
         *                   or url will be set.
         * @param resultUrl URL to a result page to display from the response. May be null. Typically,
         *                  only text, html, or url will be set.
         */
        void exec(boolean success,
                  String error,
                  String resultPageLabel,
                  String resultPageDetail,
                  String resultText,
                  String resultHtml,
                  String resultUrl);
    }

    public interface SendTagsCompletion {
        /**
         * exec
         * @param success true or false
         * @param error If success is false, the error to display; otherwise the text to display.
         *              May be null.
         * @param resultHtml Html to display from the response. May be null.
         * @param resultUrl URL to a result page to display from the response. May be null.
         * @param queuedActionClassName Name of the class to pass to UgiQueuedActions.add() if this
         *                              send is queued to try again later. May be null.
         * @param queuedActionMethodName Name of the method to call for a queued send.
         * @param queuedActionData Data for a queued send, or null if the send should not be queued.
         */
        void exec(boolean success,
                  String error,
                  String resultHtml,
                  String resultUrl,
                  String queuedActionClassName,
                  String queuedActionMethodName,
                  Object queuedActionData);
    }

    public abstract void beforeSendingTags(Context context, Runnable completion);
    public abstract void sendTag(FoundTag tag, SendTagCompletion completion);
    public abstract void sendTags(List<FoundTag> tags, SendTagsCompletion completion);

    /**
     * Set once at construction, so every time placeholder in one run resolves to the same instant.
     */
    protected final Date startTime = new Date();

    protected final V8Object destinationObject;

    /**
     * Set by doBeforeSendingTagsExtraParameter. A null name means there is no extra parameter, and
     * the value is read only when the name is set.
     */
    protected String extraParameterName;
    protected String extraParameterValue;

    protected void doBeforeSendingTagsExtraParameter(Context context, String settingsTitle,
                                                     Runnable completion) {

        final String extraParameter = ElrolorRfidApp.javascript().getString(destinationObject, "extraParameter");
        // Cleared so that a parameter from an earlier prompt is not reused.
        if (extraParameter == null) {
            extraParameterName = null;
            completion.run();
            return;
        }

        // Format: name|prompt|choice1,choice2,...
        String[] parsedExtraParameter = extraParameter.split("\\|");
        // For example, "site|Pick a site|A,B" gives the name "site", the prompt "Pick a site" and
        // the choices A and B. "site" alone gives the default prompt and free text input.
        // "site||A,B" keeps the default prompt but offers choices.
        final String name = parsedExtraParameter[0];
        String message = String.format(getString(R.string.HttpExtraParameterPrompt), name);
        String[] choices = null;
        if (parsedExtraParameter.length > 1) {
            if (parsedExtraParameter[1].length() > 0) {
                message = parsedExtraParameter[1];
            }

            if (parsedExtraParameter.length > 2) {
                choices = parsedExtraParameter[2].split(",");
            }
        }

        // completion runs only from these callbacks, that is, once the user has picked or typed a
        // value.
        if (choices != null) {
            UgiUiUtil.showChoices(
                    context, choices, -1,
                    message, null,
                    "", true,
                    (choice, value) -> {
                        // Name and value are always assigned together, so they stay paired.
                        extraParameterName = name;
                        extraParameterValue = value;
                        completion.run();
                    }, null, null);
        }
        else {
            UgiUiUtil.showTextInput(
                    context, settingsTitle,
                    message, "", "",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT,
                    null, false,
                    (value, restart) -> {
                        extraParameterName = name;
                        extraParameterValue = value;
                        completion.run();
                    }, null, null);
        }
    }

    /**
     * Resolves against the application context, so no Activity is needed.
     */
    protected String getString(int resourceId) {
        return ElrolorRfidApp.app().getString(resourceId);
    }
}
