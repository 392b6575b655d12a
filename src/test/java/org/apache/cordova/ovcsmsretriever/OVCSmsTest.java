/*
 * Runs OVCSms through StartReception and StopReception as an app's JavaScript would, sending the
 * SMS_RETRIEVED broadcasts by hand and checking which call gets which answer. The code in SMS is
 * 52917, and a successful reception answers OK with that number alone as its text.
 */
package org.apache.cordova.ovcsmsretriever;

import static org.apache.cordova.HostExample.call;
import static org.apache.cordova.HostExample.retrieved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.api.CommonStatusCodes;

import org.apache.cordova.HostExample;
import org.apache.cordova.HostExample.Answers;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OVCSmsTest {
    private static final String SMS = "<#> Your app code is: 52917 FA+9qCX9VSu";

    private OVCSms sms;

    @Before
    public void setUp() {
        sms = HostExample.create(new OVCSms(), "OVCSms");
    }

    private Answers startReception() throws Exception {
        Answers receive = call(sms, "StartReception");
        // Idling the main looper lets the started Task's success listener run before the test
        // sends a broadcast.
        ShadowLooper.idleMainLooper();
        return receive;
    }

    /**
     * The status is compared by ordinal, because PluginResult keeps it as an int.
     */
    private static void assertAnswer(PluginResult.Status status, String message, PluginResult result) {
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    @Test
    public void retrievedSmsAnswersItsCode() throws Exception {
        Answers receive = startReception();
        assertTrue(receive.results.isEmpty());

        retrieved(CommonStatusCodes.SUCCESS, SMS);
        assertEquals(1, receive.results.size());
        assertAnswer(PluginResult.Status.OK, "52917", receive.results.get(0));
    }

    @Test
    public void smsTooShortToHoldACodeAnswersNothing() throws Exception {
        Answers receive = startReception();
        // Only three digits follow the text, too few for a code, so the call gets no answer.
        retrieved(CommonStatusCodes.SUCCESS, "<#> Your app code: 529");
        assertTrue(receive.results.isEmpty());
    }

    @Test
    public void timeoutAnswersTimeout() throws Exception {
        Answers receive = startReception();
        // A timeout answers OK, not ERROR, with the text TIMEOUT.
        retrieved(CommonStatusCodes.TIMEOUT, null);
        assertEquals(1, receive.results.size());
        assertAnswer(PluginResult.Status.OK, "TIMEOUT", receive.results.get(0));
    }

    @Test
    public void startWhileWaitingHandsTheCodeToTheNewCall() throws Exception {
        Answers first = startReception();
        Answers second = startReception();
        // A second start first answers the waiting call with NO_RESULT, and the code then goes
        // only to the new call.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), first.results.get(0).getStatus());

        retrieved(CommonStatusCodes.SUCCESS, SMS);
        assertEquals(1, first.results.size());
        assertEquals(1, second.results.size());
        assertAnswer(PluginResult.Status.OK, "52917", second.results.get(0));
    }

    @Test
    public void stopEndsWaitingAndAStartAfterItGetsTheCodeOnce() throws Exception {
        Answers first = startReception();
        // StopReception answers OK and ends the waiting call with NO_RESULT; a later SMS adds
        // nothing to that call.
        assertEquals(PluginResult.Status.OK.ordinal(), call(sms, "StopReception").await(1).getStatus());
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), first.results.get(0).getStatus());
        retrieved(CommonStatusCodes.SUCCESS, SMS);
        assertEquals(1, first.results.size());

        Answers again = startReception();
        retrieved(CommonStatusCodes.SUCCESS, SMS);
        // A start after the stop gets the code exactly once.
        assertEquals(1, again.results.size());
        assertAnswer(PluginResult.Status.OK, "52917", again.results.get(0));
    }
}
