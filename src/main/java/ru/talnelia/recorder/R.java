package ru.talnelia.recorder;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}

        public static int bg_chip_bad = 0x7f070079;
        public static int bg_chip_ok = 0x7f07007a;
        public static int bg_chip_warn = 0x7f07007b;
        public static int ic_launcher_foreground = 0x7f070093;
        public static int ic_launcher_monochrome = 0x7f070094;
        public static int ic_logo = 0x7f070095;
        public static int ic_nav_calls = 0x7f07009d;
        public static int ic_nav_home = 0x7f07009e;
        public static int ic_nav_settings = 0x7f07009f;
    }
    public static final class id {
        private id() {}

        public static int allFilesBtn = 0x7f080047;
        public static int appSettingsBtn = 0x7f08004b;
        public static int batteryBtn = 0x7f080055;
        public static int callPlay = 0x7f08005c;
        public static int callSub = 0x7f08005d;
        public static int callTitle = 0x7f08005e;
        public static int callsRoot = 0x7f08005f;
        public static int codeInput = 0x7f080070;
        public static int connChip = 0x7f080074;
        public static int dialerBtn = 0x7f08008b;
        public static int emptyText = 0x7f0800a2;
        public static int findInfo = 0x7f0800b0;
        public static int fixBtn = 0x7f0800b6;
        public static int folderBtn = 0x7f0800ba;
        public static int healthList = 0x7f0800c6;
        public static int list = 0x7f0800e3;
        public static int micInfo = 0x7f080100;
        public static int micSwitch = 0x7f080101;
        public static int nav = 0x7f080123;
        public static int nav_calls = 0x7f080124;
        public static int nav_home = 0x7f080125;
        public static int nav_settings = 0x7f080126;
        public static int pairBtn = 0x7f080148;
        public static int pairedGroup = 0x7f080149;
        public static int permBtn = 0x7f080154;
        public static int permList = 0x7f080155;
        public static int playPause = 0x7f080157;
        public static int player = 0x7f080158;
        public static int playerSub = 0x7f080159;
        public static int playerTitle = 0x7f08015a;
        public static int root = 0x7f08016a;
        public static int seek = 0x7f080181;
        public static int serverInput = 0x7f080185;
        public static int serverText = 0x7f080186;
        public static int smsHistoryBtn = 0x7f08018e;
        public static int smsInfo = 0x7f08018f;
        public static int smsSwitch = 0x7f080190;
        public static int svcInfo = 0x7f0801aa;
        public static int svcSwitch = 0x7f0801ab;
        public static int syncBtn = 0x7f0801ac;
        public static int syncInfo = 0x7f0801ad;
        public static int tabCalls = 0x7f0801ae;
        public static int tabHome = 0x7f0801af;
        public static int tabSettings = 0x7f0801b1;
        public static int timeText = 0x7f0801d0;
        public static int totalText = 0x7f0801d7;
        public static int unpairBtn = 0x7f0801e7;
        public static int unpairedGroup = 0x7f0801e8;
        public static int updBtn = 0x7f0801ea;
        public static int updInfo = 0x7f0801eb;
        public static int versionText = 0x7f0801ed;
    }
    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
        public static int fragment_calls = 0x7f0b002d;
        public static int item_call = 0x7f0b0030;
    }
    public static final class menu {
        private menu() {}

        public static int bottom_nav = 0x7f0d0000;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }
    public static final class style {
        private style() {}

        public static int Body = 0x7f11011f;
        public static int Card = 0x7f110120;
        public static int CardTitle = 0x7f110121;
        public static int Chip = 0x7f110125;
        public static int Divider = 0x7f110126;
        public static int Hint = 0x7f110127;
        public static int PageTitle = 0x7f11013c;
        public static int RowTitle = 0x7f11014b;
        public static int Theme_Zvonbox = 0x7f11027c;
        public static int Theme_Zvonbox_Translucent = 0x7f11027d;
    }
    public static final class color {
        private color() {}

        public static int bad = 0x7f050021;
        public static int bad_bg = 0x7f050022;
        public static int bg = 0x7f050023;
        public static int ic_launcher_background = 0x7f050062;
        public static int muted = 0x7f0502f1;
        public static int ok = 0x7f0502f4;
        public static int ok_bg = 0x7f0502f5;
        public static int on_primary = 0x7f0502f6;
        public static int on_primary_container = 0x7f0502f7;
        public static int outline = 0x7f0502f8;
        public static int primary = 0x7f0502f9;
        public static int primary_container = 0x7f0502fa;
        public static int surface = 0x7f050309;
        public static int text = 0x7f050310;
        public static int warn = 0x7f050313;
        public static int warn_bg = 0x7f050314;
    }
}
