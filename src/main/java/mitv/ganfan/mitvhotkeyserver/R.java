package mitv.ganfan.mitvhotkeyserver;

public final class R {
    public static final class anim {
        /** Slide the view in from the bottom.
         */
        public static final int bottom_slide_in=0x7f040000;
        /** Slide the view out to the bottom.
         */
        public static final int bottom_slide_out=0x7f040001;
        public static final int dialog_enter=0x7f040002;
        public static final int dialog_exit=0x7f040003;
    }
    public static final class attr {
    }
    public static final class dimen {
        /** Default screen margins.
    */
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int big_button_focus=0x7f020001;
        public static final int big_button_normal=0x7f020002;
        public static final int checkbox_chk=0x7f020003;
        public static final int checkbox_chk_focus=0x7f020004;
        public static final int checkbox_chk_press=0x7f020005;
        public static final int checkbox_normal=0x7f020006;
        public static final int checkbox_normal_focus=0x7f020007;
        public static final int checkbox_normal_press=0x7f020008;
        public static final int half_gray=0x7f020017;
        public static final int ic_launcher=0x7f020009;
        public static final int k_focus=0x7f02000a;
        public static final int k_focus_shift=0x7f02000b;
        public static final int k_normal=0x7f02000c;
        public static final int k_normal_red=0x7f02000d;
        public static final int k_press=0x7f02000e;
        public static final int light_middle_long=0x7f02000f;
        public static final int light_middle_short=0x7f020010;
        public static final int light_two_side=0x7f020011;
        public static final int nice_check_box_style=0x7f020012;
        public static final int three_state_button=0x7f020013;
        public static final int three_state_button_red=0x7f020014;
        public static final int tost_bg=0x7f020015;
        public static final int two_state_button=0x7f020016;
    }
    public static final class id {
        public static final int action_settings=0x7f090025;
        public static final int backGroundBlack=0x7f09000f;
        public static final int btn_3dauto=0x7f090015;
        public static final int btn_3dframe=0x7f090018;
        public static final int btn_3dleftright=0x7f090016;
        public static final int btn_3dnone=0x7f090014;
        public static final int btn_3dupdown=0x7f090017;
        public static final int btn_closescreen=0x7f090021;
        public static final int btn_film=0x7f09001c;
        public static final int btn_game=0x7f090020;
        public static final int btn_reboot=0x7f090023;
        public static final int btn_recovery=0x7f090024;
        public static final int btn_screen_shot=0x7f090022;
        public static final int btn_set_autorun=0x7f090004;
        public static final int btn_set_savelocal=0x7f090006;
        public static final int btn_sports=0x7f09001d;
        public static final int btn_standard=0x7f09001a;
        public static final int btn_start=0x7f09000d;
        public static final int btn_stop=0x7f09000e;
        public static final int btn_userpic=0x7f09001e;
        public static final int btn_vivid=0x7f09001b;
        public static final int layout_btnline1=0x7f090013;
        public static final int layout_btnline2=0x7f090019;
        public static final int layout_btnline3=0x7f09001f;
        public static final int layout_firstLine=0x7f090000;
        public static final int layout_promptText=0x7f090011;
        public static final int layout_secondLine=0x7f090002;
        public static final int layout_thirdLine=0x7f09000c;
        public static final int radio2000ms=0x7f090009;
        public static final int radio3000ms=0x7f09000a;
        public static final int radio4000ms=0x7f09000b;
        public static final int radioTime=0x7f090008;
        public static final int settingbar_layout=0x7f090010;
        public static final int textOperateTimeout=0x7f090007;
        public static final int textSetAutoRun=0x7f090003;
        public static final int textSetSaveLocate=0x7f090005;
        public static final int textViewTitle=0x7f090001;
        public static final int txtView_Prompt=0x7f090012;
    }
    public static final class layout {
        public static final int activity_setting=0x7f030000;
        public static final int blackdialog=0x7f030001;
        public static final int mitvquicksettingbar=0x7f030002;
    }
    public static final class menu {
        public static final int setting=0x7f080000;
    }
    public static final class string {
        public static final int action_settings=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int external_storage=0x7f06002c;
        public static final int intenal_storage=0x7f06002b;
        public static final int manual_run=0x7f06001a;
        public static final int message_saved=0x7f06002d;
        public static final int pic_mode=0x7f060005;
        public static final int quick_shutdown=0x7f060004;
        public static final int screenshot_failed=0x7f060016;
        public static final int screenshot_sucess=0x7f060015;
        public static final int service_name=0x7f060002;
        public static final int setting_3d=0x7f060003;
        public static final int set_3d_auto=0x7f060007;
        public static final int set_3d_frame=0x7f06000a;
        public static final int set_3d_leftright=0x7f060008;
        public static final int set_3d_none=0x7f060006;
        public static final int set_3d_updown=0x7f060009;
        public static final int set_pic_film=0x7f060011;
        public static final int set_pic_game=0x7f060014;
        public static final int set_pic_sports=0x7f060013;
        public static final int set_pic_stand=0x7f060010;
        public static final int set_pic_user=0x7f06000b;
        public static final int set_pic_vivid=0x7f060012;
        public static final int set_reboot=0x7f06000e;
        public static final int set_reboot_recovery=0x7f06000c;
        public static final int set_screen_shot=0x7f06000f;
        public static final int set_shut_screen=0x7f06000d;
        public static final int setting_3d_end=0x7f060026;
        public static final int setting_autorun_prompt=0x7f060017;
        public static final int setting_game_mode_fail=0x7f060028;
        public static final int setting_game_mode_success=0x7f060027;
        public static final int setting_off=0x7f060019;
        public static final int setting_on=0x7f060018;
        public static final int setting_pic_end=0x7f06002e;
        public static final int setting_savelocate_prompt=0x7f06001b;
        public static final int setting_start_service=0x7f060024;
        public static final int setting_stop_service=0x7f060025;
        public static final int setting_timeout_1000ms=0x7f06001d;
        public static final int setting_timeout_1500ms=0x7f06001e;
        public static final int setting_timeout_2000ms=0x7f06001f;
        public static final int setting_timeout_2500ms=0x7f060020;
        public static final int setting_timeout_3000ms=0x7f060021;
        public static final int setting_timeout_3500ms=0x7f060023;
        public static final int setting_timeout_4000ms=0x7f060022;
        public static final int setting_timeout_prompt=0x7f06001c;
        public static final int state_service_started=0x7f060029;
        public static final int state_service_stopped=0x7f06002a;
        public static final int udp_service_name=0x7f06002f;
    }
    public static final class style {
        /** Base application theme. */
        public static final int AppBaseTheme=0x7f070000;
        /**  Application theme. */
        public static final int AppTheme=0x7f070001;
        public static final int Fade_In_Out=0x7f070003;
        public static final int FloatDialogTheme=0x7f070004;
        public static final int NiceCheckboxTheme=0x7f070002;
        public static final int BlackDialog=0x7f070005;
        public static final int FloatbarTheme=0x7f070007;
        public static final int BottomFloat=0x7f070006;
    }
}
