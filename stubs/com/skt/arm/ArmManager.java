// Stand-in for the T store ARM licence service (outside code). No T store can be reached here, so
// every check is refused: nNetState becomes 20 (authentication failed) and the listener hears
// onArmResult() on the main looper, as the real service answers after its round trip.
package com.skt.arm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ArmManager {
    public static final int AUTH_FAILED = 20;

    public int nNetState;
    private ArmListener listener;

    public ArmManager(Context context) {
    }

    public void setArmListener(ArmListener listener) {
        this.listener = listener;
    }

    public void ARM_Plugin_ExecuteARM(String aid) {
        nNetState = AUTH_FAILED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onArmResult();
                }
            }
        });
    }
}
