package space.alvania.starfallhaven;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int icon_bg = 0x7f010005;
        public static int ic_launcher = 0x7f010000;
        public static int ic_launcher_background = 0x7f010001;
        public static int ic_launcher_foreground = 0x7f010002;
        public static int ic_launcher_foreground_art = 0x7f010003;
        public static int ic_launcher_monochrome = 0x7f010004;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_round = 0x7f020001;
    }

    public static final class raw {
        private raw() {}

        public static int build_knock = 0x7f030000;
        public static int gather_crystal = 0x7f030001;
        public static int night_ambience = 0x7f030002;
        public static int raid_warning = 0x7f030003;
        public static int resonance_chime = 0x7f030004;
        public static int ui_tap = 0x7f030005;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f040000;
    }
}
