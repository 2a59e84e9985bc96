// Stand-in for the T store ARM licence library (outside code): its logging switch.
package com.skt.arm;

public class ArmLog {
    public static boolean mBLogEnable = true;
}
