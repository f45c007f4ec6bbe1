package com.mobvista.msdk;

public final class R {
    public static final class drawable {
        public static final int mobvista_cm_backward = 2131231204;
        public static final int mobvista_cm_backward_disabled = 2131231205;
        public static final int mobvista_cm_backward_nor = 2131231206;
        public static final int mobvista_cm_backward_selected = 2131231207;
        public static final int mobvista_cm_end_animation = 2131231208;
        public static final int mobvista_cm_exits = 2131231209;
        public static final int mobvista_cm_exits_nor = 2131231210;
        public static final int mobvista_cm_exits_selected = 2131231211;
        public static final int mobvista_cm_forward = 2131231212;
        public static final int mobvista_cm_forward_disabled = 2131231213;
        public static final int mobvista_cm_forward_nor = 2131231214;
        public static final int mobvista_cm_forward_selected = 2131231215;
        public static final int mobvista_cm_head = 2131231216;
        public static final int mobvista_cm_highlight = 2131231217;
        public static final int mobvista_cm_progress = 2131231218;
        public static final int mobvista_cm_refresh = 2131231219;
        public static final int mobvista_cm_refresh_nor = 2131231220;
        public static final int mobvista_cm_refresh_selected = 2131231221;
        public static final int mobvista_cm_tail = 2131231222;
    }
}
