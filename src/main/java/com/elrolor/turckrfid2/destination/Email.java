/*
 * Emails the formatted tag list through a server endpoint, after an optional prompt for an extra
 * parameter. sendTags builds the subject and body. sendEmail then checks the comma-separated
 * recipient list, and sendEmailLow posts to one address at a time, starting each request from the
 * previous one's callback. On failure, the recipient, subject and body are handed back as
 * queued-action data, so sendQueued can later resend with the same fields.
 */
package com.elrolor.turckrfid2.destination;

import android.content.Context;

import com.eclipsesource.v8.V8Object;
import com.elrolor.turckrfid2.FoundTag;
import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.ElrolorRfidUtil;
import com.elrolor.turckrfid2.UgiQueuedActions;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiServer;
import com.nordalio.api.Util;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Email extends Destination {

    private static final int ELROLOR_API_DEVELOPER_ID = 2;
    private static final String ELROLOR_API_DEVELOPER_KEY = "YOUR_API_DEVELOPER_KEY";

    protected Email(V8Object destinationObject) {
        super(destinationObject);
    }

    @Override
    public void beforeSendingTags(Context context, Runnable completion) {
        // Prompts for the script's "extraParameter", if one is set. Its name and value are stored
        // on the base class before completion runs, and sendTags reads them afterwards.
        doBeforeSendingTagsExtraParameter(context, getString(R.string.ScanConfigureEmailTitle), completion);
    }

    @Override
    public void sendTag(FoundTag tag, SendTagCompletion completion) {
        // Nothing to do.
        completion.exec(true, null, null, null, null, null, null);
    }

    @Override
    public void sendTags(List<FoundTag> tags, SendTagsCompletion completion) {
        String data = FoundTag.formatTags(tags,
                        ElrolorRfidApp.javascript().getString(destinationObject, "tagDataFormat"));
        // When set, the extra parameter is put in front of the data as a "name: value" line and a
        // blank line. For example, name "Bin" and value "7" give "Bin: 7", an empty line, then the
        // tag data.
        if (extraParameterName != null) {
            data = extraParameterName + ": " + extraParameterValue + "\n\n" + data;
        }
        final String recipient = ElrolorRfidApp.javascript().getString(destinationObject, "emailAddress");
        // Subject tokens are replaced in this order: the reader serial number, the local and GMT
        // time of startTime (set when this destination was built), and the tag count. For example,
        // "NUM_TAGS tags" with 3 tags becomes "3 tags".
        final String subject =
                ElrolorRfidApp.javascript().getString(destinationObject, "emailSubject")
                        .replaceAll("GROKKER_ID", "" + Ugi.getSingleton().getReaderSerialNumber())
                        .replaceAll("LOCALTIME", ElrolorRfidUtil.getLocaltime(startTime))
                        .replaceAll("GMTTIME", ElrolorRfidUtil.getGmttime(startTime))
                        .replaceAll("NUM_TAGS", "" + tags.size());
        final String body = data;
        // A null error from sendEmail means every recipient's request returned HTTP 200.
        sendEmail(recipient, subject, body, (error) -> {
            String resultTextInCompletion;
            HashMap<String,String> queuedActionData;
            if (error == null) {
                resultTextInCompletion = String.format(getString(R.string.EmailSentTags), tags.size(),
                        recipient);
                queuedActionData = null;
            }
            else {
                resultTextInCompletion = error;
                // Only a failed send carries queued data. Its three keys must match the ones
                // sendQueued reads back.
                queuedActionData = new HashMap<>();
                queuedActionData.put("recipient", recipient);
                queuedActionData.put("subject", subject);
                queuedActionData.put("body", body);
            }
            // The class and method names are always passed. A null data map, which happens on
            // success, marks the send as not to be queued.
            completion.exec(error == null, resultTextInCompletion, null, null,
                    Email.class.getName(), "sendQueued", queuedActionData);
        });
    }

    public static void sendQueued(Object queuedActionData,
                                      UgiQueuedActions.QueuedActionCompletion completion) {
        // The cast expects the map built in sendTags. The retry result is reduced to a boolean.
        Map<String,String> data = (Map<String, String>) queuedActionData;
        sendEmail(data.get("recipient"), data.get("subject"), data.get("body"), (error) -> {
            completion.exec(error == null);
        });
    }

    private static final String EMAIL_REGEX =
            "^[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$";

    public interface SendEmailCompletion {
        /**
         * exec
         * @param error null to indicate success, otherwise String containing error display to user.
         */
        void exec(String error);
    }

    public static void sendEmail(String userInputRecipients,
                                 String subject,
                                 String body,
                                 SendEmailCompletion completion) {

        // Invalid input returns the localized invalid-address message without making any network
        // request.
        String recipients[] = recipientsFromUserInput(userInputRecipients);
        if (recipients == null) {
            completion.exec(ElrolorRfidApp.app().getString(R.string.EmailInvalidAddress));
            return;
        }
        sendEmailLow(recipients, 0, subject, body, completion);
    }

    // Sends to one recipient at a time, continuing with the next on success.
    private static void sendEmailLow(String recipients[],
                                     int recipientIndex,
                                     String subject,
                                     String body,
                                     SendEmailCompletion completion) {
        // Each request posts the body as UTF-8, with the address, subject and developer
        // credentials URL-encoded into the query string. An encoding failure is caught below and
        // reported as the error.
        try {
            Util.loadUrlToByteArray(
                    UgiServer.getSingleton().getServerUrlBase() + "/misc/emailNoUser" +
                            "?address=" + UgiServer.urlEncode(recipients[recipientIndex]) +
                            "&subject=" + UgiServer.urlEncode(subject) +
                            "&apiDeveloperId=" + ELROLOR_API_DEVELOPER_ID +
                            "&apiDeveloperKey=" +
                            UgiServer.urlEncode(ELROLOR_API_DEVELOPER_KEY),
                    "POST",
                    body.getBytes("UTF-8"),
                    "application/text",
                    UgiServer.getSingleton().getTimeoutSeconds(),
                    (response, responseCode, message, headers) -> {
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            // The chain ends when the last index succeeds. For example, with two
                            // recipients, success at index 0 starts index 1, and success there
                            // reports null. A failure at any index stops the chain, so earlier
                            // recipients keep the message they already received.
                            if (recipientIndex == (recipients.length - 1)) {
                                completion.exec(null);
                            }
                            else {
                                sendEmailLow(
                                        recipients,
                                        recipientIndex + 1,
                                        subject,
                                        body,
                                        completion);
                            }
                        }
                        else {
                            // A response code of 0 is reported as connection refused. Any other
                            // non-200 code is formatted with the server's message.
                            completion.exec(
                                    responseCode == 0 ?
                                            ElrolorRfidApp.app().getString(R.string.ConnectionRefused) :
                                            String.format(Locale.getDefault(),
                                                    ElrolorRfidApp.app().getString(R.string.SendError),
                                                    responseCode, message));
                        }
                    });
        }
        catch (UnsupportedEncodingException e)
        {
            Ugi.log("sendEmail", e);
            completion.exec(e.getMessage());
        }
    }

    public static String[] recipientsFromUserInput(String userInputRecipients) {
        String[] recipients = userInputRecipients.split("\\s*,\\s*");
        for (String recipient : recipients) {
            if (!recipient.matches(EMAIL_REGEX)) {
                return null;
            }
        }
        return recipients;
    }
}
