/*
 * Push message receiver that takes all of its handling from JPushMessageReceiver.
 */
package com.cynolin.laifufm.third.jpush;

import cn.jpush.android.service.JPushMessageReceiver;

public final class JGPushReceiver extends JPushMessageReceiver {
    public static final int $stable = 8;
}
