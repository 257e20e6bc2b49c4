package com.ZenreVik;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int listDisplayWord=0x7f060000;
        public static final int listDisplayWordSens=0x7f060002;
        public static final int listReturnValue=0x7f060001;
        public static final int listReturnValueSens=0x7f060003;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int ic_stat=0x7f020001;
        public static final int notif_icon=0x7f020002;
    }
    public static final class layout {
        public static final int main_empty_activity=0x7f030000;
    }
    public static final class raw {
        public static final int audio0=0x7f050000;
        public static final int audio1=0x7f050001;
        public static final int audio10=0x7f050002;
        public static final int audio11=0x7f050003;
        public static final int audio12=0x7f050004;
        public static final int audio13=0x7f050005;
        public static final int audio14=0x7f050006;
        public static final int audio15=0x7f050007;
        public static final int audio16=0x7f050008;
        public static final int audio17=0x7f050009;
        public static final int audio2=0x7f05000a;
        public static final int audio3=0x7f05000b;
        public static final int audio4=0x7f05000c;
        public static final int audio5=0x7f05000d;
        public static final int audio6=0x7f05000e;
        public static final int audio7=0x7f05000f;
        public static final int audio8=0x7f050010;
        public static final int audio9=0x7f050011;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
