/*
 * Turns phone-state broadcasts into missed-call notifications sent to ChatHeadService. Two static
 * flags track whether the current call rang and whether it went off-hook. An IDLE broadcast that
 * follows RINGING with no OFFHOOK counts as a missed call, and every IDLE resets both flags. For a
 * missed call the caller's contact name is looked up, falling back to the raw number, and sent
 * with a title, ticker, id, tap action and time in a service intent.
 */
package com.gardatix.chocolate.nm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.gardatix.chocolate.nm.nologic.NotificationConstants;
import com.gardatix.chocolate.nm.nologic.ServiceExtras;
import com.gardatix.chocolate.nm.services.ChatHeadService;

import java.util.Calendar;

public class PhoneStateReceiver extends BroadcastReceiver {

    /**
     * These are static so the state lasts across broadcasts, which may each reach a new receiver
     * instance. An outgoing call sets only offHook, so its IDLE never reports a missed call.
     */
    static boolean ringing = false, offHook = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

            // A broadcast without a state extra makes this throw, and the outer catch swallows it.
            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                // The phone rang but was never picked up: a missed call
                if (ringing == true && offHook == false) {
                        Intent headIntent = new Intent(context, ChatHeadService.class);
                        headIntent.putExtra(ServiceExtras.EXTRA_FLAG, false);
                        headIntent.putExtra("DONT_COUNT",false);

                        String name = null;
                        try {
                            ContentResolver contentresolver = context.getContentResolver();
                            // The number is URL-encoded and matched against contacts through the
                            // phone-lookup filter URI.
                            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(incomingNumber));
                            Cursor cursor = contentresolver.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
                            if (cursor == null) {
                                name = null;
                            } else {
                                if (cursor.moveToFirst()) {
                                    // Only the first matching contact's display name is used.
                                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                                }

                                if ((cursor != null) && (!cursor.isClosed())) {
                                    cursor.close();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            name = incomingNumber;
                        }
                        // This covers a null cursor, no matching contact, and a failed lookup.
                        if (name == null)
                            name = incomingNumber;
                        // name is still null only when the broadcast carried no number, and then
                        // the ticker shows "Click to view".
                        headIntent.putExtra("ticker_text", "Missed Call: " + (name == null ? "Click to view" : name));
                        headIntent.putExtra("notification_title", "Phone");
                        headIntent.putExtra("package_name", context.getPackageName());
                        headIntent.putExtra("notification_id",NotificationConstants.MISSED_CALL_ID);
                        // Tapping opens the call log. Request code 1 with FLAG_UPDATE_CURRENT
                        // reuses and updates a single PendingIntent for every missed call.
                        headIntent.putExtra("content_intent",PendingIntent.getActivity(context,1,new Intent(Intent.ACTION_VIEW,CallLog.Calls.CONTENT_URI),PendingIntent.FLAG_UPDATE_CURRENT));
                        headIntent.putExtra("post_time", Calendar.getInstance().getTimeInMillis());
                        context.startService(headIntent);

                }
                // The flags are cleared on every IDLE, whether or not a missed call was reported,
                // so each call starts fresh.
                ringing = false;
                offHook = false;
            } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                offHook = true;
            } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                ringing = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
