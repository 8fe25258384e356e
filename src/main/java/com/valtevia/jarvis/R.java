package com.valtevia.jarvis;

public final class R {
    private R() {}

    public static final class color {
        public static int amber = 0x7f05001b;
        public static int bar_bg = 0x7f050022;
        public static int brand = 0x7f050023;
        public static int card = 0x7f05002e;
        public static int dim = 0x7f050059;
        public static int ink = 0x7f050064;
        public static int line = 0x7f050065;
        public static int ok = 0x7f0502f6;
        public static int page_bg = 0x7f0502f7;

        private color() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int dialog_settings = 0x7f0b002d;
        public static int fragment_home = 0x7f0b002e;
        public static int fragment_mine = 0x7f0b002f;
        public static int fragment_riben = 0x7f0b0030;
        public static int item_history = 0x7f0b0033;
        public static int item_notice = 0x7f0b0034;
        public static int item_product = 0x7f0b0035;
        public static int item_section = 0x7f0b0036;
        public static int item_summary = 0x7f0b0037;

        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav = 0x7f0d0000;
        public static int riben_toolbar = 0x7f0d0001;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;

        private mipmap() {}
    }

    public static final class id {
        public static int action_refresh = 0x7f080040;
        public static int action_reload = 0x7f080041;
        public static int action_settings = 0x7f080042;
        public static int action_web = 0x7f080044;
        public static int btnAction = 0x7f08005c;
        public static int btnOpen = 0x7f08005d;
        public static int container = 0x7f080072;
        public static int etPass = 0x7f0800a3;
        public static int etUrl = 0x7f0800a4;
        public static int etUser = 0x7f0800a5;
        public static int hText = 0x7f0800c0;
        public static int hTime = 0x7f0800c1;
        public static int nav = 0x7f08011c;
        public static int noticeText = 0x7f080128;
        public static int pChip = 0x7f08013e;
        public static int pId = 0x7f08013f;
        public static int pJp = 0x7f080140;
        public static int pName = 0x7f080141;
        public static int pNotes = 0x7f080142;
        public static int pPrice = 0x7f080143;
        public static int ribenEmpty = 0x7f08015b;
        public static int ribenEmptySettings = 0x7f08015c;
        public static int ribenEmptyText = 0x7f08015d;
        public static int ribenList = 0x7f08015e;
        public static int ribenOnlyStock = 0x7f08015f;
        public static int ribenProgress = 0x7f080160;
        public static int ribenRetry = 0x7f080161;
        public static int ribenSearch = 0x7f080162;
        public static int ribenStatus = 0x7f080163;
        public static int ribenToolbar = 0x7f080164;
        public static int sCatalog = 0x7f08016b;
        public static int sInStock = 0x7f08016c;
        public static int sNote = 0x7f08016d;
        public static int sOutStock = 0x7f08016e;
        public static int sWatched = 0x7f08016f;
        public static int secHint = 0x7f080184;
        public static int secTitle = 0x7f080185;
        public static int tab_home = 0x7f0801aa;
        public static int tab_mine = 0x7f0801ab;
        public static int tab_riben = 0x7f0801ac;

        private id() {}
    }

    public static final class drawable {
        public static int bg_card = 0x7f070079;
        public static int bg_search = 0x7f07007a;
        public static int ic_launcher_background = 0x7f070092;
        public static int ic_launcher_foreground = 0x7f070093;
        public static int ic_nav_home = 0x7f07009b;
        public static int ic_nav_mine = 0x7f07009c;
        public static int ic_nav_riben = 0x7f07009d;
        public static int ic_refresh = 0x7f07009e;
        public static int ic_settings = 0x7f0700a0;

        private drawable() {}
    }

    public static final class string {
        public static int action_refresh = 0x7f10001b;
        public static int action_reload = 0x7f10001c;
        public static int action_settings = 0x7f10001d;
        public static int action_web = 0x7f10001e;
        public static int app_name = 0x7f100020;
        public static int btn_category = 0x7f100028;
        public static int btn_watch = 0x7f100029;
        public static int f_pass = 0x7f100038;
        public static int f_url = 0x7f100039;
        public static int f_user = 0x7f10003a;
        public static int hint_note = 0x7f10003e;
        public static int hint_url = 0x7f10003f;
        public static int only_stock = 0x7f1000a6;
        public static int retry = 0x7f1000ac;
        public static int riben_subtitle = 0x7f1000ad;
        public static int search_hint = 0x7f1000ae;
        public static int stat_catalog = 0x7f1000b5;
        public static int stat_instock = 0x7f1000b6;
        public static int stat_outstock = 0x7f1000b7;
        public static int stat_watched = 0x7f1000b8;
        public static int tab_home = 0x7f1000ba;
        public static int tab_mine = 0x7f1000bb;
        public static int tab_riben = 0x7f1000bc;

        private string() {}
    }

    public static final class style {
        public static int Theme_Jarvis = 0x7f110227;

        private style() {}
    }
}
