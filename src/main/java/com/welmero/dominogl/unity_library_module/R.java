package com.welmero.dominogl.unity_library_module;

public final class R {
    private R() {}
    public static final class style {
        private style() {}
        public static int BaseUnityTheme=0x7f0f00a2;
        public static int UnityThemeSelector=0x7f0f012d;
        public static int UnityThemeSelector_Translucent=0x7f0f012e;
    }
}
