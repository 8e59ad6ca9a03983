package ye.JJRingMaker;

/**
 * Wrapper class for accessing resources in this application.
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
    	public static final int background=0x7f020000;
    	public static final int bg=0x7f020001;
    	public static final int bkgnd=0x7f020002;
        public static final int bkgnd_normal=0x7f020003;
        public static final int bkgnd_pressed=0x7f020004;
        public static final int button_options_bkgnd=0x7f020005;
        public static final int button_press = 0x7f020006;
        public static final int button_select = 0x7f020007;
        public static final int button_zoom_in = 0x7f020008;
        public static final int button_zoom_out = 0x7f020009;
        public static final int cancel=0x7f02000a;
    	public static final int category_img=0x7f02000b;
    	public static final int category_item=0x7f02000c;
    	public static final int category_item2=0x7f02000d;
    	public static final int category_song=0x7f02000e;
    	public static final int category_song1=0x7f02000f;
    	public static final int contact_img=0x7f020010;
    	public static final int grid_line=0x7f020037;
    	public static final int ic_launcher=0x7f020011;
    	public static final int landing_240320=0x7f020012;
    	public static final int landing_320480=0x7f020013;
    	public static final int landing_480800=0x7f020014;
    	public static final int marker_left = 0x7f020015;
        public static final int marker_left_focused = 0x7f020016;
        public static final int marker_left_normal = 0x7f020017;
        public static final int marker_left_pressed = 0x7f020018;
        public static final int marker_right = 0x7f020019;
        public static final int marker_right_focused = 0x7f02001a;
        public static final int marker_right_normal = 0x7f02001b;
        public static final int marker_right_pressed = 0x7f02001c;
        public static final int menu=0x7f02001d;
    	public static final int menu_about=0x7f02001e;
    	public static final int menu_fade=0x7f02001f;
    	public static final int menu_reset=0x7f020020;
    	public static final int menu_save=0x7f020021;
    	public static final int next1=0x7f020022;
    	public static final int next_press1=0x7f020023;
    	public static final int play = 0x7f020024;
        public static final int playback_indicator = 0x7f020036;
        public static final int prev1=0x7f020025;
    	public static final int prev_press1=0x7f020026;
    	public static final int search=0x7f020027;
    	public static final int search_press=0x7f020028;
    	public static final int search_select=0x7f020029;
    	public static final int selection_border = 0x7f020035;
        public static final int soundwave=0x7f02002a;
    	public static final int star = 0x7f02002b;
        public static final int start = 0x7f02002c;
        public static final int stop = 0x7f02002d;
        public static final int timecode = 0x7f020038;
        public static final int timecode_shadow = 0x7f020039;
        public static final int type_bkgnd_alarm = 0x7f02003a;
        public static final int type_bkgnd_music = 0x7f02003d;
        public static final int type_bkgnd_notification = 0x7f02003c;
        public static final int type_bkgnd_ringtone = 0x7f02003b;
        public static final int type_bkgnd_unsupported = 0x7f02003e;
        public static final int waveform_selected = 0x7f020032;
        public static final int waveform_unselected = 0x7f020033;
        public static final int waveform_unselected_bkgnd_overlay = 0x7f020034;
        public static final int xml_btn_next1=0x7f02002e;
        public static final int xml_btn_prev1=0x7f02002f;
        public static final int xml_common_center = 0x7f020030;
        public static final int xml_common_search = 0x7f020031;
    }
    public static final class layout {
        public static final int contact = 0x7f030002;
        public static final int contact_item = 0x7f030003;
        public static final int editor = 0x7f030004;
        public static final int file_save = 0x7f030005;
        public static final int main = 0x7f030006;
        public static final int volume = 0x7f03000d;
        
        public static final int record = 0x7f03000b;
        public static final int categoryview = 0x7f030000;
    	public static final int categoryview_item = 0x7f030001;
    	
    	public static final int moreview=0x7f030007;
    	public static final int moreview_item=0x7f030008;
    	public static final int recentview=0x7f030009;
    	public static final int recentview_item=0x7f03000a;
    	public static final int searchview_item=0x7f03000c;
    }
    public static final class id {
        public static final int RelativeLayout01 = 0x7f06005a;
    	public static final int RelativeLayout02 = 0x7f06005e;
    	public static final int spFadeIn = 0x7f06005b;
    	public static final int spFadeOut = 0x7f06005f;
        
    	public static final int bkgnd=0x7f06000c;
    	public static final int bottomButtonArea=0x7f060083;
    	public static final int btCancel=0x7f060065;
    	public static final int btOK=0x7f060064;
    	public static final int btRetry=0x7f060026;
    	public static final int btn_cancel=0x7f060087;
    	public static final int btn_menu=0x7f060086;
    	public static final int btn_play=0x7f060085;
    	public static final int btn_start=0x7f060084;
    	public static final int button_choose_contact = 0x7f060001;
        public static final int button_do_nothing = 0x7f060003;
        public static final int button_email_share = 0x7f060002;
        public static final int button_make_default = 0x7f060000;
        public static final int cancel = 0x7f060020;
        public static final int cancelButton = 0x7f060030;
        public static final int category_img=0x7f060074;
    	public static final int category_txt=0x7f060075;
        public static final int clip_length = 0x7f06001b;
        public static final int contact_img=0x7f060076;
    	public static final int contact_name=0x7f060077;
        public static final int duration = 0x7f060032;
        public static final int endmarker = 0x7f06000f;
        public static final int filename = 0x7f06001f;
        public static final int img_progressbar=0x7f060072;
        public static final int layout_record=0x7f060080;
        public static final int line1 = 0x7f060033;
        public static final int line2 = 0x7f060034;
        public static final int list_layout=0x7f060071;
        public static final int llSelect=0x7f060027;
        public static final int lengthText = 0x7f06001a;
        public static final int length_txt = 0x7f060078;
        public static final int listContainer = 0x7f06002a;
        public static final int llLoading = 0x7f060021;
        public static final int llEditMain = 0x7f06000b;
        public static final int llError = 0x7f060024;
        public static final int menu_btn=0x7f06007f;
        public static final int mp3duration_txt=0x7f06007c;
        public static final int mp3name_txt=0x7f06007b;
        public static final int mp3size_txt=0x7f06007d;
        public static final int okayButton = 0x7f06002f;
        public static final int pbLoading = 0x7f060023;
        public static final int play = 0x7f060011;
        public static final int play_indicator = 0x7f060035;
        public static final int progressContainer=0x7f060029;
        public static final int record = 0x7f060028;
        public static final int reset = 0x7f060079;
        public static final int rew = 0x7f060012;
        public static final int rlMain = 0x7f06000a;
        public static final int sbVolume = 0x7f060063;
        public static final int set_btn=0x7f06007e;
        public static final int save = 0x7f06001c;
        public static final int starttext = 0x7f060018;
        public static final int startmarker = 0x7f06000e;
        public static final int status_view = 0x7f06007a;
        public static final int more_btn=0x7f060068;
        public static final int record_btn=0x7f060069;
        public static final int recent_btn=0x7f060067;
        public static final int search_btn=0x7f06006b;
        public static final int search_layout=0x7f06006a;
        public static final int search_txt=0x7f06006c;
        public static final int top_layout = 0x7f060066;
        public static final int txt_progress=0x7f060073;
        public static final int tvCurVol = 0x7f060062;
        public static final int tvError = 0x7f060025;
        public static final int tvFadeIn = 0x7f060059;
        public static final int tvFadeOut = 0x7f06005d;
        public static final int tvLoading = 0x7f060022;
        public static final int tv_timer=0x7f060081;
        public static final int tvVolume = 0x7f060061;
        public static final int tvSecFadeIn=0x7f06005c;
        public static final int tvSecFadeOut=0x7f060060;
        public static final int v_view=0x7f060082;
        public static final int viewContainer = 0x7f060031;
        public static final int waveform = 0x7f06000d;
        public static final int ffwd = 0x7f060013;
        public static final int zoom_in = 0x7f060014;
        public static final int zoom_out = 0x7f060015;
        public static final int mark_end = 0x7f060017;
        public static final int mark_start = 0x7f060016;
        public static final int endtext = 0x7f060019;
        public static final int fade = 0x7f06001d;
        public static final int ringtone_type = 0x7f06001e;

        public static final int adlayout=0x7f060088;
        public static final int adwhirl_layout=0x7f060009;
        public static final int adslayout=0x7f06006d;
        public static final int change_layout=0x7f06006e;
        public static final int next_btn=0x7f060070;
        public static final int previous_btn=0x7f06006f;
        
        public static final int info=0x7f060010;
    	public static final int search_filter=0x7f060004;
    	public static final int ivChoice=0x7f060036;
        
        public static final int row_album=0x7f06002d;
        public static final int row_artist=0x7f06002c;
        public static final int row_customer_ringtone=0x7f060008;
        public static final int row_display_name=0x7f060007;
        public static final int row_icon=0x7f06002b;
        public static final int row_ringtone=0x7f060005;
        public static final int row_starred=0x7f060006;
        public static final int row_title=0x7f06002e;

        public static final int umeng_analyse_app = 0x7f060037;
        public static final int umeng_analyse_appIcon = 0x7f060038;
        public static final int umeng_analyse_atomLinearLayout = 0x7f06003e;
        public static final int umeng_analyse_atom_left_margin = 0x7f06003f;
        public static final int umeng_analyse_atom_right_margin = 0x7f060043;
        public static final int umeng_analyse_atomtxt = 0x7f060041;
        public static final int umeng_analyse_bottom_sub = 0x7f060045;
        public static final int umeng_analyse_btnSendFb = 0x7f060047;
        public static final int umeng_analyse_bubble = 0x7f060040;
        public static final int umeng_analyse_description = 0x7f06003c;
        public static final int umeng_analyse_dev_reply = 0x7f06004c;
        public static final int umeng_analyse_editTxtFb = 0x7f060046;
        public static final int umeng_analyse_exitBtn = 0x7f060050;
        public static final int umeng_analyse_feedback_age_spinner = 0x7f060056;
        public static final int umeng_analyse_feedback_content = 0x7f060055;
        public static final int umeng_analyse_feedback_conversation_title = 0x7f060044;
        public static final int umeng_analyse_feedback_gender_spinner = 0x7f060057;
        public static final int umeng_analyse_feedback_see_list_btn = 0x7f060054;
        public static final int umeng_analyse_feedback_submit = 0x7f060058;
        public static final int umeng_analyse_feedback_umeng_title = 0x7f060053;
        public static final int umeng_analyse_feedbackpreview = 0x7f06004b;
        public static final int umeng_analyse_imgBtn_submitFb = 0x7f060049;
        public static final int umeng_analyse_new_dev_reply_box = 0x7f06004f;
        public static final int umeng_analyse_new_reply_alert_title = 0x7f06004e;
        public static final int umeng_analyse_new_reply_notifier = 0x7f06004a;
        public static final int umeng_analyse_notification = 0x7f06003a;
        public static final int umeng_analyse_progress_bar = 0x7f06003d;
        public static final int umeng_analyse_progress_text = 0x7f060039;
        public static final int umeng_analyse_rootId = 0x7f060052;
        public static final int umeng_analyse_see_detail_btn = 0x7f060051;
        public static final int umeng_analyse_stateOrTime = 0x7f060042;
        public static final int umeng_analyse_state_or_date = 0x7f06004d;
        public static final int umeng_analyse_title = 0x7f06003b;
        public static final int umeng_analyse_um_feedbacklist_title = 0x7f060048;
    }
    public static final class color {
    	public static final int white=0x7f050000;
    }
    
    public static final class string {
        public static final int adjust_volume_text = 0x7f070050;
        public static final int alert_ok_button = 0x7f070047;
        public static final int alert_title_success = 0x7f070046;
        public static final int default_ringtone_success_message = 0x7f070053;
        public static final int do_nothing_with_ringtone_button = 0x7f070025;
        public static final int edit_intent = 0x7f07001e;
        public static final int error_server_prompt = 0x7f070066;
        public static final int fade_button = 0x7f070031;
        public static final int fade_cancel_button = 0x7f070051;
        public static final int fade_in_sec_text = 0x7f07004f;
        public static final int fade_in_text = 0x7f07004d;
        public static final int fade_ok_button = 0x7f07004c;
        public static final int fade_only_support_mp3 = 0x7f07004b;
        public static final int fade_out_text = 0x7f07004e;
        public static final int ffwd = 0x7f07002d;
        public static final int file_save_button_cancel = 0x7f070034;
        public static final int file_save_button_save = 0x7f070033;
        public static final int file_save_title = 0x7f070032;
        public static final int hello = 0x7f070000;
        public static final int loading = 0x7f070003;
        public static final int load_wait = 0x7f070004;
        public static final int btn_record=0x7f070007;
        public static final int btn_recent=0x7f070005;
        public static final int make_default_ringtone_button = 0x7f070023;
        public static final int play = 0x7f07002b;
        public static final int play_error = 0x7f070055;
        public static final int progress_dialog_loading = 0x7f070026;
        public static final int progress_dialog_saving = 0x7f070027;
        public static final int ringtone_name_label = 0x7f07003a;
        public static final int ringtone_type_label = 0x7f070035;
        public static final int rewind = 0x7f07002a;
        public static final int save_button = 0x7f070030;
        public static final int save_success = 0x7f07001a;
        public static final int set_default_notification = 0x7f070022;
        public static final int set_success = 0x7f070019;
        public static final int start_label = 0x7f07001c;
        public static final int btn_more = 0x7f070006;
        public static final int delete_old = 0x7f070002;
        public static final int btn_cancel=0x7f07000c;
        public static final int btn_menu=0x7f07000b;
        public static final int btn_play=0x7f07000a;
        
        public static final int btn_crate=0x7f070011;
        public static final int btn_crate_quit=0x7f070010;
        public static final int btn_start=0x7f070008;
        public static final int btn_stop=0x7f070009;
        
        public static final int type_alarm = 0x7f070037;
        public static final int type_music = 0x7f070036;
        public static final int type_notification = 0x7f070038;
        public static final int type_ringtone = 0x7f070039;
        public static final int txt_crate = 0x7f07000f;
        public static final int txt_cquit_body=0x7f070014;
        public static final int txt_cquit_title=0x7f070013;
        public static final int txt_no=0x7f070015;
        public static final int txt_yes=0x7f070016;
        
        public static final int txt_del_title=0x7f070017;
        public static final int txt_del_body=0x7f070018;
        public static final int b_crate_on=0x7f070012;
        public static final int artist_name=0x7f07003b;
        public static final int choose_contact_ringtone_button = 0x7f070024;
        public static final int zoom_in = 0x7f07002e;
        public static final int zoom_out = 0x7f07002f;
        public static final int app_name = 0x7f070001;
        public static final int no_resources = 0x7f07000d;
        public static final int no_network = 0x7f07000e;
        public static final int alert_no_button = 0x7f070049;
        public static final int alert_title_failure = 0x7f07004a;
        public static final int alert_yes_button = 0x7f070048;
        public static final int edit_notice = 0x7f07001b;
        public static final int end_label = 0x7f07001d;
        public static final int time_seconds = 0x7f07001f;
        public static final int length_txt = 0x7f070020;
        public static final int what_to_do_with_ringtone = 0x7f070021;
        public static final int confirm_delete_ringdroid = 0x7f070041;
        public static final int confirm_delete_non_ringdroid = 0x7f070042;
        public static final int delete_cancel_button = 0x7f070044;
        public static final int delete_ok_button = 0x7f070043;
        public static final int delete_failed=0x7f070045;
        public static final int stop = 0x7f07002c;
        public static final int end_marker = 0x7f070029;
        public static final int start_marker = 0x7f070028;
        
        public static final int delete_audio = 0x7f070040;
        public static final int fade_dialog_title = 0x7f070052;
        
        public static final int delete_alarm=0x7f07003d;
        public static final int delete_notification=0x7f07003e;
        public static final int delete_music=0x7f07003f;
        public static final int delete_ringtone=0x7f07003c;
        
        public static final int no_extension_error=0x7f07005e;
    	public static final int no_space_error=0x7f07005c;
    	public static final int read_error=0x7f07005b;
    	public static final int write_error=0x7f07005a;
    	public static final int too_small_error=0x7f070059;
    	public static final int record_error = 0x7f070058;
    	public static final int no_unique_filename = 0x7f070056;
    	public static final int default_notification_success_message = 0x7f070054;
    	public static final int delete_tmp_error = 0x7f070057;
    	public static final int choose_contact_title = 0x7f07005f;
    	public static final int server_title = 0x7f070061;
    	public static final int server_prompt = 0x7f070062;
    	public static final int server_yes = 0x7f070063;
    	public static final int server_later = 0x7f070064;
    	public static final int server_never= 0x7f070065;
    	public static final int bad_extension_error = 0x7f07005d;
    	public static final int success_contact_ringtone = 0x7f070060;
    }
    
    public static final class array{
    	public static final int menu_dialog = 0x7f040000;
    	public static final int net_menu_dialog = 0x7f040001;
    	public static final int record_menu_dialog = 0x7f040002;
        public static final int set_dialog = 0x7f040003;
        public static final int set_success = 0x7f040004;
        public static final int fadeValues = 0x7f040005;
    }

    public static final class style {
        public static final int AudioFileInfoOverlayText = 0x7f080000;
        public static final int ChooseContactBackground = 0x7f080002;
        public static final int HorizontalDividerBottom = 0x7f080007;
        public static final int HorizontalDividerTop = 0x7f080006;
        public static final int ToolbarBackground = 0x7f080001;
        public static final int VerticalDividerForList = 0x7f080003;
        public static final int VerticalDividerLeft = 0x7f080004;
        public static final int VerticalDividerRight = 0x7f080005;
    }
}
