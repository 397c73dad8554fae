package com.lorverio.vpn;

public final class R {
    public static final class xml {
        public static final int file_paths=0x7f0a0000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;

        public static final int AppTheme=0x7f090001;

        public static final int accountSetupButton=0x7f090002;

        public static final int byodDialog=0x7f090003;

        public static final int item=0x7f090004;

        public static final int newConnect=0x7f090005;

        public static final int reConnectDialog=0x7f090006;

        public static final int timeOutDialog=0x7f090007;

        public static final int translucentDialog=0x7f090008;

        public static final int wisdombud_loading_dialog=0x7f090009;
    }
    public static final class string {
        public static final int GmCertLogin=0x7f080000;

        public static final int GmCertPwd=0x7f080001;

        public static final int GmLogin=0x7f080002;

        public static final int about=0x7f080003;

        public static final int aboutUs=0x7f080004;

        public static final int action_settings=0x7f080005;

        public static final int agree=0x7f080006;

        public static final int alreadyUnConnect=0x7f080007;

        public static final int app_name=0x7f080008;

        public static final int assigned_ip_has_been_occupied=0x7f080009;

        public static final int auth_code=0x7f08000a;

        public static final int auth_code_expired=0x7f08000b;

        public static final int auth_code_no_null=0x7f08000c;

        public static final int auth_failed=0x7f08000d;

        public static final int auth_message_failure=0x7f08000e;

        public static final int auth_message_success=0x7f08000f;

        public static final int auth_prompt_prefix=0x7f080010;

        public static final int auth_timeout=0x7f080011;

        public static final int authentication_timeout=0x7f080012;

        public static final int auto_reconnect=0x7f080013;

        public static final int auto_reconnect_number=0x7f080014;

        public static final int avoid_unavailable_address=0x7f080015;

        public static final int button1=0x7f080016;

        public static final int button2=0x7f080017;

        public static final int bytes=0x7f080018;

        public static final int cancel=0x7f080019;

        public static final int card_code_input_errors=0x7f08001a;

        public static final int cer_dialog_cer=0x7f08001b;

        public static final int cer_dialog_radiotitle=0x7f08001c;

        public static final int cer_dialog_title=0x7f08001d;

        public static final int cer_dialog_user=0x7f08001e;

        public static final int cer_dialog_user_cer=0x7f08001f;

        public static final int cert_no_cn=0x7f080020;

        public static final int cert_null=0x7f080021;

        public static final int cert_path=0x7f080022;

        public static final int certificate_erro=0x7f080023;

        public static final int certpath=0x7f080024;

        public static final int changeConnect=0x7f080025;

        public static final int changeConnectionPassword=0x7f080026;

        public static final int changePassword=0x7f080027;

        public static final int changePwdFail=0x7f080028;

        public static final int changePwd_url=0x7f080029;

        public static final int changeReconnect=0x7f08002a;

        public static final int change_pwd_failure=0x7f08002b;

        public static final int change_pwd_failure2=0x7f08002c;

        public static final int change_pwd_success=0x7f08002d;

        public static final int change_pwd_success2=0x7f08002e;

        public static final int choose=0x7f08002f;

        public static final int clearData=0x7f080030;

        public static final int cleared=0x7f080031;

        public static final int client_certificate_title=0x7f080032;

        public static final int client_certificate_verification_fails_subject_name=0x7f080033;

        public static final int client_sends_packets_incomplete=0x7f080034;

        public static final int cltPrivIpv4=0x7f080035;

        public static final int clt_info_message_failure=0x7f080036;

        public static final int clt_info_message_success=0x7f080037;

        public static final int cm_auth_status_fail=0x7f080038;

        public static final int community=0x7f080039;

        public static final int company=0x7f08003a;

        public static final int confirm=0x7f08003b;

        public static final int confirmPassword=0x7f08003c;

        public static final int confirmPasswordNotNull=0x7f08003d;

        public static final int connactionNameNotNull=0x7f08003e;

        public static final int connectTimeOut=0x7f08003f;

        public static final int connect_desc=0x7f080040;

        public static final int connect_failure=0x7f080041;

        public static final int connect_success=0x7f080042;

        public static final int connect_vpn_server_failure=0x7f080043;

        public static final int connect_vpn_server_success=0x7f080044;

        public static final int connectionLog=0x7f080045;

        public static final int connectionName=0x7f080046;

