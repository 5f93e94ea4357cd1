package net.drarilin.flutter_gromore;

public final class R {
    private R() {}

    public static final class layout {
        public static int splash = 2131493186;
        private layout() {}
    }

    public static final class id {
        public static int splash_ad_container = 2131297450;
        public static int splash_ad_logo = 2131297451;
        private id() {}
    }

    public static final class raw {
        public static int keep = 2131755008;
        private raw() {}
    }

    public static final class mipmap {
        public static int launch_image = 2131623941;
        private mipmap() {}
    }

    public static final class style {
        public static int SplashTheme = 2131886432;
        public static int WindowAnimationStyle = 2131886864;
        private style() {}
    }

    public static final class xml {
        public static int bd_file_paths = 2132017152;
        public static int gdt_file_path = 2132017156;
        public static int mb_provider_paths = 2132017159;
        public static int pangle_file_paths = 2132017161;
        public static int sigmob_provider_paths = 2132017162;
        private xml() {}
    }
}
