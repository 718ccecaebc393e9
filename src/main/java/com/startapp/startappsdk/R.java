package com.startapp.startappsdk;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int io_start_info = 0x7f040016;
    }

    public static final class id {
        private id() {}

        public static int io_start_banner_description = 0x7f050033;
        public static int io_start_banner_download = 0x7f050034;
        public static int io_start_banner_photo = 0x7f050035;
        public static int io_start_banner_rating = 0x7f050036;
        public static int io_start_banner_title = 0x7f050037;
        public static int io_start_fullscreen_info = 0x7f050038;
        public static int io_start_fullscreen_main = 0x7f050039;
        public static int io_start_list3d_close = 0x7f05003a;
        public static int io_start_list3d_description = 0x7f05003b;
        public static int io_start_list3d_download = 0x7f05003c;
        public static int io_start_list3d_photo = 0x7f05003d;
        public static int io_start_list3d_rating = 0x7f05003e;
        public static int io_start_list3d_title = 0x7f05003f;
        public static int io_start_navigation_bar = 0x7f050040;
        public static int io_start_navigation_bar_back = 0x7f050041;
        public static int io_start_navigation_bar_close = 0x7f050042;
        public static int io_start_navigation_bar_external = 0x7f050043;
        public static int io_start_navigation_bar_forward = 0x7f050044;
        public static int io_start_navigation_bar_progress = 0x7f050045;
        public static int io_start_navigation_bar_title = 0x7f050046;
        public static int io_start_navigation_bar_title_url = 0x7f050047;
        public static int io_start_video_main = 0x7f050048;
        public static int io_start_video_view = 0x7f050049;
    }
}