        public static final int connectionSetting=0x7f080047;

        public static final int connectionSettingManager=0x7f080048;

        public static final int connectionStatus=0x7f080049;

        public static final int connectionTime=0x7f08004a;

        public static final int createConnect=0x7f08004b;

        public static final int createErrMessage=0x7f08004c;

        public static final int create_vpn_connect_failure=0x7f08004d;

        public static final int create_vpn_connect_success=0x7f08004e;

        public static final int customerTel=0x7f08004f;

        public static final int customersServerTel=0x7f080050;

        public static final int delete=0x7f080051;

        public static final int disConnect=0x7f080052;

        public static final int disagree=0x7f080053;

        public static final int disconnect_connect=0x7f080054;

        public static final int dnsIpv4=0x7f080055;

        public static final int editVpnConnection=0x7f080056;

        public static final int emailReq=0x7f080057;

        public static final int emailTitle=0x7f080058;

        public static final int email_auth_fail=0x7f080059;

        public static final int email_auth_success=0x7f08005a;

        public static final int email_code_hint=0x7f08005b;

        public static final int email_code_length=0x7f08005c;

        public static final int email_code_not_null=0x7f08005d;

        public static final int email_device_err=0x7f08005e;

        public static final int errorInformation=0x7f08005f;

        public static final int establish_an_ssl_connection_failed=0x7f080060;

        public static final int establish_an_ssl_connection_success=0x7f080061;

        public static final int exit=0x7f080062;

        public static final int exit_button=0x7f080063;

        public static final int exit_warning=0x7f080064;

        public static final int extracahint=0x7f080065;

        public static final int failed_to_assign_ip_addresses=0x7f080066;

        public static final int forgetPwd_url=0x7f080067;

        public static final int forum=0x7f080068;

        public static final int getEmailCode=0x7f080069;

        public static final int get_auth_code=0x7f08006a;

        public static final int get_authcode_failure=0x7f08006b;

        public static final int get_authcode_success=0x7f08006c;

        public static final int get_dns_ipv4=0x7f08006d;

        public static final int get_netmask_ipv4=0x7f08006e;

        public static final int get_priv_ipv4=0x7f08006f;

        public static final int get_svr_priv_ipv4=0x7f080070;

        public static final int get_svr_udp_port=0x7f080071;

        public static final int hardid_erro=0x7f080072;

        public static final int heartbeat_timeout=0x7f080073;

        public static final int hello_world=0x7f080074;

        public static final int hillStoneCompany=0x7f080075;

        public static final int historical_password_error=0x7f080076;

        public static final int host_check_message=0x7f080077;

        public static final int input_token_code=0x7f080078;

        public static final int key_done_message_failure=0x7f080079;

        public static final int key_done_message_success=0x7f08007a;

        public static final int kicked_out=0x7f08007b;

        public static final int lenillegal=0x7f08007c;

        public static final int log=0x7f08007d;

        public static final int login=0x7f08007e;

        public static final int loginNameNotNull=0x7f08007f;

        public static final int loginSetting=0x7f080080;

        public static final int login_mode_err=0x7f080081;

        public static final int loginmode=0x7f080082;

        public static final int messagePrompt=0x7f080083;

        public static final int message_auth_code=0x7f080084;

        public static final int minCapitalLetterNum=0x7f080085;

        public static final int minLowerLetterNum=0x7f080086;

        public static final int minNumericCharactersNum=0x7f080087;

        public static final int minPasswordLength=0x7f080088;

        public static final int minSpecialCharactersNum=0x7f080089;

        public static final int moreInfomation=0x7f08008a;

        public static final int netmaskIpv4=0x7f08008b;

        public static final int newConnect=0x7f08008c;

        public static final int newPassword=0x7f08008d;

        public static final int newPwdAndOldPwdMatch=0x7f08008e;

        public static final int newPwdLength=0x7f08008f;

        public static final int new_key_message_failure=0x7f080090;

        public static final int new_key_message_failure1=0x7f080091;

        public static final int new_key_message_success=0x7f080092;

        public static final int new_key_message_success1=0x7f080093;

        public static final int newpasswordNotNull=0x7f080094;

        public static final int no=0x7f080095;

        public static final int noAlerm=0x7f080096;

        public static final int noIncludeUserName=0x7f080097;

        public static final int no_certificate=0x7f080098;

        public static final int off_prompt=0x7f080099;

        public static final int oldPassword=0x7f08009a;

