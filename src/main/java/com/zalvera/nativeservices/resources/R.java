package com.zalvera.nativeservices.resources;

public final class R {
	private R() {}

	public static final class string {
		public static final int com_crashlytics_android_build_id = 2131492892;
		public static final int default_web_client_id = 2131492951;
		public static final int gcm_defaultSenderId = 2131492954;
		public static final int google_api_key = 2131492955;
		public static final int google_app_id = 2131492956;
		public static final int google_crash_reporting_api_key = 2131492957;
		public static final int google_storage_bucket = 2131492958;
		public static final int project_id = 2131492959;

		private string() {}
	}
}
