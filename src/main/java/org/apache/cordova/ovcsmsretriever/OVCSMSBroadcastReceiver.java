package org.apache.cordova.ovcsmsretriever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Re-sends SMS Retriever results as local broadcasts. The action and the extra key are both
 * "sms_received" or both "sms_timed_out". OVCSms registers on the action and branches on the
 * extra.
 */
public class OVCSMSBroadcastReceiver extends BroadcastReceiver {

    /**
     * Forwards SMS Retriever results to the plugin through local broadcasts.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        //only handle SMS Retriever broadcasts
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {

            Log.d("OVCSMSReceiver", "%%%%%%%%%% onReceive :: SMS_RETRIEVED_ACTION");
            Bundle extras = intent.getExtras();
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

            switch(status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:

                    // Get SMS message contents
                    String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    Log.d("OVCSMSReceiver", "%%%%%%%%%% SUCCESS :: " + message);

                    // the OTP is taken from fixed positions of the message. A message too short to
                    // hold them carries no code and, like other failures, sends nothing.
                    if (message.length() < 27) {
                        break;
                    }
                    Log.d("OVCSMSReceiver", message.substring(22, 27));
                    Intent smsReceivedIntent= new Intent("sms_received");

                    smsReceivedIntent.putExtra("sms_received", "sms_received");
                    // Takes characters 22 to 26, five in all.
                    smsReceivedIntent.putExtra("sOTP", message.substring(22, 27));

                    LocalBroadcastManager.getInstance(context).sendBroadcast(smsReceivedIntent);

                    break;

                case CommonStatusCodes.TIMEOUT:
                    Log.d("OVCSMSReceiver", "%%%%%%%%%% TIMEOUT :: NO MESSAGE RECEIVED!!");

                    Intent smsTimedOutIntent = new Intent("sms_timed_out");
                    smsTimedOutIntent.putExtra("sms_timed_out", "sms_timed_out");

                    LocalBroadcastManager.getInstance(context).sendBroadcast(smsTimedOutIntent);

                    break;
                    // Other status codes send nothing, so the plugin callback gets no result.
                    default: 
                    break;
            }
        }
    }
}
