package com.melveren.gj.uc;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int TestSize13=0x7f040003;
        public static final int TestSize15=0x7f040002;
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int app_banner=0x7f020000;
        public static final int app_icon=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int ic_launcher2=0x7f020003;
        public static final int msp_demo_title=0x7f020004;
        public static final int msp_demo_title_bg=0x7f020005;
        public static final int msp_icon=0x7f020006;
        public static final int yw_1222_0335=0x7f020007;
    }
    public static final class id {
        public static final int action_settings=0x7f080004;
        public static final int imageNo=0x7f080002;
        public static final int textNo1=0x7f080001;
        public static final int textNo2=0x7f080003;
        public static final int titleNo2=0x7f080000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int custom_notifica=0x7f030001;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int hello_world=0x7f050002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
        public static final int UnityThemeSelector=0x7f060003;
        public static final int styleName=0x7f060002;
    }
}
