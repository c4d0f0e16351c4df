/*
 * Says when a stored tracking request is sent: on foreground, or right away.
 */
package com.cv.media.lib.tracker;

import java.io.Serializable;

public enum PendingStrategy implements Serializable {
    WHEN_APP_START,//在App启动时发送
    IMMEDIATE;
}
