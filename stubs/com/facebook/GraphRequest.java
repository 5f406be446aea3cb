/*
 * Stand-in for Facebook's GraphRequest. The "me" request answers, on the main thread, with the
 * signed-in token's own id and email.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Nothing goes over the network: the answer holds only the token's stored id and email,
     * whatever other fields are asked for.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = new JSONObject();
                try {
                    String fields = parameters.getString("fields", "id");
                    me.put("id", token.getUserId());
                    if (fields.contains("email") && token.getEmail() != null) {
                        me.put("email", token.getEmail());
                    }
                } catch (Exception e) {
                    throw new FacebookException(e.toString());
                }
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }
}
