/*
 * Receives a request's JSON result; MainActivity sends it back as ok.
 */
package com.ictomobile.app;

import org.json.JSONObject;

public interface SuccessCallback {

    void onSuccess(JSONObject result);
}
