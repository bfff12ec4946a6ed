package com.telvenix.obd;

public final class R {
    public static final class mipmap { public static int ic_launcher = 0x7f0c0000; private mipmap() {} }
    public static final class string { public static int app_name = 0x7f0d001c; private string() {} }
    public static final class style  { public static int Theme_Obd = 0x7f0e010a; private style() {} }
    private R() {}
}
