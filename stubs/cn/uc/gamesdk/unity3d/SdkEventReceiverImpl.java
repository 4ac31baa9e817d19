// Stand-in for the UC game SDK's event bridge to Unity, which can't be had here: empty.
package cn.uc.gamesdk.unity3d;

public class SdkEventReceiverImpl {
}
