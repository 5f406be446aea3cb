/*
 * Stand-in for the anti-cheat client's callback interface, which cannot be had here.
 */
package com.wellbia.xigncode;

public class XigncodeClientSystem {
    public interface Callback {
        void OnHackDetected(int detectType, String log);

        int SendPacket(byte[] packet);

        void OnLog(String log);
    }
}