        public static final int oldPasswordNotNull=0x7f08009b;

        public static final int oldPwdLength=0x7f08009c;

        public static final int on_prompt=0x7f08009d;

        public static final int password=0x7f08009e;

        public static final int passwordModificationRules=0x7f08009f;

        public static final int passwordNotNull=0x7f0800a0;

        public static final int password_complexity_error=0x7f0800a1;

        public static final int port=0x7f0800a2;

        public static final int portNotNull=0x7f0800a3;

        public static final int prevent_users_to_change_the_password_authentication_server=0x7f0800a4;

        public static final int privacySummary=0x7f0800a5;

        public static final int prompt=0x7f0800a6;

        public static final int protocol_version_not_match=0x7f0800a7;

        public static final int qaEmail=0x7f0800a8;

        public static final int reapply_the_number_has_exceeded_the_limit=0x7f0800a9;

        public static final int receiveBytes=0x7f0800aa;

        public static final int reciever_change_config=0x7f0800ab;

        public static final int reciever_disconn_dpidle=0x7f0800ac;

        public static final int reciever_disconn_logon=0x7f0800ad;

        public static final int reciever_heartbate=0x7f0800ae;

        public static final int reciever_kickout=0x7f0800af;

        public static final int reciever_rekey=0x7f0800b0;

        public static final int reconnectInterval=0x7f0800b1;

        public static final int rekey_message_failure=0x7f0800b2;

        public static final int rekey_message_success=0x7f0800b3;

        public static final int resourceList=0x7f0800b4;

        public static final int revalidate=0x7f0800b5;

        public static final int route=0x7f0800b6;

        public static final int secnoconnect=0x7f0800b7;

        public static final int second=0x7f0800b8;

        public static final int select=0x7f0800b9;

        public static final int send_auth_msg=0x7f0800ba;

        public static final int send_change_pwd_msg=0x7f0800bb;

        public static final int send_clt_info_msg=0x7f0800bc;

        public static final int send_email_auth_msg=0x7f0800bd;

        public static final int send_get_authcode_msg=0x7f0800be;

        public static final int send_heartbate=0x7f0800bf;

        public static final int send_host_check=0x7f0800c0;

        public static final int send_new_key=0x7f0800c1;

        public static final int send_rekey=0x7f0800c2;

        public static final int send_rekey_msg=0x7f0800c3;

        public static final int send_sms_auth_msg=0x7f0800c4;

        public static final int send_token_auth_fail=0x7f0800c5;

        public static final int send_token_auth_msg=0x7f0800c6;

        public static final int send_token_auth_success=0x7f0800c7;

        public static final int sentBytes=0x7f0800c8;

        public static final int serverAddress=0x7f0800c9;

        public static final int serverNotNull=0x7f0800ca;

        public static final int server_no_response=0x7f0800cb;

        public static final int set_hb_livetime=0x7f0800cc;

        public static final int set_ip_message_success=0x7f0800cd;

        public static final int set_route_message_success=0x7f0800ce;

        public static final int setting=0x7f0800cf;

        public static final int settingAutoLogin=0x7f0800d0;

        public static final int settingAutoReconnect=0x7f0800d1;

        public static final int settingGmLogin=0x7f0800d2;

        public static final int settingRememberPassword=0x7f0800d3;

        public static final int showNotify=0x7f0800d4;

        public static final int sleep_off_prompt=0x7f0800d5;

        public static final int sleep_on_prompt=0x7f0800d6;

        public static final int sms_auth_failure=0x7f0800d7;

        public static final int sms_auth_success=0x7f0800d8;

        public static final int sms_auth_timeout=0x7f0800d9;

        public static final int sms_equipment_malfunction=0x7f0800da;

        public static final int ssl_connect=0x7f0800db;

        public static final int stateBarSetting=0x7f0800dc;

        public static final int status=0x7f0800dd;

        public static final int submit=0x7f0800de;

        public static final int suggestEmail=0x7f0800df;

        public static final int svrPrivIpv4=0x7f0800e0;

        public static final int systemConfig=0x7f0800e1;

        public static final int systemSetting=0x7f0800e2;

        public static final int tacEmail=0x7f0800e3;

        public static final int tcpconnect=0x7f0800e4;

        public static final int technialEmail=0x7f0800e5;

        public static final int the_authentication_server_timeout=0x7f0800e6;

        public static final int tokenAuthCodeErr=0x7f0800e7;

