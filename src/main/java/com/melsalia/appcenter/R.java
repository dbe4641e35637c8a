package com.melsalia.appcenter;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int push=0x7f020002;
        public static final int settings=0x7f020003;
        public static final int splash=0x7f020004;
    }
    public static final class string {
        public static final int ACCOUNT_MISSING=0x7f040012;
        public static final int AUTHENTICATION_FAILED=0x7f040013;
        public static final int INVALID_PARAMETERS=0x7f040016;
        public static final int INVALID_SENDER=0x7f040014;
        public static final int OKTitleWLServerUrl=0x7f040007;
        public static final int PHONE_REGISTRATION_ERROR=0x7f040015;
        public static final int SERVICE_NOT_AVAILABLE=0x7f040017;
        public static final int app_name=0x7f040000;
        public static final int changeServerAddress=0x7f04000b;
        public static final int close=0x7f040003;
        public static final int directUpdateDownloadingMessage=0x7f040010;
        public static final int downloadingWebResourcesMessage=0x7f04000f;
        public static final int error=0x7f040002;
        public static final int errorInvalidWLServerUrl=0x7f040009;
        public static final int gcm_deleted=0x7f040021;
        public static final int gcm_error=0x7f04001f;
        public static final int gcm_project_id_needed=0x7f040011;
        public static final int gcm_recoverable_error=0x7f040020;
        public static final int gcm_registered=0x7f04001d;
        public static final int gcm_unregistered=0x7f04001e;
        public static final int networkSettingsTitleWLServerUrl=0x7f040006;
        public static final int push_notification_title=0x7f040001;
        public static final int serverAddress=0x7f04000a;
        public static final int server_registered=0x7f040019;
        public static final int server_registering=0x7f040018;
        public static final int server_registration_error=0x7f04001b;
        public static final int server_unregistered=0x7f04001a;
        public static final int server_unregistration_error=0x7f04001c;
        public static final int summaryWLServerUrl=0x7f040004;
        public static final int titleInvalidWLServerUrl=0x7f040008;
        public static final int titleWLServerUrl=0x7f040005;
        public static final int update_available=0x7f040023;
        public static final int updates_available_fmt=0x7f040022;
        public static final int wlAppIdTitle=0x7f04000d;
        public static final int wlAppVersionTitle=0x7f04000e;
        public static final int wlWebResourcesCategory=0x7f04000c;
    }
    public static final class xml {
        public static final int config=0x7f030000;
    }
}
