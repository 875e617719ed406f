package app.dorrobex.quran;

public final class R {
    public static final class drawable {
        public static final int widget_bg = 0x7f020000;
        public static final int widget_preview = 0x7f020001;
    }
    public static final class id {
        public static final int root = 0x7f03000b;
        public static final int cd = 0x7f030000;
        public static final int msg = 0x7f030004;
        public static final int day = 0x7f030001;
        public static final int greg = 0x7f030002;
        public static final int hij = 0x7f030003;
        public static final int n0 = 0x7f030005;
        public static final int n1 = 0x7f030006;
        public static final int n2 = 0x7f030007;
        public static final int n3 = 0x7f030008;
        public static final int n4 = 0x7f030009;
        public static final int n5 = 0x7f03000a;
        public static final int t0 = 0x7f03000c;
        public static final int t1 = 0x7f03000d;
        public static final int t2 = 0x7f03000e;
        public static final int t3 = 0x7f03000f;
        public static final int t4 = 0x7f030010;
        public static final int t5 = 0x7f030011;
    }
    public static final class layout {
        public static final int widget_prayer = 0x7f040000;
    }
    public static final class xml {
        public static final int widget_info = 0x7f080001;
        public static final int network_security_config = 0x7f080000;
    }
    public static final class raw {
        public static final int azan   = 0x7f060000;
        public static final int azan_1 = 0x7f060001;
        public static final int azan_2 = 0x7f060002;
        public static final int azan_3 = 0x7f060003;
        public static final int azan_4 = 0x7f060004;
        public static final int azan_5 = 0x7f060005;
        public static final int azan_6 = 0x7f060006;
    }
    public static final class style {
        public static final int AppTheme = 0x7f070000;
    }
    public static final class color {
        public static final int bg = 0x7f010000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }
}
