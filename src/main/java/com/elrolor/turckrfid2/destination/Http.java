/*
 * Sends tag data to an HTTP URL taken from settings, choosing by the script's "whenToSend" value:
 * one POST per tag as tags arrive, or one POST of the whole formatted list. In per-tag mode,
 * sendTag fills the EPC, USER, TID and LOCATION tokens into the URL and counts requests started,
 * pending and successful. sendTags then reports a summary once nothing is pending, waiting through
 * a stored runnable if responses are still outstanding. In batch mode, sendTags posts once and, on
 * failure, returns the URL and data for sendQueued to retry. A successful response may carry JSON
 * whose "text", "html" or "url" field is passed on for display.
 */
package com.elrolor.turckrfid2.destination;

import android.content.Context;
import android.util.Patterns;

import com.eclipsesource.v8.V8Object;
import com.elrolor.turckrfid2.FoundTag;
import com.elrolor.turckrfid2.R;
import com.elrolor.turckrfid2.ElrolorRfidApp;
import com.elrolor.turckrfid2.ElrolorRfidUtil;
import com.elrolor.turckrfid2.UgiLocation;
import com.elrolor.turckrfid2.UgiQueuedActions;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiServer;
import com.nordalio.api.Util;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Http extends Destination {

    /**
     * True only when "whenToSend" is exactly "each". Any other value, or none, selects batch mode.
     */
    private final boolean eachTag;

    /**
     * numSendTag counts requests started, numSendTagSuccesses those that returned HTTP 200, and
     * numSendTagPending those still waiting for a response. All three add up over the life of this
     * instance.
     */
    private int numSendTag;
    private int numSendTagSuccesses;
    private int numSendTagPending;
    /**
     * Set by sendTags while responses are outstanding. The callback that brings the pending count
     * to zero runs it and then clears it.
     */
    private Runnable sendTagNoneSendingCompletion;

    protected Http(V8Object destinationObject) {
        super(destinationObject);
        eachTag = "each".equals(
                ElrolorRfidApp.javascript().getString(destinationObject, "whenToSend"));
    }

    @Override
    public void beforeSendingTags(Context context, Runnable completion) {
        doBeforeSendingTagsExtraParameter(context, getString(R.string.ScanConfigureHttpTitle), completion);
    }

    @Override
    public void sendTag(FoundTag tag, SendTagCompletion completion) {

        // In batch mode this method sends nothing and never calls completion.
        if (eachTag) {

            String url = getUrl();

            String epc = (String) tag.jsonTag.get("epc");
            // Each token is replaced with the URL-encoded tag field. USER, TID and LOCATION stay
            // literally in the URL when the tag lacks that field.
            url = url.replaceAll("EPC", UgiServer.urlEncode(epc));

            String user = (String) tag.jsonTag.get("user");
            if (user != null) {
                url = url.replaceAll("USER", UgiServer.urlEncode(user));
            }

            String tid = (String) tag.jsonTag.get("tid");
            if (tid != null) {
                url = url.replaceAll("TID", UgiServer.urlEncode(tid));
            }

            if (tag.location != null) {
                url = url.replaceAll("LOCATION",
                        UgiServer.urlEncode(UgiLocation.getLatLongString(tag.location)));
            }

            // Both counters rise before the request starts, so a sendTags call made while the
            // request is in flight sees it as pending.
            ++numSendTag;
            ++numSendTagPending;

            Util.loadUrlToByteArray(
                    url,
                    "POST",
                    null,
                    "text/plain",
                    UgiServer.getSingleton().getTimeoutSeconds(),
                    (response, responseCode, message, headers) -> {

                        // The decrement comes first, so the pending check after completion already
                        // counts this response as finished.
                        --numSendTagPending;

                        String error = null;
                        boolean callSuccess = responseCode == HttpURLConnection.HTTP_OK;
                        String resultPageLabel = null;
                        String resultPageDetail = null;
                        String resultTextInResponse = null;
                        String resultHtmlInResponse = null;
                        String resultUrlInResponse = null;

                        if (callSuccess) {
                            ++numSendTagSuccesses;
                            Object jsonParseResult =
                                    ElrolorRfidApp.javascript().parseJSONString(Util.byteArrayToUTF8String(response));
                            // Only a JSON object is read. Label and detail are always taken. Text
                            // wins over html and html wins over url, so at most one of those three
                            // is set.
                            if (jsonParseResult != null && jsonParseResult instanceof V8Object) {
                                V8Object jsonSubmitResults = (V8Object)jsonParseResult;
                                resultPageLabel = ElrolorRfidApp.javascript().getString(jsonSubmitResults, "label");
                                resultPageDetail = ElrolorRfidApp.javascript().getString(jsonSubmitResults, "detail");
                                resultTextInResponse = ElrolorRfidApp.javascript().getString(jsonSubmitResults, "text");
                                if (resultTextInResponse == null) {
                                    resultHtmlInResponse =
                                            ElrolorRfidApp.javascript().getString(jsonSubmitResults, "html");
                                    if (resultHtmlInResponse == null) {
                                        resultUrlInResponse =
                                                ElrolorRfidApp.javascript().getString(jsonSubmitResults, "url");
                                    }
                                }
                                jsonSubmitResults.release();
                            }
                        }
                        else {
                            // Got back non-200 result from server. Use the response body as the error.
                            if (response != null && response.length > 0) {
                                // For a non-200 response, a non-empty body is used as the error
                                // text as it stands.
                                error = new String(response);
                            }
                            else {
                                // No response body; a response code of 0 means the connection was refused.
                                error = responseCode == 0 ? getString(R.string.ConnectionRefused) : message;
                                // With no body, code 0 gives the connection-refused text and any
                                // other code gives the HTTP message. Either is wrapped with the
                                // code in the send-error format.
                                error = String.format(Locale.getDefault(),
                                        getString(R.string.SendError),
                                        responseCode,
                                        error);
                            }
                        }

                        completion.exec(
                                responseCode == HttpURLConnection.HTTP_OK,
                                error,
                                resultPageLabel,
                                resultPageDetail,
                                resultTextInResponse,
                                resultHtmlInResponse,
                                resultUrlInResponse);

                        // If this was the last outstanding request and sendTags is waiting, the
                        // summary runs here. The runnable is then cleared so it runs only once.
                        if (numSendTagPending == 0 && sendTagNoneSendingCompletion != null) {
                            sendTagNoneSendingCompletion.run();
                            sendTagNoneSendingCompletion = null;
                        }
                    });
        }
    }

    private void sendTagsEachTagAllCompleted(SendTagsCompletion completion) {
        // Success is always true here; failures only change the message. For example, 5 sent with
        // 4 successes gives the some-failed text with 5 and 1.
        completion.exec(true,
            numSendTag == numSendTagSuccesses ?
                    String.format(getString(R.string.HttpSentTags), numSendTag) :
                    String.format(getString(R.string.HttpSentTagsSomeFailed),
                            numSendTag, (numSendTag - numSendTagSuccesses)),
            null, null,
            null, null, null);
    }

    @Override
    public void sendTags(List<FoundTag> tags, SendTagsCompletion completion) {

        if (eachTag) {
            // With nothing pending, the summary is reported at once; otherwise it is stored to run
            // later. A second call while requests are pending replaces the stored runnable.
            if (numSendTagPending == 0) {
                sendTagsEachTagAllCompleted(completion);
            }
            else {
                // Report once the pending sends have finished.
                sendTagNoneSendingCompletion = () -> {
                    sendTagsEachTagAllCompleted(completion);
                };
            }
        }
        else {
            String url = getUrl();
            // The batch body uses "tagDataFormat" and is posted through data.getBytes(), which
            // uses the platform default charset.
            String data = FoundTag.formatTags(tags,
                    ElrolorRfidApp.javascript().getString(destinationObject, "tagDataFormat"));

            Util.loadUrlToByteArray(
                    url,
                    "POST",
                    data.getBytes(),
                    "text/plain",
                    UgiServer.getSingleton().getTimeoutSeconds(),
                    (response, responseCode, message, headers) -> {
                        boolean callSuccess = false;
                        String resultText = null;
                        String resultHtml = null;
                        String resultUrl = null;
                        HashMap<String, String> queuedActionData = null;
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            callSuccess = true;
                            Object jsonParseResult =
                                    ElrolorRfidApp.javascript().parseJSONString(Util.byteArrayToUTF8String(response));
                            if (jsonParseResult != null && jsonParseResult instanceof V8Object) {
                                V8Object jsonSubmitResults = (V8Object)jsonParseResult;
                                resultText = ElrolorRfidApp.javascript().getString(jsonSubmitResults, "text");
                                if (resultText == null) {
                                    resultHtml =
                                            ElrolorRfidApp.javascript().getString(jsonSubmitResults, "html");
                                    if (resultHtml == null) {
                                        resultUrl =
                                                ElrolorRfidApp.javascript().getString(jsonSubmitResults, "url");
                                    }
                                }
                                jsonSubmitResults.release();
                            }
                            // If a 200 response supplies none of text, html or url, including when
                            // the body is not a JSON object, a sent-count message is made instead.
                            if (resultText == null &&
                                    resultHtml == null &&
                                    resultUrl == null) {
                                // Create an appropriate notification.
                                resultText = String.format(getString(R.string.HttpSentTags), tags.size());
                            }
                        } else {
                            // Code 0 is reported as connection refused. Otherwise a non-empty body
                            // is used as the text, or the code and message are formatted.
                            if (responseCode == 0) {
                                // A response code of 0 means the connection was refused.
                                resultText = ElrolorRfidApp.app().getString(R.string.ConnectionRefused);
                            }
                            else {
                                // Got back non-200 result from server. Get it as a String.
                                if (response != null && response.length > 0) {
                                    resultText = new String(response);
                                }
                                else {
                                    resultText = String.format(Locale.getDefault(),
                                            getString(R.string.SendError),
                                            responseCode,
                                            message);
                                }
                            }
                            // Only a failed batch send produces queued data. Its "url" and "data"
                            // keys are what sendQueued reads.
                            queuedActionData = new HashMap<>();
                            queuedActionData.put("url", url);
                            queuedActionData.put("data", data);
                        }
                        completion.exec(callSuccess,
                                resultText,
                                resultHtml,
                                resultUrl,
                                Http.class.getName(),
                                "sendQueued",
                                queuedActionData);
                    });
        }
    }

    private String getUrl() {
        // The URL comes from the settings entry "httpUrl", not from the script object. Its tokens
        // are replaced with the URL-encoded reader serial number and the times of startTime.
        String url = ElrolorRfidApp.settings().getDestinationEntry("httpUrl")
                .replaceAll("GROKKER_ID", UgiServer.urlEncode("" + Ugi.getSingleton().getReaderSerialNumber()))
                .replaceAll("LOCALTIME", UgiServer.urlEncode(ElrolorRfidUtil.getLocaltime(startTime)))
                .replaceAll("GMTTIME", UgiServer.urlEncode(ElrolorRfidUtil.getGmttime(startTime)));
        if (extraParameterName != null) {
            url = url + (url.indexOf('?') != -1 ? '&' : '?') + extraParameterName + "=" +
                    UgiServer.urlEncode(extraParameterValue);
        }
        return url;
    }

    public static void sendQueued(Object queuedActionData,
                                      UgiQueuedActions.QueuedActionCompletion completion) {
        // The retry reposts the stored URL and data, and reports only whether the server returned
        // 200.
        Map<String, String> data = (Map<String, String>) queuedActionData;
        Util.loadUrlToByteArray(data.get("url"),
                "POST",
                data.get("data").getBytes(),
                "text/plain",
                UgiServer.getSingleton().getTimeoutSeconds(),
                (response, responseCode, message, headers) -> {
                    completion.exec(responseCode == HttpURLConnection.HTTP_OK);
                });
    }

    public static boolean validateUrl(String url) {
        // Null or empty input is rejected before Android's WEB_URL pattern is matched against the
        // whole string.
        if (url == null || url.length() == 0) {
            return false;
        }
        return Patterns.WEB_URL.matcher(url).matches();
    }
}