        public static final int tokenAuthCodeErrandLimit=0x7f0800e8;

        public static final int token_auth_success=0x7f0800e9;

        public static final int token_code_err_timeout=0x7f0800ea;

        public static final int token_code_err_times=0x7f0800eb;

        public static final int token_code_len_err=0x7f0800ec;

        public static final int two_step=0x7f0800ed;

        public static final int unConnect=0x7f0800ee;

        public static final int unknownTLV=0x7f0800ef;

        public static final int unknown_server_response=0x7f0800f0;

        public static final int url_len_err=0x7f0800f1;

        public static final int urlmanual=0x7f0800f2;

        public static final int userName=0x7f0800f3;

        public static final int userPwdExpired=0x7f0800f4;

        public static final int user_or_passw_erro=0x7f0800f5;

        public static final int user_phone_number_configuration_error=0x7f0800f6;

        public static final int users_have_landed_elsewhere=0x7f0800f7;

        public static final int verification_code_input_errors_have_been_times_over_the_limit=0x7f0800f8;

        public static final int version=0x7f0800f9;

        public static final int versionCode=0x7f0800fa;

        public static final int vpnCreatePrompt_delete=0x7f0800fb;

        public static final int vpnCreatePrompt_exist=0x7f0800fc;

        public static final int vpnCreatePrompt_notNull=0x7f0800fd;

        public static final int vpnCreatePrompt_passwordRepeat=0x7f0800fe;

        public static final int vpnEdit=0x7f0800ff;

        public static final int vpnEditPrompt_exist=0x7f080100;

        public static final int vpnManager_connectionName=0x7f080101;

        public static final int vpnManager_port=0x7f080102;

        public static final int vpnManager_serverAddress=0x7f080103;

        public static final int vpnManager_userName=0x7f080104;

        public static final int vpn_disconnect=0x7f080105;

        public static final int wakeLockSetting=0x7f080106;

        public static final int wakelock=0x7f080107;

        public static final int webSiteCN=0x7f080108;

        public static final int webSiteEN=0x7f080109;

        public static final int websiteEn=0x7f08010a;

        public static final int websiteZh=0x7f08010b;

        public static final int yes=0x7f08010c;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class layout {
        public static final int about=0x7f060000;

        public static final int activity_main=0x7f060001;

        public static final int advanced=0x7f060002;

        public static final int apps=0x7f060003;

        public static final int check_cer_dialog=0x7f060004;

        public static final int email=0x7f060005;

        public static final int jump=0x7f060006;

        public static final int keystore_selector=0x7f060007;

        public static final int main=0x7f060008;

        public static final int main_password_dialog=0x7f060009;

        public static final int main_seting_dialog=0x7f06000a;

        public static final int main_seting_password_dialog=0x7f06000b;

        public static final int main_seting_reconnect_dialog=0x7f06000c;

        public static final int main_short=0x7f06000d;

        public static final int privacydialog=0x7f06000e;

        public static final int privacylayout=0x7f06000f;

        public static final int secondauth_dialog=0x7f060010;

        public static final int seting=0x7f060011;

        public static final int shortcut_view=0x7f060012;

        public static final int sms=0x7f060013;

        public static final int status=0x7f060014;

        public static final int tabs_bg=0x7f060015;

        public static final int urldialog=0x7f060016;

        public static final int vpn_connect=0x7f060017;

        public static final int vpn_createconfig_dialog=0x7f060018;

        public static final int vpn_disconnect_dialog=0x7f060019;

        public static final int vpn_editconfig_dialog=0x7f06001a;

        public static final int vpn_prompt_dialog=0x7f06001b;

        public static final int vpnlist=0x7f06001c;

        public static final int vpnlist_adapter=0x7f06001d;

        public static final int vpnlist_item_adapter=0x7f06001e;

        public static final int vpnlog=0x7f06001f;

        public static final int web_activity=0x7f060020;

        public static final int wisdombud_loading_dialog=0x7f060021;
    }
    public static final class id {
        public static final int GmCertPwd=0x7f050000;

        public static final int GmCertPwdLayout=0x7f050001;

        public static final int Privacy=0x7f050002;

        public static final int aboutPic=0x7f050003;

        public static final int aboutVerion=0x7f050004;

        public static final int aboutVerionCode=0x7f050005;

        public static final int action_settings=0x7f050006;

