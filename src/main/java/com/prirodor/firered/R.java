package com.prirodor.firered;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034174;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_firered = 2131165292;
        public static int ic_launcher_foreground = 2131165293;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;

        private string() {}
    }

    public static final class style {
        public static int WearGameTheme = 2131624211;

        private style() {}
    }
}
