// Stand-in for the Facebook SDK's GraphResponse: the answer to a Graph request (object or error).
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
    private final JSONObject object;
    private final String error;

    GraphResponse(JSONObject object, String error) {
        this.object = object;
        this.error = error;
    }

    @Override public String toString() {
        return error == null ? "{Response: responseCode: 200, graphObject: " + object + "}" : "{Response: error: " + error + "}";
    }
}
