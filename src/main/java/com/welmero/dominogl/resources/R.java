package com.welmero.dominogl.resources;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int transparent=0x7f06007c;
    }
    public static final class drawable {
        private drawable() {}
        public static int ad_btn_other_0=0x7f08004f;
        public static int ad_btn_other_1=0x7f080050;
        public static int ad_top_bar=0x7f080051;
        public static int close_small_web=0x7f08005a;
        public static int close_small_web2=0x7f08005b;
        public static int small_web_top=0x7f08009f;
    }
    public static final class id {
        private id() {}
        public static int btnForward=0x7f09004d;
        public static int loadingbar=0x7f09008c;
        public static int title=0x7f0900d8;
        public static int webView=0x7f0900e7;
        public static int webViewFrameLayout=0x7f0900e8;
        public static int webViewRelativeLayout=0x7f0900e9;
        public static int webviewBack=0x7f0900ea;
    }
    public static final class layout {
        private layout() {}
        public static int blankview=0x7f0c001c;
        public static int webview=0x7f0c003e;
    }
    public static final class string {
        private string() {}
        public static int app_name=0x7f0e001f;
    }
    public static final class style {
        private style() {}
        public static int Theme_Transparent=0x7f0f0123;
        public static int dialog=0x7f0f0183;
    }
}
