package com.mivilin.hallou;

public final class R {
    public static final class color {
        public static int bg = 2131034145;
        public static int bubble_in = 2131034152;
        public static int danger = 2131034161;
        public static int emerald = 2131034204;
        public static int emerald_dark = 2131034205;
        public static int gold = 2131034210;
        public static int muted = 2131034864;
        public static int nav_item = 2131034865;
        public static int stroke = 2131034882;
        public static int surface = 2131034883;
        public static int surface2 = 2131034884;
        public static int text = 2131034891;

        private color() {}
    }

    public static final class drawable {
        public static int bg_bubble_in = 2131165305;
        public static int bg_bubble_out = 2131165306;
        public static int bg_button = 2131165307;
        public static int bg_button_gold = 2131165308;
        public static int bg_card = 2131165309;
        public static int bg_circle_emerald = 2131165310;
        public static int bg_circle_gold = 2131165311;
        public static int bg_circle_surface = 2131165312;
        public static int bg_input = 2131165313;
        public static int bg_pill = 2131165314;
        public static int bg_pill_danger = 2131165315;
        public static int bg_pill_gold = 2131165316;
        public static int bg_ring_emerald = 2131165317;
        public static int bg_ring_gold = 2131165318;
        public static int ic_add = 2131165332;
        public static int ic_back = 2131165334;
        public static int ic_call = 2131165335;
        public static int ic_channel = 2131165342;
        public static int ic_chat = 2131165343;
        public static int ic_check = 2131165344;
        public static int ic_done_all = 2131165347;
        public static int ic_group = 2131165348;
        public static int ic_hangup = 2131165349;
        public static int ic_image = 2131165350;
        public static int ic_launcher = 2131165352;
        public static int ic_launcher_fg = 2131165353;
        public static int ic_lock = 2131165354;
        public static int ic_mic = 2131165358;
        public static int ic_mic_off = 2131165359;
        public static int ic_notif = 2131165364;
        public static int ic_person = 2131165365;
        public static int ic_play = 2131165366;
        public static int ic_send = 2131165368;
        public static int ic_settings = 2131165369;
        public static int ic_shield = 2131165370;
        public static int ic_status = 2131165371;
        public static int ic_stop = 2131165372;
        public static int ic_video = 2131165373;
        public static int ic_volume = 2131165374;

        private drawable() {}
    }

    public static final class id {
        public static int authError = 2131230797;
        public static int avatar = 2131230802;
        public static int avatarBox = 2131230803;
        public static int avatarText = 2131230804;
        public static int badge = 2131230805;
        public static int body = 2131230811;
        public static int bottomNav = 2131230813;
        public static int btnAccept = 2131230815;
        public static int btnBack = 2131230816;
        public static int btnCall = 2131230817;
        public static int btnClose = 2131230818;
        public static int btnCode = 2131230819;
        public static int btnDecline = 2131230820;
        public static int btnHangup = 2131230821;
        public static int btnImage = 2131230822;
        public static int btnLogout = 2131230823;
        public static int btnMic = 2131230824;
        public static int btnMute = 2131230825;
        public static int btnSafety = 2131230826;
        public static int btnSaveName = 2131230827;
        public static int btnSaveServer = 2131230828;
        public static int btnSend = 2131230829;
        public static int btnSettings = 2131230830;
        public static int btnSpeaker = 2131230831;
        public static int btnVerify = 2131230832;
        public static int btnVideo = 2131230833;
        public static int bubble = 2131230834;
        public static int callBtn = 2131230836;
        public static int callKind = 2131230837;
        public static int callName = 2131230838;
        public static int callStatus = 2131230839;
        public static int callsList = 2131230840;
        public static int channelsList = 2131230849;
        public static int chatsList = 2131230850;
        public static int codeHint = 2131230859;
        public static int controls = 2131230867;
        public static int desc = 2131230881;
        public static int emptyAction = 2131230909;
        public static int emptyIcon = 2131230910;
        public static int emptyText = 2131230911;
        public static int emptyTitle = 2131230912;
        public static int emptyView = 2131230913;
        public static int ephemeralBadge = 2131230918;
        public static int fab = 2131230922;
        public static int fingerprint = 2131230928;
        public static int footer = 2131230937;
        public static int help = 2131230949;
        public static int icon = 2131230955;
        public static int image = 2131230960;
        public static int incomingBar = 2131230961;
        public static int input = 2131230964;
        public static int input1 = 2131230965;
        public static int input2 = 2131230966;
        public static int inputBar = 2131230967;
        public static int inputCode = 2131230968;
        public static int inputName = 2131230969;
        public static int inputNumber = 2131230970;
        public static int inputServer = 2131230971;
        public static int inputUdpPort = 2131230972;
        public static int last = 2131230981;
        public static int lockIcon = 2131230991;
        public static int messagesList = 2131231018;
        public static int meta = 2131231019;
        public static int name = 2131231053;
        public static int nav_calls = 2131231054;
        public static int nav_channels = 2131231055;
        public static int nav_chats = 2131231056;
        public static int nav_status = 2131231057;
        public static int owner = 2131231090;
        public static int profileInitial = 2131231107;
        public static int profileName = 2131231108;
        public static int profileNumber = 2131231109;
        public static int progress = 2131231110;
        public static int readOnlyBar = 2131231115;
        public static int searchInput = 2131231135;
        public static int senderName = 2131231149;
        public static int serverLabel = 2131231150;
        public static int serverStats = 2131231151;
        public static int statusList = 2131231180;
        public static int step1 = 2131231181;
        public static int step2 = 2131231182;
        public static int subBtn = 2131231185;
        public static int subtitle = 2131231188;
        public static int text = 2131231203;
        public static int ticks = 2131231219;
        public static int time = 2131231220;
        public static int title = 2131231221;
        public static int unread = 2131231239;
        public static int videoBox = 2131231242;
        public static int voiceInfo = 2131231250;
        public static int voicePlay = 2131231251;
        public static int voiceRow = 2131231252;

        private id() {}
    }

    public static final class layout {
        public static int activity_auth = 2131427356;
        public static int activity_call = 2131427357;
        public static int activity_chat = 2131427358;
        public static int activity_main = 2131427359;
        public static int activity_settings = 2131427360;
        public static int activity_status_viewer = 2131427361;
        public static int dialog_form = 2131427378;
        public static int item_call = 2131427381;
        public static int item_channel = 2131427382;
        public static int item_chat = 2131427383;
        public static int item_message = 2131427384;
        public static int item_status = 2131427385;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int tab_calls = 2131689639;
        public static int tab_channels = 2131689640;
        public static int tab_chats = 2131689641;
        public static int tab_status = 2131689642;
        public static int tagline = 2131689643;

        private string() {}
    }

    public static final class style {
        public static int InputHallou = 2131755298;
        public static int Theme_Hallou = 2131755560;

        private style() {}
    }

    public static final class menu {
        public static int bottom_nav = 2131558400;

        private menu() {}
    }

    private R() {}
}