        public static final int adapterItemDelete=0x7f050007;

        public static final int adapterItemEdit=0x7f050008;

        public static final int adapterItemLoginOrLogout=0x7f050009;

        public static final int adapterListLayout=0x7f05000a;

        public static final int adapterPort=0x7f05000b;

        public static final int adapterServer=0x7f05000c;

        public static final int adapterUserName=0x7f05000d;

        public static final int addConnevtion=0x7f05000e;

        public static final int alias_certificate=0x7f05000f;

        public static final int apps_image=0x7f050010;

        public static final int apps_textview=0x7f050011;

        public static final int arroudSearch=0x7f050012;

        public static final int authNo=0x7f050013;

        public static final int authYes=0x7f050014;

        public static final int autoLoginCheckBox=0x7f050015;

        public static final int bt_addShortcut=0x7f050016;

        public static final int bt_delShortcut=0x7f050017;

        public static final int btnCancel=0x7f050018;

        public static final int btnCreateConnection=0x7f050019;

        public static final int btnEditConnection=0x7f05001a;

        public static final int btnGetCaptcha=0x7f05001b;

        public static final int btnReset=0x7f05001c;

        public static final int btnSet=0x7f05001d;

        public static final int buttonLogin=0x7f05001e;

        public static final int buttonLogout=0x7f05001f;

        public static final int cancel=0x7f050020;

        public static final int cerLayout=0x7f050021;

        public static final int cerText=0x7f050022;

        public static final int cltPrivIpv4=0x7f050023;

        public static final int companyName=0x7f050024;

        public static final int confirmPassword=0x7f050025;

        public static final int connectDesc=0x7f050026;

        public static final int connectStatus=0x7f050027;

        public static final int connectionName=0x7f050028;

        public static final int createConnection=0x7f050029;

        public static final int createConnectionCancel=0x7f05002a;

        public static final int createUserName=0x7f05002b;

        public static final int customLayout=0x7f05002c;

        public static final int customizeContents=0x7f05002d;

        public static final int determine=0x7f05002e;

        public static final int dialogPasswordComplexity=0x7f05002f;

        public static final int dialogTitle=0x7f050030;

        public static final int dnsIpv4=0x7f050031;

        public static final int downAllCityRelayvelayout=0x7f050032;

        public static final int down_all_city_relayvelayout=0x7f050033;

        public static final int editConnection=0x7f050034;

        public static final int editConnectionCancel=0x7f050035;

        public static final int editTextCaptcha=0x7f050036;

        public static final int editUserName=0x7f050037;

        public static final int emailEditText=0x7f050038;

        public static final int emailGetBtn=0x7f050039;

        public static final int emailPrompt=0x7f05003a;

        public static final int emailSubmitBtn=0x7f05003b;

        public static final int exit=0x7f05003c;

        public static final int forgetPwdUrl=0x7f05003d;

        public static final int gmSupportList=0x7f05003e;

        public static final int headRightLayout=0x7f05003f;

        public static final int hillStoneInput=0x7f050040;

        public static final int hillStoneLogo=0x7f050041;

        public static final int hillStoneTradeMarkLogo=0x7f050042;

        public static final int imgApp=0x7f050043;

        public static final int listviewApp=0x7f050044;

        public static final int local_webview=0x7f050045;

        public static final int loginBtn=0x7f050046;

        public static final int loginInput=0x7f050047;

        public static final int loginList=0x7f050048;

        public static final int loginName=0x7f050049;

        public static final int loginNameLayout=0x7f05004a;

        public static final int loginPassLayout=0x7f05004b;

        public static final int loginPassword=0x7f05004c;

        public static final int loginPort=0x7f05004d;

        public static final int loginServer=0x7f05004e;

        public static final int loginSetting=0x7f05004f;

        public static final int loginURL=0x7f050050;

        public static final int logintypeList=0x7f050051;

        public static final int moreInfomation=0x7f050052;

        public static final int my_view=0x7f050053;

        public static final int netmaskIpv4=0x7f050054;

        public static final int newPassword=0x7f050055;

        public static final int oldPassword=0x7f050056;

        public static final int password=0x7f050057;

        public static final int privacyLayout=0x7f050058;

        public static final int privacy_btn_agree=0x7f050059;

        public static final int privacy_btn_layout=0x7f05005a;

        public static final int privacy_content=0x7f05005b;

        public static final int privacy_textView=0x7f05005c;

