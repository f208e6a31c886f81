package rta.taxis;

public final class R {

    public static final class attr {
        public static final int backgroundColor = 2130771968;
        public static final int textBackgroundColor = 2130771970;
        public static final int textBorderColor = 2130771971;
        public static final int textFontColor = 2130771969;
    }

    public static final class color {
        public static final int Green = 2131165186;
        public static final int Red = 2131165185;
        public static final int White = 2131165187;
        public static final int black = 2131165184;
        public static final int yellow = 2131165188;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131034112;
    }

    public static final class drawable {
        public static final int banner = 2130837504;
        public static final int boton = 2130837505;
        public static final int boton1 = 2130837506;
        public static final int cinco = 2130837507;
        public static final int d_ico_s = 2130837508;
        public static final int diez = 2130837509;
        public static final int ic_action_search = 2130837510;
        public static final int icon = 2130837511;
        public static final int login = 2130837512;
        public static final int quince = 2130837513;
        public static final int rta = 2130837514;
        public static final int rta_barranquilla = 2130837515;
        public static final int salir = 2130837516;
        public static final int tick_48 = 2130837517;
        public static final int usuario1 = 2130837518;
        public static final int x_red_thin_shadow = 2130837519;
    }

    public static final class id {
        public static final int Button01 = 2131361825;
        public static final int LinearLayout1 = 2131361802;
        public static final int LinearLayout2 = 2131361807;
        public static final int RL = 2131361808;
        public static final int accept1 = 2131361817;
        public static final int button1 = 2131361794;
        public static final int button10 = 2131361813;
        public static final int button11 = 2131361812;
        public static final int button12 = 2131361824;
        public static final int button13 = 2131361826;
        public static final int button14 = 2131361820;
        public static final int button15 = 2131361819;
        public static final int button16 = 2131361818;
        public static final int button17 = 2131361816;
        public static final int button18 = 2131361814;
        public static final int button19 = 2131361827;
        public static final int button2 = 2131361823;
        public static final int button20 = 2131361828;
        public static final int button3 = 2131361799;
        public static final int button4 = 2131361798;
        public static final int button7 = 2131361822;
        public static final int button8 = 2131361806;
        public static final int button9 = 2131361811;
        public static final int dir1 = 2131361810;
        public static final int editText1 = 2131361800;
        public static final int editText2 = 2131361809;
        public static final int imageView1 = 2131361829;
        public static final int imageView4 = 2131361804;
        public static final int imageView6 = 2131361803;
        public static final int imageView7 = 2131361805;
        public static final int imageView8 = 2131361815;
        public static final int menu_settings = 2131361830;
        public static final int sim_info = 2131361831;
        public static final int textView1 = 2131361792;
        public static final int textView11 = 2131361821;
        public static final int textView2 = 2131361793;
        public static final int textView3 = 2131361801;
        public static final int textView4 = 2131361796;
        public static final int textView5 = 2131361797;
        public static final int textView6 = 2131361795;
    }

    public static final class layout {
        public static final int activity_confirm = 2130903040;
        public static final int activity_inbox = 2130903041;
        public static final int activity_main = 2130903042;
        public static final int activity_messaging = 2130903043;
        public static final int activity_splash = 2130903044;
        public static final int activity_test = 2130903045;
    }

    public static final class menu {
        public static final int activity_confirm = 2131296256;
        public static final int activity_inbox = 2131296257;
        public static final int activity_main = 2131296258;
        public static final int activity_messaging = 2131296259;
        public static final int activity_new__service = 2131296260;
        public static final int activity_new_service = 2131296261;
        public static final int activity_splash = 2131296262;
        public static final int activity_test = 2131296263;
        public static final int test_menu = 2131296264;
    }

    public static final class raw {
        public static final int beep = 2130968576;
        public static final int d = 2130968577;
        public static final int lamp = 2130968578;
        public static final int up = 2130968579;
    }

    public static final class string {
        public static final int app_name = 2131099648;
        public static final int hello_world = 2131099649;
        public static final int menu_settings = 2131099650;
        public static final int title_activity_confirm = 2131099654;
        public static final int title_activity_inbox = 2131099656;
        public static final int title_activity_main = 2131099651;
        public static final int title_activity_messaging = 2131099655;
        public static final int title_activity_new__service = 2131099652;
        public static final int title_activity_splash = 2131099658;
        public static final int title_activity_taximeter = 2131099657;
        public static final int title_activity_test = 2131099653;
    }

    public static final class style {
        public static final int AppTheme = 2131230720;
        public static final int Holo = 2131230721;
        public static final int NoTitleBar = 2131230722;
        public static final int StyledDialog = 2131230723;
    }

    public static final class styleable {
        public static final int digitax_taxis_backgroundColor = 0;
        public static final int digitax_taxis_textBackgroundColor = 2;
        public static final int digitax_taxis_textBorderColor = 3;
        public static final int digitax_taxis_textFontColor = 1;
        public static final int[] digitax_taxis = {R.attr.backgroundColor, R.attr.textFontColor, R.attr.textBackgroundColor, R.attr.textBorderColor};
    }
}
