package net.drarilin.flutter_gromore;

public final class R {
    private R() {}

    public static final class id {
        public static int splash_ad_container = 0x7f0904cb;
        public static int splash_ad_logo = 0x7f0904cc;

        private id() {}
    }

    public static final class layout {
        public static int splash = 0x7f0c014d;

        private layout() {}
    }

    public static final class mipmap {
        public static int launch_image = 0x7f0f0005;

        private mipmap() {}
    }

    public static final class raw {
        public static int keep = 0x7f110000;

        private raw() {}
    }

    public static final class style {
        public static int SplashTheme = 0x7f1301d0;
        public static int WindowAnimationStyle = 0x7f1304a0;

        private style() {}
    }

    public static final class xml {
        public static int bd_file_paths = 0x7f150000;
        public static int gdt_file_path = 0x7f150004;
        public static int mb_provider_paths = 0x7f150007;
        public static int pangle_file_paths = 0x7f150009;
        public static int sigmob_provider_paths = 0x7f15000a;

        private xml() {}
    }
}
