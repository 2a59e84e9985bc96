// Stand-in for the T store ARM licence library (outside code): its result listener.
package com.skt.arm;

public interface ArmListener {
    void onArmResult();
}