        public static final int privacy_title=0x7f05005d;

        public static final int promptCancel=0x7f05005e;

        public static final int promptOk=0x7f05005f;

        public static final int promptPic=0x7f050060;

        public static final int radioGroup=0x7f050061;

        public static final int radiocer=0x7f050062;

        public static final int radiouser=0x7f050063;

        public static final int radiousercer=0x7f050064;

        public static final int reConnectCancel=0x7f050065;

        public static final int reConnectEdit=0x7f050066;

        public static final int reConnectOk=0x7f050067;

        public static final int receiveNumber=0x7f050068;

        public static final int refresh=0x7f050069;

        public static final int rememberCheckBox=0x7f05006a;

        public static final int reset=0x7f05006b;

        public static final int resetPassword=0x7f05006c;

        public static final int resourceList=0x7f05006d;

        public static final int route=0x7f05006e;

        public static final int secondAuthCode=0x7f05006f;

        public static final int select_keystore_button=0x7f050070;

        public static final int sendNumber=0x7f050071;

        public static final int settingAutoConnect=0x7f050072;

        public static final int settingAutoReconnect=0x7f050073;

        public static final int settingStatesBar=0x7f050074;

        public static final int settingWakeLock=0x7f050075;

        public static final int shortcut_img=0x7f050076;

        public static final int shortcut_label=0x7f050077;

        public static final int statusConnectTime=0x7f050078;

        public static final int statusPort=0x7f050079;

        public static final int statusScrollView=0x7f05007a;

        public static final int statusServer=0x7f05007b;

        public static final int statusUserName=0x7f05007c;

        public static final int statusValue=0x7f05007d;

        public static final int submitCaptcha=0x7f05007e;

        public static final int svrPrivIpv4=0x7f05007f;

        public static final int systemConfig=0x7f050080;

        public static final int tabsLayout=0x7f050081;

        public static final int tabsText=0x7f050082;

        public static final int testResult=0x7f050083;

        public static final int title_about=0x7f050084;

        public static final int tvAppLabel=0x7f050085;

        public static final int tvLabel=0x7f050086;

        public static final int tvName=0x7f050087;

        public static final int tvPkgName=0x7f050088;

        public static final int unConnect=0x7f050089;

        public static final int urlRedirect=0x7f05008a;

        public static final int url_redirect_layout=0x7f05008b;

        public static final int urlinfo=0x7f05008c;

        public static final int vpnConnName=0x7f05008d;

        public static final int vpnConnectionName=0x7f05008e;

        public static final int vpnJumpLayout=0x7f05008f;

        public static final int vpnLayOutView=0x7f050090;

        public static final int vpnList=0x7f050091;

        public static final int vpnListScrollView=0x7f050092;

        public static final int vpnLog=0x7f050093;

        public static final int vpnLogLayout=0x7f050094;

        public static final int vpnLogView=0x7f050095;

        public static final int vpnMessageLayout=0x7f050096;

        public static final int vpnPort=0x7f050097;

        public static final int vpnPrompt=0x7f050098;

        public static final int vpnServerURL=0x7f050099;

        public static final int vpnTitleView=0x7f05009a;

        public static final int widthText=0x7f05009b;

        public static final int websiteRelativeLayout=0x7f05009c;

        public static final int websiteValue=0x7f05009d;

        public static final int WebsiteForEnglishLayout=0x7f05009e;

        public static final int WebsiteForEnglish=0x7f05009f;
    }
    public static final class drawable {
        public static final int bar_add=0x7f040000;

        public static final int bar_back=0x7f040001;

        public static final int bar_refresh=0x7f040002;

        public static final int btn_gary=0x7f040003;

        public static final int common_choose_btn=0x7f040004;

        public static final int common_choose_btn_hl=0x7f040005;

        public static final int common_title_btn_disable=0x7f040006;

        public static final int common_title_btn_normal=0x7f040007;

        public static final int common_title_btn_pressed=0x7f040008;

        public static final int common_title_btn_selector=0x7f040009;

        public static final int connect_off=0x7f04000a;

        public static final int connect_on=0x7f04000b;

        public static final int corner_all=0x7f04000c;

        public static final int email=0x7f04000d;

        public static final int frame_top=0x7f04000e;

        public static final int hillstone_logo=0x7f04000f;

        public static final int ic_launcher=0x7f040010;

        public static final int icon=0x7f040011;

        public static final int list_train_center=0x7f040012;

