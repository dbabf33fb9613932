package at.wana.schutzengel;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class animator {
        public static final int left_in=0x7f040000;
        public static final int left_out=0x7f040001;
        public static final int right_in=0x7f040002;
        public static final int right_out=0x7f040003;
    }
    public static final class dimen {
        public static final int padding_large=0x7f060002;
        public static final int padding_medium=0x7f060001;
        public static final int padding_small=0x7f060000;
    }
    public static final class drawable {
        public static final int bg2=0x7f020000;
        public static final int bg3=0x7f020001;
        public static final int bgpattern=0x7f020002;
        public static final int button=0x7f020003;
        public static final int button_bottom=0x7f020004;
        public static final int button_middle=0x7f020005;
        public static final int button_top=0x7f020006;
        public static final int gps_icon_black=0x7f020007;
        public static final int gps_icon_green=0x7f020008;
        public static final int gps_icon_red=0x7f020009;
        public static final int gps_icon_yellow=0x7f02000a;
        public static final int greenwaves_anim=0x7f02000b;
        public static final int ic_action_search=0x7f02000c;
        public static final int ic_clean=0x7f02000d;
        public static final int ic_launcher=0x7f02000e;
        public static final int orangewaves_anim=0x7f02000f;
        public static final int radiowavesgreen0001=0x7f020010;
        public static final int radiowavesgreen0002=0x7f020011;
        public static final int radiowavesgreen0003=0x7f020012;
        public static final int radiowavesgreen0004=0x7f020013;
        public static final int radiowavesgreen0005=0x7f020014;
        public static final int radiowavesgreen0006=0x7f020015;
        public static final int radiowavesgreen0007=0x7f020016;
        public static final int radiowavesgreen0008=0x7f020017;
        public static final int radiowavesgreen0009=0x7f020018;
        public static final int radiowavesgreen0010=0x7f020019;
        public static final int radiowavesgreen0011=0x7f02001a;
        public static final int radiowavesgreen0012=0x7f02001b;
        public static final int radiowavesgreen0013=0x7f02001c;
        public static final int radiowavesgreen0014=0x7f02001d;
        public static final int radiowavesgreen0015=0x7f02001e;
        public static final int radiowavesorange0001=0x7f02001f;
        public static final int radiowavesorange0002=0x7f020020;
        public static final int radiowavesorange0003=0x7f020021;
        public static final int radiowavesorange0004=0x7f020022;
        public static final int radiowavesorange0005=0x7f020023;
        public static final int radiowavesorange0006=0x7f020024;
        public static final int radiowavesorange0007=0x7f020025;
        public static final int radiowavesorange0008=0x7f020026;
        public static final int radiowavesorange0009=0x7f020027;
        public static final int radiowavesorange0010=0x7f020028;
        public static final int radiowavesorange0011=0x7f020029;
        public static final int radiowavesorange0012=0x7f02002a;
        public static final int radiowavesorange0013=0x7f02002b;
        public static final int radiowavesorange0014=0x7f02002c;
        public static final int radiowavesorange0015=0x7f02002d;
        public static final int radiowavesred0001=0x7f02002e;
        public static final int radiowavesred0002=0x7f02002f;
        public static final int radiowavesred0003=0x7f020030;
        public static final int radiowavesred0004=0x7f020031;
        public static final int radiowavesred0005=0x7f020032;
        public static final int radiowavesred0006=0x7f020033;
        public static final int radiowavesred0007=0x7f020034;
        public static final int radiowavesred0008=0x7f020035;
        public static final int radiowavesred0009=0x7f020036;
        public static final int radiowavesred0010=0x7f020037;
        public static final int radiowavesred0011=0x7f020038;
        public static final int radiowavesred0012=0x7f020039;
        public static final int radiowavesred0013=0x7f02003a;
        public static final int radiowavesred0014=0x7f02003b;
        public static final int radiowavesred0015=0x7f02003c;
        public static final int redwaves_anim=0x7f02003d;
        public static final int runner=0x7f02003e;
        public static final int runner_hdpi=0x7f02003f;
        public static final int runner_white=0x7f020040;
    }
    public static final class id {
        public static final int RelativeLayout1=0x7f0b0005;
        public static final int btnAddContact=0x7f0b0011;
        public static final int btnExit=0x7f0b0006;
        public static final int btnSettings=0x7f0b0007;
        public static final int buttonNo=0x7f0b0004;
        public static final int buttonYes=0x7f0b0003;
        public static final int chkAM=0x7f0b0018;
        public static final int container=0x7f0b0000;
        public static final int greenwaves_anim=0x7f0b0019;
        public static final int imgAnim=0x7f0b000b;
        public static final int imgRunner=0x7f0b000a;
        public static final int imgSignalStrength=0x7f0b000c;
        public static final int ll1=0x7f0b0002;
        public static final int lstContacts=0x7f0b0010;
        public static final int menu_about=0x7f0b001d;
        public static final int menu_exit=0x7f0b001e;
        public static final int menu_terms_of_use=0x7f0b001c;
        public static final int orangewaves_anim=0x7f0b001a;
        public static final int radioGroup1=0x7f0b0013;
        public static final int rdoSensHigh=0x7f0b0016;
        public static final int rdoSensLow=0x7f0b0014;
        public static final int rdoSensMedium=0x7f0b0015;
        public static final int redwaves_anim=0x7f0b001b;
        public static final int scrollView1=0x7f0b000d;
        public static final int textView2=0x7f0b000f;
        public static final int txtAMlabel=0x7f0b0017;
        public static final int txtContactsLabel=0x7f0b000e;
        public static final int txtSensLabel=0x7f0b0012;
        public static final int txtViewAlarmedLog=0x7f0b0009;
        public static final int txtViewStatus=0x7f0b0008;
        public static final int webView1=0x7f0b0001;
    }
    public static final class integer {
        public static final int alarm_redblinking_to_red_delay=0x7f070002;
        public static final int alarm_yellow_to_redblinking_delay=0x7f070001;
        public static final int card_flip_time_full=0x7f070000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_terms_of_use=0x7f030001;
        public static final int fragment_main=0x7f030002;
        public static final int fragment_settings=0x7f030003;
    }
    public static final class menu {
        public static final int activity_main=0x7f0a0000;
    }
    public static final class raw {
        public static final int about=0x7f050000;
        public static final int alarm=0x7f050001;
        public static final int beacon=0x7f050002;
        public static final int terms_of_use=0x7f050003;
    }
    public static final class string {
        public static final int add_contact=0x7f080014;
        public static final int alarm_sms=0x7f08000e;
        public static final int answering_machine_checkbox=0x7f080028;
        public static final int answering_machine_label=0x7f080027;
        public static final int app_name=0x7f080000;
        public static final int caller=0x7f080026;
        public static final int cancel=0x7f08001c;
        public static final int delete_contact=0x7f08001a;
        public static final int high=0x7f080019;
        public static final int lite_am_limited=0x7f08002a;
        public static final int lite_contacts_limited=0x7f080021;
        public static final int lite_sensitivity_limited=0x7f080029;
        public static final int local_service_label=0x7f080004;
        public static final int local_service_started=0x7f080003;
        public static final int low=0x7f080017;
        public static final int medium=0x7f080018;
        public static final int menu_about=0x7f080006;
        public static final int menu_exit=0x7f080007;
        public static final int menu_settings=0x7f080001;
        public static final int menu_terms_of_use=0x7f080005;
        public static final int no_dont_terminate=0x7f08000a;
        public static final int no_phone_number=0x7f080015;
        public static final int noidontagree=0x7f080020;
        public static final int ok=0x7f08001b;
        public static final int open_pro_in_market=0x7f080022;
        public static final int pick_number=0x7f080016;
        public static final int please_rate_me_in_the_market=0x7f080023;
        public static final int rate_app_in_market=0x7f080024;
        public static final int settings_contactlist_label=0x7f08000b;
        public static final int settings_contactlist_text=0x7f08000c;
        public static final int settings_sensitivity_label=0x7f08000d;
        public static final int sms_sent_to=0x7f08001d;
        public static final int status_alarm=0x7f080013;
        public static final int status_alarm_noloc=0x7f080012;
        public static final int status_moving=0x7f080010;
        public static final int status_no_contacts=0x7f08000f;
        public static final int status_resting=0x7f080011;
        public static final int terminate_app=0x7f080008;
        public static final int title_activity_main=0x7f080002;
        public static final int title_activity_terms_of_use=0x7f08001e;
        public static final int will_do_it_later=0x7f080025;
        public static final int yes_terminate=0x7f080009;
        public static final int yesiagree=0x7f08001f;
    }
    public static final class style {
        public static final int AppTheme=0x7f090000;
        public static final int ButtonText=0x7f090001;
    }
}
