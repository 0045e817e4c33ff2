package com.solsavex.sunshot;

public final class R {
    
    public static final class mipmap {
        public static final int launcher = 2130837504;
    }
    
    public static final class drawable {
        public static final int sunshot = 2130771970;
        public static final int ic_update = 2130771968;
        public static final int launcher_foreground = 2130771969;
    }
    
    public static final class style {
        public static final int SunShotTheme = 2130903040;
    }
}
