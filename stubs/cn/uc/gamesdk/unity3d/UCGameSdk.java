// Stand-in for the UC game SDK's Unity bridge, which can't be had here: it holds the pull-up data.
package cn.uc.gamesdk.unity3d;

public class UCGameSdk {
    public static String pullupInfo;
}
