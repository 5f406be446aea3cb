/*
 * Reads each incoming SMS broadcast, rebuilds the messages from their PDUs and logs each sender.
 * While LoginActivity's popup flag is set, a body containing the fixed verification phrase has
 * that phrase and the validity suffix removed. The rest is sent as the code, tagged
 * "FloatWebActivity", through ObservableObject.
 */
package com.telvinex.gfpb;

import EvneLia.DataMessage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

public class IncomingSms extends BroadcastReceiver {

    // Get the object of SmsManager
    final SmsManager sms = SmsManager.getDefault();

    @Override
    public void onReceive(Context context, Intent intent) {

        // Retrieves a map of extended data from the intent.
        final Bundle bundle = intent.getExtras();
        String message ="";
        try {

            if (bundle != null) {


                // Each PDU becomes one SmsMessage; from Android M the "format" extra tells
                // createFromPdu how to parse it.
                final Object[] pdusObj = (Object[]) bundle.get("pdus");

                SmsMessage[] msgs = new SmsMessage[pdusObj.length];

                for (int i = 0; i < pdusObj.length; i++) {

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        String format = bundle.getString("format");
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i], format);
                    } else {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                    }

                    // message accumulates across PDUs, so each log line repeats the earlier
                    // senders.
                    message += "SMS From: " + msgs[i].getOriginatingAddress();
                    message += "\n";
                    Log.e("SMSLOG", message);
                    // Only the fixed prefix and suffix are stripped, so any other text in the body
                    // stays in the code. For example, prefix + "123456" + suffix yields "123456".
                    if (LoginActivity.bOpenupPopWindowed && msgs[i].getMessageBody().contains("你的驗證碼為：")) {
                        String code = msgs[i].getMessageBody().replace("你的驗證碼為：","");
                        code = code.replace("，有效時間為5分鐘","");
                        DataMessage dataMessage = new DataMessage();
                        dataMessage.setTag("FloatWebActivity");
                        dataMessage.setData(code);
                        ObservableObject.getInstance().updateValue(dataMessage);
                    }
                }
            }

        } catch (Exception e) {
            // Errors such as a missing "pdus" extra are logged and the broadcast is otherwise
            // ignored.
            Log.e("SMSLOG", "Exception smsReceiver" +e);
        }

    }
}
