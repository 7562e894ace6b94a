package br.com.melbevel.pdvmoura.elgin_shell;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034176;

        private color() {}
    }

    public static final class drawable {
        public static int launch_background = 2131165298;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;

        private mipmap() {}
    }

    public static final class style {
        public static int LaunchTheme = 2131624097;
        public static int NormalTheme = 2131624098;

        private style() {}
    }
}
