// Stand-in for JPush's push receiver base (cn.jpush.android.service, from the JPush client AAR, which no registry
// serves; io.github.jpush:jiguang-sdk is the server REST SDK). The app never initialises JPush, so no push arrives.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {}
}
