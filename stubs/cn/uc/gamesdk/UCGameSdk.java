// Stand-in for the UC game SDK (sign-in and payment), which can't be had here:
// it only keeps the event receivers that are registered with it.
package cn.uc.gamesdk;

import java.util.ArrayList;
import java.util.List;

public class UCGameSdk {

    private static final UCGameSdk DEFAULT_SDK = new UCGameSdk();

    public final List<Object> receivers = new ArrayList<Object>();

    public static UCGameSdk defaultSdk() {
        return DEFAULT_SDK;
    }

    public void registerSDKEventReceiver(Object receiver) {
        receivers.add(receiver);
    }

    public void unregisterSDKEventReceiver(Object receiver) {
        receivers.remove(receiver);
    }
}
