package com.alnolor.app;

public final class R {
    private R() {}

    public static final class bool {
        public static int compact = 2131034114;
        public static int preview = 2131034115;

        private bool() {}
    }

    public static final class color {
        public static int accent = 2131099673;
        public static int bg = 2131099682;
        public static int card = 2131099694;
        public static int error = 2131099699;
        public static int icon_bg = 2131099713;
        public static int muted = 2131099726;
        public static int pill_text = 2131099730;
        public static int tab_text = 2131099751;
        public static int text = 2131099752;

        private color() {}
    }

    public static final class dimen {
        public static int cats_w = 2131165265;
        public static int cats_w_live = 2131165266;
        public static int ep_h = 2131165276;
        public static int ep_w = 2131165277;
        public static int hero_h = 2131165316;
        public static int home_icon = 2131165324;
        public static int home_tile_h = 2131165325;
        public static int home_tile_w = 2131165326;
        public static int home_title_sp = 2131165327;
        public static int info_h = 2131165328;
        public static int line_img_h = 2131165332;
        public static int line_img_w = 2131165333;
        public static int poster_h = 2131165349;
        public static int poster_w = 2131165350;
        public static int preview_h = 2131165351;
        public static int preview_w = 2131165352;
        public static int side = 2131165353;
        public static int tab_px = 2131165358;
        public static int tab_py = 2131165359;
        public static int tab_sp = 2131165360;
        public static int title_sp = 2131165361;
        public static int wide_h = 2131165370;
        public static int wide_w = 2131165371;

        private dimen() {}
    }

    public static final class drawable {
        public static int banner = 2131230799;
        public static int card_bg = 2131230808;
        public static int card_focus = 2131230809;
        public static int grid_focus = 2131230891;
        public static int home_bg = 2131230892;
        public static int home_notice = 2131230893;
        public static int home_pill = 2131230894;
        public static int home_tile = 2131230895;
        public static int ic_home_gear = 2131230902;
        public static int ic_home_movie = 2131230903;
        public static int ic_home_search = 2131230904;
        public static int ic_home_series = 2131230905;
        public static int ic_home_star = 2131230906;
        public static int ic_home_tv = 2131230907;
        public static int ic_launcher_fg = 2131230908;
        public static int input_bg = 2131230909;
        public static int label_bg = 2131230910;
        public static int line_bg = 2131230911;
        public static int osd_bg = 2131230925;
        public static int panel_bg = 2131230926;
        public static int pill_bg = 2131230927;
        public static int scrim = 2131230928;
        public static int tab_bg = 2131230929;

        private drawable() {}
    }

    public static final class id {
        public static int b_audio = 2131361856;
        public static int b_subs = 2131361857;
        public static int back = 2131361858;
        public static int backdrop = 2131361859;
        public static int btn = 2131361863;
        public static int cast = 2131361866;
        public static int cat_title = 2131361867;
        public static int cats = 2131361868;
        public static int cats_panel = 2131361869;
        public static int code = 2131361878;
        public static int count = 2131361882;
        public static int episodes = 2131361893;
        public static int err = 2131361894;
        public static int form = 2131361956;
        public static int hero = 2131361960;
        public static int hero_meta = 2131361961;
        public static int hero_plot = 2131361962;
        public static int hero_title = 2131361963;
        public static int home_bgimg = 2131361967;
        public static int home_date = 2131361968;
        public static int home_favs = 2131361969;
        public static int home_live = 2131361970;
        public static int home_logo = 2131361971;
        public static int home_movie = 2131361972;
        public static int home_notice = 2131361973;
        public static int home_root = 2131361974;
        public static int home_search = 2131361975;
        public static int home_series = 2131361976;
        public static int home_settings = 2131361977;
        public static int home_veil = 2131361978;
        public static int home_vence = 2131361979;
        public static int home_welcome = 2131361980;
        public static int hotel = 2131361981;
        public static int i_meta = 2131361982;
        public static int i_plot = 2131361983;
        public static int i_title = 2131361984;
        public static int img = 2131361989;
        public static int info = 2131361990;
        public static int items = 2131361994;
        public static int kind_title = 2131361995;
        public static int list = 2131361999;
        public static int loading = 2131362002;
        public static int main_box = 2131362003;
        public static int meta = 2131362006;
        public static int msg = 2131362008;
        public static int name = 2131362010;
        public static int num = 2131362017;
        public static int osd = 2131362021;
        public static int osd_logo = 2131362022;
        public static int osd_text = 2131362023;
        public static int pair_code = 2131362024;
        public static int pair_hint = 2131362025;
        public static int pass = 2131362027;
        public static int perr = 2131362028;
        public static int play = 2131362029;
        public static int plot = 2131362031;
        public static int poster = 2131362033;
        public static int preview_pane = 2131362034;
        public static int prog = 2131362035;
        public static int ptitle_text = 2131362038;
        public static int pv = 2131362039;
        public static int pv_epg = 2131362040;
        public static int pv_load = 2131362041;
        public static int pv_meta = 2131362042;
        public static int pv_msg = 2131362043;
        public static int pv_title = 2131362044;
        public static int restart = 2131362050;
        public static int rows = 2131362054;
        public static int scroll = 2131362056;
        public static int search = 2131362060;
        public static int seasons = 2131362071;
        public static int start_logo = 2131362085;
        public static int stats = 2131362086;
        public static int sub = 2131362088;
        public static int tab_code = 2131362097;
        public static int tab_folders = 2131362098;
        public static int tab_live = 2131362099;
        public static int tab_movie = 2131362100;
        public static int tab_search = 2131362101;
        public static int tab_series = 2131362102;
        public static int tab_settings = 2131362103;
        public static int tab_user = 2131362104;
        public static int tbar = 2131362118;
        public static int tile_count = 2131362126;
        public static int tile_icon = 2131362127;
        public static int tile_title = 2131362128;
        public static int title = 2131362130;
        public static int topbar = 2131362135;
        public static int user = 2131362140;

        private id() {}
    }

    public static final class layout {
        public static int activity_browse = 2131558428;
        public static int activity_detail = 2131558429;
        public static int activity_main = 2131558430;
        public static int activity_player = 2131558431;
        public static int activity_start = 2131558432;
        public static int home = 2131558444;
        public static int home_tile = 2131558445;
        public static int item_cat = 2131558448;
        public static int item_episode = 2131558449;
        public static int item_grid = 2131558450;
        public static int item_line = 2131558451;
        public static int item_pill = 2131558452;
        public static int item_poster = 2131558453;
        public static int item_row = 2131558454;
        public static int item_wide = 2131558455;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {}
    }

    public static final class raw {
        public static int isrg_root_x1 = 2131755008;
        public static int isrg_root_x2 = 2131755009;
        public static int sectigo_r46 = 2131755010;
        public static int usertrust_rsa = 2131755011;

        private raw() {}
    }

    public static final class style {
        public static int HomePill = 2131886273;
        public static int Tab = 2131886301;
        public static int Tv = 2131886394;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2132017152;

        private xml() {}
    }
}
