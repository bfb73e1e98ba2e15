package com.ixlanor.domino;

public final class R {
    private R() {}
    public static final class array {
        private array() {}
        public static int com_google_firebase_crashlytics_build_ids_arch=0x7f030000;
        public static int com_google_firebase_crashlytics_build_ids_build_id=0x7f030001;
        public static int com_google_firebase_crashlytics_build_ids_lib=0x7f030002;
    }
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
        public static int icon=0x7f080088;
        public static int lobby32=0x7f080089;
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
        public static int webview=0x7f0c003e;
    }
    public static final class string {
        private string() {}
        public static int af_kname=0x7f0e001b;
        public static int agora_app_id=0x7f0e001c;
        public static int agora_certificate=0x7f0e001d;
        public static int app_name=0x7f0e001f;
        public static int check_sign_failed=0x7f0e0020;
        public static int com_google_firebase_crashlytics_mapping_file_id=0x7f0e0021;
        public static int confirm_install=0x7f0e004b;
        public static int confirm_install_hint=0x7f0e004c;
        public static int default_web_client_id=0x7f0e004d;
        public static int facebook_app_id=0x7f0e004e;
        public static int facebook_client_token=0x7f0e004f;
        public static int fb_login_protocol_scheme=0x7f0e0050;
        public static int firebase_database_url=0x7f0e0051;
        public static int game_view_content_description=0x7f0e0052;
        public static int gcm_defaultSenderId=0x7f0e0053;
        public static int google_api_key=0x7f0e0054;
        public static int google_app_id=0x7f0e0055;
        public static int google_crash_reporting_api_key=0x7f0e0056;
        public static int google_storage_bucket=0x7f0e0057;
        public static int google_web_client_id=0x7f0e0058;
        public static int project_id=0x7f0e005a;
        public static int remote_call_failed=0x7f0e005b;
        public static int scheme_agent=0x7f0e005c;
        public static int scheme_open_name=0x7f0e005d;
    }
    public static final class style {
        private style() {}
        public static int Theme_Transparent=0x7f0f0123;
        public static int dialog=0x7f0f0183;
    }
    public static final class xml {
        private xml() {}
        public static int provider_paths=0x7f110003;
    }
}
