package com.belronor.wxlib.utils;

import android.os.Handler;
import android.os.Message;

/**
 * Handler to avoid storage of too much messages.
 * 
 *
 */
public class WSIHandler extends Handler {
    
    public WSIHandler(final Callback callback) {
        super(callback);
    }

    /**
     * Keeps at most one pending message per what code: queued messages with the same what are
     * removed first, so only the newest one is delivered.
     */
    public final boolean removeThenSendMessage(final Message msg) {
        // drop pending messages of the same kind before queuing the new one
        removeMessages(msg.what);
        return super.sendMessage(msg);
    }
}
