package com.evtelin.android;

public final class R {
    
    private R() {}

    public static final class color {
        private color() {}

        public static int splash_background = 0x7f050068;
    }

    public static final class drawable {
        private drawable() {}

        public static int icon = 0x7f0700bc;
        public static int logo = 0x7f0700c4;
        public static int logo2 = 0x7f0700c5;
        public static int logotext = 0x7f0700c6;
        public static int push = 0x7f0700d5;
        public static int splash_screen = 0x7f0700e5;
    }

    public static final class id {
        private id() {}

        public static int guideline_top = 0x7f0800fb;
        public static int logo1 = 0x7f080133;
        public static int logo2 = 0x7f080134;
    }

    public static final class layout {
        private layout() {}

        public static int activity_splash = 0x7f0b001c;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001b;
    }

    public static final class style {
        private style() {}

        public static int DCloudActivityTheme = 0x7f0f00a4;
        public static int SplashTheme = 0x7f0f00cd;
        public static int TranslucentTheme = 0x7f0f0126;
    }
}