        public static final int logo_1=0x7f040013;

        public static final int main_footer_background=0x7f040014;

        public static final int main_head_background=0x7f040015;

        public static final int more_setting=0x7f040016;

        public static final int no_button=0x7f040017;

        public static final int off=0x7f040018;

        public static final int on=0x7f040019;

        public static final int setting_btn_center=0x7f04001a;

        public static final int setting_btn_center_hl=0x7f04001b;

        public static final int setting_btn_down=0x7f04001c;

        public static final int setting_btn_down_hl=0x7f04001d;

        public static final int setting_btn_top=0x7f04001e;

        public static final int setting_btn_top_hl=0x7f04001f;

        public static final int signin_input=0x7f040020;

        public static final int signin_input1=0x7f040021;

        public static final int signin_inputname=0x7f040022;

        public static final int signin_inputpassword=0x7f040023;

        public static final int switch_bg_selector=0x7f040024;

        public static final int system_setting_center_selector=0x7f040025;

        public static final int system_setting_down_selector=0x7f040026;

        public static final int system_setting_top_selector=0x7f040027;

        public static final int tab_bg_selected=0x7f040028;

        public static final int tab_bg_selector=0x7f040029;

        public static final int tab_bg_unselected=0x7f04002a;

        public static final int tab_divider=0x7f04002b;

        public static final int tab_text_selector=0x7f04002c;

        public static final int trademark=0x7f04002d;

        public static final int user=0x7f04002e;

        public static final int v3_btn_transprent_bg=0x7f04002f;

        public static final int v4_com_title_bar_selector=0x7f040030;

        public static final int v4_common_icon_transprent_btn=0x7f040031;

        public static final int v4_list_item_bg_hl=0x7f040032;

        public static final int wisdombud_list_loading=0x7f040033;

        public static final int wisdombud_list_loading_draw=0x7f040034;

        public static final int yes_button=0x7f040035;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f030000;

        public static final int activity_vertical_margin=0x7f030001;

        public static final int bottom_tab_font_size=0x7f030002;

        public static final int bottom_tab_padding_drawable=0x7f030003;

        public static final int bottom_tab_padding_up=0x7f030004;

        public static final int font_13=0x7f030005;

        public static final int font_14=0x7f030006;

        public static final int font_15=0x7f030007;

        public static final int font_17=0x7f030008;

        public static final int font_18=0x7f030009;
    }
    public static final class color {
        public static final int add_navi_des_color=0x7f020000;

        public static final int black=0x7f020001;

        public static final int black_lite=0x7f020002;

        public static final int black_title=0x7f020003;

        public static final int blue=0x7f020004;

        public static final int bluegary=0x7f020005;

        public static final int bottom_but_background_color=0x7f020006;

        public static final int button_text=0x7f020007;

        public static final int button_text_disabled=0x7f020008;

        public static final int category_drive=0x7f020009;

        public static final int category_food=0x7f02000a;

        public static final int category_recommond_bg=0x7f02000b;

        public static final int category_search_bg=0x7f02000c;

        public static final int category_taxi=0x7f02000d;

        public static final int category_tuangou=0x7f02000e;

        public static final int category_youhui=0x7f02000f;

        public static final int color_light_green=0x7f020010;

        public static final int color_wanjibaodian_dark_green=0x7f020011;

        public static final int content_down=0x7f020012;

        public static final int content_up=0x7f020013;

        public static final int divider_blue=0x7f020014;

        public static final int divider_color=0x7f020015;

        public static final int divider_orange=0x7f020016;

        public static final int divider_red=0x7f020017;

        public static final int divider_white=0x7f020018;

        public static final int drawer_left_bg=0x7f020019;

        public static final int drawer_left_login_bg=0x7f02001a;

        public static final int drawer_left_tab_bg=0x7f02001b;

        public static final int drawer_left_tab_sep=0x7f02001c;

        public static final int font_black=0x7f02001d;

        public static final int font_normal_title_text_color=0x7f02001e;

        public static final int font_normal_title_text_white_color=0x7f02001f;

        public static final int font_small_comment_text_black_color=0x7f020020;

        public static final int frame_bg=0x7f020021;

        public static final int frame_blank=0x7f020022;

        public static final int frame_line=0x7f020023;

        public static final int gary=0x7f020024;

        public static final int gary_=0x7f020025;

        public static final int gary_assist=0x7f020026;

