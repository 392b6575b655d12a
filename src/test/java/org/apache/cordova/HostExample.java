package org.apache.cordova;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.ovcaudiorecord.OVCAudioRecord;
import org.apache.cordova.ovcsmsretriever.OVCSms;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Cordova's part for the two plugins: creates each one as PluginManager does and calls
 * execute for the calls that an app's JavaScript makes, printing every answer.
 * Run it with: mvn test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** Plays the web view: keeps and prints every answer that a plugin sends to one call. */
    public static class Answers extends CallbackContext {
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();

        public Answers(String action) {
            super(action, null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
            System.out.println(getCallbackId() + " <- " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage());
        }

        /** The n-th answer, waited for up to 10 s. */
        public PluginResult await(int n) throws InterruptedException {
            for (int i = 0; i < 1000 && results.size() < n; i++) {
                Thread.sleep(10);
            }
            return results.get(n - 1);
        }
    }

    /** Creates a plugin and initializes it as Cordova's PluginManager does. */
    public static <T extends CordovaPlugin> T create(T plugin, String service) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        plugin.privateInitialize(service, new CordovaInterfaceImpl(activity), null, new CordovaPreferences());
        return plugin;
    }

    public static Answers call(CordovaPlugin plugin, String action, Object... args) throws Exception {
        Answers answers = new Answers(action);
        plugin.execute(action, new JSONArray(args), answers);
        return answers;
    }

    /** The microphone hears a 440 Hz tone, one 20 ms frame of 160 samples each 20 ms. */
    public static void feedTone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int nSample = 0;

            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++, nSample++) {
                    audio[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * nSample / 8000));
                }
                try {
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }

    /** Sends the SMS_RETRIEVED broadcast as Play services does, and lets the receivers run. */
    public static void retrieved(int statusCode, String message) {
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void run() throws Exception {
        feedTone();
        OVCAudioRecord audio = create(new OVCAudioRecord(), "OVCAudioRecord");
        call(audio, "startRecordWithSettings", 1000).await(1);
        String sRecorded = call(audio, "fetchAudioWithSettings").await(1).getStrMessage();
        call(audio, "startPlayWithSettings", sRecorded).await(2);
        call(audio, "stopPlayWithSettings");

        OVCSms sms = create(new OVCSms(), "OVCSms");
        call(sms, "StartReception");
        ShadowLooper.idleMainLooper();
        String sCode = String.valueOf(10000 + (int) (Math.random() * 90000));
        System.out.println("SMS code sent: " + sCode);
        retrieved(CommonStatusCodes.SUCCESS, "<#> Your app code is: " + sCode + " FA+9qCX9VSu");
        call(sms, "StopReception");
    }
}
