package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class styleable {
        private styleable() {}

        public static int[] RecyclerView = {
            0x010100c4, 0x010100eb, 0x010100f1, 0x7f04008b, 0x7f04008c,
            0x7f04008d, 0x7f04008e, 0x7f04008f, 0x7f0400b7, 0x7f0400fb,
            0x7f04011a, 0x7f040120
        };

        public static int RecyclerView_android_orientation           = 0;
        public static int RecyclerView_android_clipToPadding        = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_fastScrollEnabled            = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
    }

    public static final class dimen {
        private dimen() {}
        public static int fastscroll_default_thickness                = 0x7f070081;
        public static int fastscroll_margin                           = 0x7f070082;
        public static int fastscroll_minimum_range                    = 0x7f070083;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f070091;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f070092;
        public static int item_touch_helper_swipe_escape_velocity     = 0x7f070093;
    }

    public static final class attr {
        private attr() {}
        public static int fastScrollEnabled               = 0x7f04008b;
        public static int fastScrollHorizontalThumbDrawable = 0x7f04008c;
        public static int fastScrollHorizontalTrackDrawable = 0x7f04008d;
        public static int fastScrollVerticalThumbDrawable = 0x7f04008e;
        public static int fastScrollVerticalTrackDrawable = 0x7f04008f;
        public static int layoutManager                   = 0x7f0400b7;
        public static int recyclerViewStyle               = 0x7f0400f5;
        public static int reverseLayout                   = 0x7f0400fb;
        public static int spanCount                       = 0x7f04011a;
        public static int stackFromEnd                    = 0x7f040120;
    }

    public static final class id {
        private id() {}
        public static int item_touch_helper_previous_elevation = 0x7f0a00c9;
    }
}
