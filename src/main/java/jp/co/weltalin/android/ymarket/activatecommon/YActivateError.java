/*
 * Defines integer activation result codes and turns a code into the title and message of an error
 * dialog. Both lookup methods follow the same order. Codes 300 through 399 yield an empty string,
 * and codes 202, 205, 206 and 207 get their own text. Every other value, including all 4xx codes
 * and 203, 204, 208 and 209, falls back to one generic license error text. A caller that needs a
 * whole dialog passes the same code to both methods.
 */
package jp.co.weltalin.android.ymarket.activatecommon;

public class YActivateError {

	/**
	 * Codes 401 to 421 and 499 have no case of their own, so both lookup methods give them the
	 * generic error text.
	 */
	public static final int UNDEFINED_SEQUENCE = 401;
	public static final int ACTIVATE_ERROR_WAIT_TIMEOUT = 402;
	public static final int ACTIVATE_ERROR_INTERUPTED = 403;
	public static final int ACTIVATE_ERROR_SECRET_DELIVER_SESSION_NOTEXIST = 404;
	public static final int ACTIVATE_ERROR_APP_PKG_DOWNLOAD_ERROR = 405;
	public static final int ACTIVATE_ERROR_CLIENTID_CANNOT_SAVE_TO_LOCAL = 406;
	public static final int ACTIVATE_ERROR_CANNOT_GET_CHECKSUM = 407;
	public static final int ACTIVATE_ERROR_CLIENTID_CANNOT_SAVE_TO_CLIENT = 408;
	public static final int ACTIVATE_ERROR_LIBRARY_CANNOT_SAVE_TO_CLIENT = 409;
	public static final int ACTIVATE_ERROR_CANNOT_SERVICE_BINDED_TO_LOGIN = 410;
	public static final int ACTIVATE_ERROR_CLIENT_CERTIFY_ERROR = 411;
	public static final int ACTIVATE_ERROR_CHECKSUM_CANNOT_SAVE_TO_CLIENT = 412;
	public static final int ACTIVATE_ERROR_CANNOT_SAVE_SECRET = 413;
	
	public static final int ACTIVATE_ERROR_CANNOT_GET_CHALLENGE = 414;
	public static final int ACTIVATE_ERROR_CANNOT_GEN_RESPONSE = 415;
	public static final int ACTIVATE_ERROR_CANNOT_GET_CREDENTIAL = 416;
	public static final int ACTIVATE_ERROR_CLIENT_LIBRARY_LOAD = 417;
	public static final int ACTIVATE_ERROR_CALL_CLIENT = 418;
	
	public static final int ACTIVATE_ERROR_SOCKET_OPEN = 419;
	public static final int ACTIVATE_ERROR_SOCKET_TIMEOUT = 420;
	public static final int ACTIVATE_ERROR_SOCKET_ACCEPT = 421;
	
	public static final int ACTIVATE_ERROR_UNDEFINED_ERROR = 499;
	
	/**
	 * Of the codes 202 to 209, only 202, 205, 206 and 207 map to their own title and message.
	 */
	public static final int ACTIVATE_CANCELLED = 202;
	public static final int LACK_OF_LICENSE = 203;
	public static final int APP_NOT_PURCHASE = 204;
	public static final int MAKED_ALTERATIONS_ON_APP = 205;
	public static final int MAKED_ALTERATIONS_ON_ACTIVATE_APP = 206;
	public static final int TIMEOUT_OF_ACTIVATE = 207;
	public static final int CANNOT_CONNECT_INTERNET = 208;
	public static final int MENTE_MODE = 209;

	
	/**
	 * Picks the message body for a code. For example, 350 returns an empty string through the
	 * range check, 207 returns the timeout text, and 401 returns the generic error text.
	 */
	public static String getActivateErrorMsg(final int code){
		String msg;

		
		// The bounds are exclusive, so 300 and 399 take this branch while 299 and 400 go on to the
		// switch.
		if ( (299 < code) && (code < 400) ){
			return "";
		}
		
		switch ( code ){
		case YActivateError.ACTIVATE_CANCELLED:
			msg = YActivateError.ACTIVATE_CANCELLE_MSG;
			break;
		case YActivateError.MAKED_ALTERATIONS_ON_APP:
			msg = YActivateError.MAKED_ALTERATIONS_ON_APP_MSG;
			break;
		case YActivateError.MAKED_ALTERATIONS_ON_ACTIVATE_APP:
			msg = YActivateError.MAKED_ALTERATIONS_ON_ACTIVATE_APP_MSG;
			break;
		case YActivateError.TIMEOUT_OF_ACTIVATE:
			msg = YActivateError.TIMEOUT_MSG;
			break;
		// Every code without its own case lands here, so the method never returns null.
		default:
			msg = YActivateError.ACTIVATE_ERROR_MSG;
			break;
		}
		return msg;
	}
	
	/**
	 * Matches getActivateErrorMsg case for case, so a code always gets a title and a message from
	 * the same group. A new case must be added to both methods.
	 */
	public static String getActivateErrorTitle(final int code){
		String title;
		
		
		if ( (299 < code) && (code < 400) ){
			return "";
		}
		
		switch ( code ){
		case YActivateError.ACTIVATE_CANCELLED:
			title = YActivateError.ACTIVATE_CANCELLE_TITLE;
			break;
		case YActivateError.MAKED_ALTERATIONS_ON_APP:
			title = YActivateError.MAKED_ALTERATIONS_ON_APP_TITLE;
			break;
		case YActivateError.MAKED_ALTERATIONS_ON_ACTIVATE_APP:
			title = YActivateError.MAKED_ALTERATIONS_ON_ACTIVATE_APP_TITLE;
			break;
		case YActivateError.TIMEOUT_OF_ACTIVATE:
			title = YActivateError.TIMEOUT_TITLE;
			break;
		default:
			title = YActivateError.ACTIVATE_ERROR_TITLE;
			break;
		}
		
		return title;
	}
	
	/**
	 * Only the two lookup methods read these strings, and each message has a matching title.
	 */
	private static final String ACTIVATE_CANCELLE_MSG = "ライセンス認証をキャンセルしました。\n認証が完了していないためアプリを起動させることはできません。\n中断してアプリを終了しますか？";
	private static final String ACTIVATE_CANCELLE_TITLE = "ライセンス認証を中断する";
	
	private static final String MAKED_ALTERATIONS_ON_APP_MSG = "インストールしたアプリに何らかの問題がありました。\nアプリをインストールし直してから再度アプリを起動させてください。";
	private static final String MAKED_ALTERATIONS_ON_APP_TITLE = "アプリのデータが不正です";
	
	private static final String MAKED_ALTERATIONS_ON_ACTIVATE_APP_MSG = "Yahoo!マーケットアプリに何らかの問題があります。\nYahoo!マーケットアプリをインストールし直してから再度アプリを起動させてください。";
	private static final String MAKED_ALTERATIONS_ON_ACTIVATE_APP_TITLE = "データが不正です";
	
	private static final String TIMEOUT_MSG = "タイムアウトしました。\n再度アプリを起動させてください。";
	private static final String TIMEOUT_TITLE = "タイムアウトしました";
	
	/**
	 * This is the fallback text for every code that neither the range check nor a case handles.
	 */
	private static final String ACTIVATE_ERROR_MSG = "ライセンス認証中にエラーが発生しました。\n一度、アプリを終了させて、再度お試しください。\nエラーが再度発生した場合は少し時間をおいてからお試しください。";
	private static final String ACTIVATE_ERROR_TITLE = "ライセンスエラー";
}
