/*
 * Reports an action's outcome: a response on success or a throwable on failure.
 */
package com.bravonor.bta500.lib;

public interface ActionListenerCallback {
    void onActionSuccess(String response) throws Exception;
    void onActionFailure(Throwable t);
}
