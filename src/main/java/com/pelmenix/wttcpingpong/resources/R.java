package com.pelmenix.wttcpingpong.resources;

public final class R {

    public static final class color {
        public static final int ic_launcher_background = 0x7f0a003b;

    }

    public static final class drawable {
        public static final int large_icon = 0x7f020088;
        public static final int progress_bar = 0x7f02009c;
        public static final int small_icon = 0x7f02009d;

    }

    public static final class id {
        public static final int id_btn_skip = 0x7f0b0005;
        public static final int id_closebutton = 0x7f0b0006;
        public static final int id_imageview = 0x7f0b0007;
        public static final int id_incent_text = 0x7f0b0008;
        public static final int id_progress = 0x7f0b0009;
        public static final int id_progress_bar = 0x7f0b000a;
        public static final int id_skiptext = 0x7f0b000b;
        public static final int id_tvduration = 0x7f0b000c;
        public static final int id_videoview = 0x7f0b000d;
        public static final int id_web = 0x7f0b000e;

    }

    public static final class layout {
        public static final int banner_layout = 0x7f04001a;
        public static final int video_layout = 0x7f04003a;
        public static final int web_layout = 0x7f04003b;

    }

    public static final class mipmap {
        public static final int app_icon = 0x7f030000;

    }
}
