package com.quavarix.mikong;

public final class R {
    private R() { }

    public static final class anim {
        private anim() { }
        public static int sheet_enter = 2130771968;
        public static int sheet_exit = 2130771969;
    }

    public static final class color {
        private color() { }
        public static int brand_jade = 2130837504;
    }

    public static final class drawable {
        private drawable() { }
        public static int brand_foreground = 2130903040;
        public static int brand_mark = 2130903041;
        public static int ic_notification = 2130903042;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 2130968576;
        public static int ic_launcher_round = 2130968577;
    }

    public static final class style {
        private style() { }
        public static int AppAlertDark = 2131034112;
        public static int AppAlertLight = 2131034113;
        public static int AppTheme = 2131034114;
        public static int SheetMotion = 2131034115;
    }

    public static final class xml {
        private xml() { }
        public static int backup_rules = 2131099648;
    }
}
