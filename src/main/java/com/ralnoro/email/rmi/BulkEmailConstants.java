/*
 * Groups integer codes for run states, broadcast types, run modes, audit, authorisation, security,
 * logging, campaign source, send mode, server role, reference kind, scheduler and schedule period.
 * It also holds body types, URL ids, channel flags and RSS link flags.
 */
package com.ralnoro.email.rmi;

public class BulkEmailConstants
{
	public static final int PAUSED = 1;
	public static final int IDLE = 2;
	public static final int EXECUTING = 3;

	public static final int DYNAMIC = 4;
	/**
	 * Values repeat across groups: SMS and EXECUTE are both 6, ASP and AUDIT_NONE both 8, and
	 * MULTICHANNEL and AUDIT_ALL both 9, so a number alone does not say which group it came from.
	 */
	public static final int SMS = 6;
	public static final int STATIC = 5;
	public static final int ASP = 8;

	public static final int MULTICHANNEL = 9;

	public static final int EXECUTE = 6;
	public static final int PREVIEW = 7;

	public static final int AUDIT_NONE = 8;
	public static final int AUDIT_ALL = 9;
	public static final int AUDIT_FAILURES = 10;

	
	public static final int	AUTH_LEVEL1		= 1;
	public static final int AUTH_LEVEL2		= 2;
	public static final int AUTH_LEVEL3		= 3;
	public static final int AUTH_LEVEL4		= 4;

	public static final int SECURITY_NONE	= 0xB;
	public static final int SECURITY_BASIC	= 0xC;
	public static final int SECURITY_OMA	= 0xD;

	public static final int	LOGGING_LEVEL1 = 1;
	public static final int LOGGING_LEVEL2 = 2;
	public static final int LOGGING_LEVEL3 = 3;

	public static final int CAMPAIGNS_LOCAL = 1;
	public static final int CAMPAIGNS_OMA = 2;

	public static final int SEND_MODE_NORMAL = 1;
	public static final int SEND_MODE_NULL = 2;
	public static final int SEND_MODE_SIMULATE = 3;

	public static final int SERVER_CONTROLLER = 1;
	public static final int SERVER_GRID_NODE = 2;

	public static final int VARIABLE_REFERENCE = 0;
	public static final int VALUE_REFERENCE = 1;

	public static final int WINDOWS_SCHEDULING = 0;
	public static final int LSF_SCHEDULING = 1;
	public static final int CRON_SCHEDULING = 3;
	public static final int NO_SCHEDULING = 2;

	public static final int SCHEDULE_ONCE = 0;
	public static final int SCHEDULE_DAILY = 1;
	public static final int SCHEDULE_WEEKLY = 2;
	public static final int SCHEDULE_MONTHLY = 3;

	/**
	 * These are distinct powers of two, so they combine with bitwise OR: TEXT | HTML is 3, and
	 * (value & HTML) != 0 tests for the HTML bit.
	 */
	public static final int TEXT = 1;
	public static final int HTML = 2;
	public static final int AOL = 4;
	public static final int MULTIPART = 8;
	public static final int MOBILE = 16;
	
	public static final int HTML_URL_ID = 1;
	public static final int TEXT_URL_ID = 2;
	public static final int AOL_URL_ID = 3;
	public static final int MOBILE_URL_ID = 4;

	/**
	 * The channel flags are powers of two as well, unlike the plain codes ASP, SMS and
	 * MULTICHANNEL above.
	 */
	public static final int EMAIL_FLAG = 1;
	public static final int ASP_FLAG = 2;
	public static final int SMS_FLAG = 4;
	public static final int MULTICHANNEL_FLAG = 8;
	
	public static final int RSS_HTML_LINK	= 1;
	public static final int RSS_IMAGELINK1	= 4;
	public static final int RSS_IMAGELINK2	= 8;
}
