// Stand-in for the Facebook SDK's GraphRequest: answers "/me" locally from the profile carried by the token.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) { this.parameters = parameters != null ? parameters : new Bundle(); }

    /** Answers later on the main looper with the requested "fields" (default id,name) that are known. */
    public void executeAsync() {
        // The SDK sends this to the Graph API over the network; here the reply is built locally
        // from the token's own fields.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (callback == null) return;
                if (accessToken == null) {
                    callback.onCompleted(null, new GraphResponse(null, "An active access token must be used"));
                    return;
                }
                JSONObject me = new JSONObject();
                String fields = parameters.getString("fields", "id,name");
                try {
                    for (String field : fields.split(",")) {
                        String value = valueOf(field.trim());
                        if (value != null) me.put(field.trim(), value);
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                callback.onCompleted(me, new GraphResponse(me, null));
            }
        });
    }

    private String valueOf(String field) {
        switch (field) {
            case "id": return accessToken.getUserId();
            case "name": return accessToken.name;
            case "email": return accessToken.email;
            case "gender": return accessToken.gender;
            default: return null;
        }
    }
}