        public static final int gary_btn=0x7f020027;

        public static final int gary_frame=0x7f020028;

        public static final int gary_heavy=0x7f020029;

        public static final int gary_tab=0x7f02002a;

        public static final int go_company=0x7f02002b;

        public static final int go_home=0x7f02002c;

        public static final int gray=0x7f02002d;

        public static final int gray_color=0x7f02002e;

        public static final int gray_disabled=0x7f02002f;

        public static final int gray_lite=0x7f020030;

        public static final int gray_white=0x7f020031;

        public static final int green=0x7f020032;

        public static final int green_tmc=0x7f020033;

        public static final int greyBtn=0x7f020034;

        public static final int home_page_mask_material=0x7f020035;

        public static final int home_page_mask_solid=0x7f020036;

        public static final int indoorbg=0x7f020037;

        public static final int line_detail_content_bg=0x7f020038;

        public static final int list_large_txt_color=0x7f020039;

        public static final int list_small_txt_color=0x7f02003a;

        public static final int list_up_data_txt_color=0x7f02003b;

        public static final int listone=0x7f02003c;

        public static final int listview_divider=0x7f02003d;

        public static final int main_bgcolor=0x7f02003e;

        public static final int main_login_bgcolor=0x7f02003f;

        public static final int nearbyOrange=0x7f020040;

        public static final int poi_deal=0x7f020041;

        public static final int possible_result_points=0x7f020042;

        public static final int primary_text_light=0x7f020043;

        public static final int red=0x7f020044;

        public static final int red_number=0x7f020045;

        public static final int result_view=0x7f020046;

        public static final int solid_black=0x7f020047;

        public static final int solid_white=0x7f020048;

        public static final int splash_day=0x7f020049;

        public static final int ssoblue=0x7f02004a;

        public static final int subtitle=0x7f02004b;

        public static final int tab_down_txt_color_off=0x7f02004c;

        public static final int tab_down_txt_color_on=0x7f02004d;

        public static final int tabhost_color=0x7f02004e;

        public static final int taobao_black=0x7f02004f;

        public static final int taobao_gray=0x7f020050;

        public static final int title=0x7f020051;

        public static final int title_black=0x7f020052;

        public static final int title_on_black=0x7f020053;

        public static final int tmc_content=0x7f020054;

        public static final int tmc_history=0x7f020055;

        public static final int tmc_id=0x7f020056;

        public static final int tmc_locabar=0x7f020057;

        public static final int tmc_select_bg=0x7f020058;

        public static final int tmc_udc=0x7f020059;

        public static final int transparent=0x7f02005a;

        public static final int transparent_background=0x7f02005b;

        public static final int v3_font_black=0x7f02005c;

        public static final int v3_font_blue=0x7f02005d;

        public static final int v3_font_color_6=0x7f02005e;

        public static final int v3_font_gray2=0x7f02005f;

        public static final int v3_font_white=0x7f020060;

        public static final int v4_btn_layout_bg=0x7f020061;

        public static final int v4_font_color_italic=0x7f020062;

        public static final int v4_font_color_lite_black=0x7f020063;

        public static final int v4_font_color_red=0x7f020064;

        public static final int v4_list_item_bg_hl=0x7f020065;

        public static final int v4_navi_text_color=0x7f020066;

        public static final int v4_navi_text_front_color=0x7f020067;

        public static final int v5_navi_set_text_color=0x7f020068;

        public static final int v5_navi_text_color=0x7f020069;

        public static final int v6_color_gray=0x7f02006a;

        public static final int v6_color_red=0x7f02006b;

        public static final int v6_navi_set_divider_line=0x7f02006c;

        public static final int v6_orange=0x7f02006d;

        public static final int v6_red=0x7f02006e;

        public static final int viewfinder_frame=0x7f02006f;

        public static final int viewfinder_green=0x7f020070;

        public static final int viewfinder_laser=0x7f020071;

        public static final int viewfinder_mask=0x7f020072;

        public static final int weather_bg=0x7f020073;

        public static final int weather_blue_text=0x7f020074;

        public static final int weather_zs_bg=0x7f020075;

        public static final int weibosdk_transparent=0x7f020076;

        public static final int white=0x7f020077;

        public static final int white_frame=0x7f020078;
    }
    public static final class array {
        public static final int gmSupportArray=0x7f010000;

        public static final int loginTypeArray=0x7f010001;
    }
}
