/*
 * Receives a failed request's error; MainActivity turns it into the page's error reply.
 */
package com.ictomobile.app;

public interface FailureCallback {

    void onFailure(Throwable error);
}
