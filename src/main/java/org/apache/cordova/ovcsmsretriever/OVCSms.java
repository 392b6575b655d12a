/*
 * Exposes Google's SMS Retriever to JavaScript as a Cordova plugin with a start action and a stop
 * action. On start, the retriever task runs first, and only when it succeeds does the inner
 * receiver register for the "sms_received" and "sms_timed_out" local broadcasts that
 * OVCSMSBroadcastReceiver sends, while the JS callback is stored. The inner receiver passes either
 * the code or "TIMEOUT" to that stored callback, then clears the state and unregisters itself. The
 * stored callback and the isReceiving flag are shared state, set by startReceiving and cleared by
 * stopReceiving.
 */
package org.apache.cordova.ovcsmsretriever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class OVCSms extends CordovaPlugin {

    public static final  String TAG = "OVCSMS";
    public final String ACTION_RETRIEVE_SMS = "StartReception";
    public final String ACTION_STOP_RETRIEVE_SMS = "StopReception";

    /**
     * Callback of the start request now waiting for a result, or null when nothing is receiving;
     * it changes together with isReceiving.
     */
    public CallbackContext callback_receive;
    private boolean isReceiving = false;


    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        Log.d(TAG, "===> ACTION_RETRIEVE_SMS");

        // execute returns true for the two known actions and false for any other, which Cordova
        // reports as an unknown action.
        if (action.equals(ACTION_RETRIEVE_SMS)) {
            Log.d(TAG, "===> ACTION_RETRIEVE_SMS");

            // A second start while receiving closes the previous callback with NO_RESULT and hands
            // its place to the new one; the retriever is not started again, and the receiver
            // registrations from the earlier success stay in place.
            if(isReceiving){
                Log.d(TAG, "===> WAS RECEIVING ALREADY");

                PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(false);
                //When we stop the listener let's make sure we notify the JS side that we have
                //cancelled the callback.
                callback_receive.sendPluginResult(pluginResult);
                stopReceiving();

                callback_receive=null;
                startReceiving(callbackContext);

            }

            else {

                final Context oMainAppContext=this.cordova.getActivity().getApplicationContext();

                SmsRetrieverClient client = SmsRetriever.getClient(oMainAppContext);

                Log.d(TAG, "===> FIRST TIME STARTING SMS RETRIEVER");

                // The task runs asynchronously, so execute returns true before either listener
                // runs and the callback is answered later.
                Task<Void> task = client.startSmsRetriever();

                task.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    Log.d(TAG, "===> Retriever :: Started listener successfully..waiting for SMS..");

                        //only register this if successful
                    LocalBroadcastManager.getInstance(oMainAppContext)
                            .registerReceiver(oOVCSmsInternalMessageReceiver, new IntentFilter("sms_received"));

                    // The same receiver object is registered under both filters, so one
                    // unregisterReceiver call removes both registrations.
                    LocalBroadcastManager.getInstance(oMainAppContext)
                            .registerReceiver(oOVCSmsInternalMessageReceiver, new IntentFilter("sms_timed_out"));

                    // The flag is set only here, after success, so a start that arrives while the
                    // task is still pending also takes the else branch.
                    startReceiving(callbackContext);

                    }
                });

                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                    Log.d(TAG, "===> Retriever :: Failed to start listener!");

                    PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "BroadCastReceiver Listener Failure");
                    pluginResult.setKeepCallback(false);
                    // Failure ends the caller's callback with an error; no receiver was registered
                    // on this path.
                    callbackContext.sendPluginResult(pluginResult);

                    stopReceiving();
                    }
                });
            }

            return true;

        }
        else if(action.equals(ACTION_STOP_RETRIEVE_SMS)) {
            Log.d(TAG, "===> STOP SMS RETRIEVER");

            // Nothing is left receiving: the receiver registrations go, and stopReceiving below
            // clears callback_receive and the flag.
            LocalBroadcastManager.getInstance(this.cordova.getActivity().getApplicationContext())
                    .unregisterReceiver(oOVCSmsInternalMessageReceiver);

            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(false);
            //When we stop the listener let's make sure we notify the JS side that we have
            //cancelled the callback.
            if(callback_receive!=null){
                callback_receive.sendPluginResult(pluginResult);
            }
            stopReceiving();
            // The stop request itself always gets OK, even when nothing was receiving.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));

            return true;

        }

        return false;
    }

    private void startReceiving(CallbackContext callbackContext) {
        Log.d("OVCSMSReceiver", "===> startReceiving :: ");
        callback_receive = callbackContext;
        isReceiving = true;
    }

    private void stopReceiving() {
        Log.d("OVCSMSReceiver", "===> stopReceiving :: ");
        callback_receive = null;
        isReceiving = false;
    }

    /*
    Receives the local broadcasts sent by OVCSMSBroadcastReceiver and passes them to the js callback:
    the OTP when an SMS is received, or "TIMEOUT" when the retriever timed out.
     */
    final OVCSmsInternalMessageReceiver oOVCSmsInternalMessageReceiver = new OVCSmsInternalMessageReceiver();

    public class OVCSmsInternalMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG,intent.toString());
            System.out.print(intent);

            // Intents are told apart by the extra keys that OVCSMSBroadcastReceiver puts on them;
            // an intent with neither key is ignored.
            if (intent.hasExtra("sms_received")){
                Log.d("@OVCSmsInternalMsgRcvr", "=====> OVCSmsInternalMessageReceiver [SMS_RECEIVED]"+intent.getStringExtra("sOTP"));

                // The value is the five-character code that OVCSMSBroadcastReceiver takes from the
                // message.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, intent.getStringExtra("sOTP"));
                pluginResult.setKeepCallback(true); // Keep callback
                callback_receive.sendPluginResult(pluginResult);

                stopReceiving();

                // After one delivery the receiver unregisters from both actions, so another SMS
                // needs a new StartReception.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(oOVCSmsInternalMessageReceiver);
            }

            else if (intent.hasExtra("sms_timed_out")){
                Log.d("@OVCSmsInternalMsgRcvr", "=====> OVCSmsInternalMessageReceiver [TIMEOUT]");

                // A timeout is reported with OK status and the literal "TIMEOUT", so the JS side
                // must compare the value to tell it apart from a code.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "TIMEOUT");
                pluginResult.setKeepCallback(false);
                callback_receive.sendPluginResult(pluginResult);

                stopReceiving();

                LocalBroadcastManager.getInstance(context).unregisterReceiver(oOVCSmsInternalMessageReceiver);
            }
        }
    }
}
