/*
 * Stand-in for the ad-attribution tracker, which cannot be had here. configure and sendEvent
 * write what they are given to the log (tag "Tracker"); nothing is sent anywhere.
 */
package com.kochava.base;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class Tracker {
    private static final String TAG = "Tracker";
    public static final int EVENT_TYPE_PURCHASE = 6;

    public static void configure(Configuration configuration) {
        Log.i(TAG, "configure appGuid=" + configuration.appGuid + " logLevel=" + configuration.logLevel);
    }

    public static void sendEvent(Event event) {
        Log.i(TAG, "sendEvent " + event);
    }

    public static class Configuration {
        String appGuid;
        int logLevel;

        /**
         * The context is ignored here; the real tracker keeps it to run.
         */
        public Configuration(Context context) {
        }

        public Configuration setAppGuid(String appGuid) {
            this.appGuid = appGuid;
            return this;
        }

        public Configuration setLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }
    }

    public static class Event {
        private final JSONObject data = new JSONObject();

        public Event(int eventType) {
            put("type", eventType);
        }

        public Event(String eventName) {
            put("type", eventName);
        }

        public Event setName(String name) {
            return put("name", name);
        }

        public Event setCurrency(String currency) {
            return put("currency", currency);
        }

        public Event setPrice(double price) {
            return put("price", price);
        }

        public Event setGooglePlayReceipt(String receipt, String signature) {
            put("receipt", receipt);
            return put("signature", signature);
        }

        public Event addCustom(String key, String value) {
            return put(key, value);
        }

        private Event put(String key, Object value) {
            try {
                data.put(key, value);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return this;
        }

        @Override
        public String toString() {
            return data.toString();
        }
    }
}
