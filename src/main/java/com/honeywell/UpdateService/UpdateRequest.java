/*
 * Adapter handed to the update processor: readiness, async flag, pre and post result codes,
 * firmware application and completion.
 */
package com.honeywell.UpdateService;

import android.net.Uri;

public interface UpdateRequest {
    boolean isReady();
    boolean isAsync();
    ResultCallback.ResultCode getPreResult();
    ResultCallback.ResultCode getPostResult();
    ResultCallback.ResultCode applyFirmware(final Uri uri);

    boolean isComplete();
}
