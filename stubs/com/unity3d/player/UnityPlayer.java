// Stand-in for Unity's engine class: the game is not here. It prints each message that
// the activity sends to the game and keeps them in order for tests to read.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static final List<String> messages = new ArrayList<>();

    public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
        String line = "UnitySendMessage " + gameObject + " " + method + " " + message;
        System.out.println(line);
        messages.add(line);
    }
}
