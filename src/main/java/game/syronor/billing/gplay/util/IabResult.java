/*
 * Wraps a billing response code with two derived strings. One is a display message built from the
 * code's description via IabHelper.getResponseDesc, plus any caller text. The other is a fixed
 * error-code string chosen by errorMessageFromErrorCode. Both are computed once in the constructor
 * and exposed through getters, and success means the code is exactly 0.
 */
package game.syronor.billing.gplay.util;

/***
 * Represents the result of an in-app billing operation.
 */
public class IabResult {
    int mResponse;//レスポンスコード
    String mMessage;//表示用メッセージ
    String mAPI2ErrorMessage;//エラーメッセージNotAccessなどのエラーコードを入れる

    public IabResult(int response, String message) {
        mResponse = response;
        
        // A null or whitespace-only message yields the description alone; otherwise the caller's
        // text is kept and the description appended, e.g. "Purchase failed" becomes "Purchase
        // failed (response: <description>)".
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response);
        } else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
        
        // Always set, but empty when the code matches no case below, so callers should test for an
        // empty string rather than null.
        mAPI2ErrorMessage = errorMessageFromErrorCode(response);

    }
    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == 0; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + getMessage(); }

    public String getAPI2ErrorMessage() {
    	return(mAPI2ErrorMessage);
    }

    /***
     * レスポンスコードをエラーコード文字列に変換する（該当なしは空文字）
     */
    private String errorMessageFromErrorCode(int errcode){
    
    	String msgstr = "";

    	// The outer switch matches five IabHelper error constants; any other code falls to the
    	// inner switch, and a code matched by neither keeps the empty string.
    	switch(errcode){
    	case IabHelper.ERROR_USER_CANCELLED:
    		msgstr = "BILLINGERROR_USER_CANCELED";
    		break;
    	case IabHelper.ERROR_SEND_INTENT:
    		msgstr = "BILLINGERROR_NOTREPUEST";
    		break;
    	case IabHelper.ERROR_VERIFICATION:
    		msgstr = "BILLINGERROR_VERIFICATION_FAILED";
    		break;
    	case IabHelper.ERROR_BAD_RESPONSE:
    		msgstr = "NOTPAY";
    		break;
    	case IabHelper.ERROR_REMOTE:
    		msgstr = "NOTACCESS";
    		break;
    	default:
    		switch(errcode){
    		// Code 1 maps to the same string as ERROR_USER_CANCELLED, so both cancel paths report
    		// identically.
    		case 1:
    			msgstr = "BILLINGERROR_USER_CANCELED";
    			break;
    		case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
    			msgstr = "BILLINGERROR_RESULT_BILLING_UNAVAILABLE";
    			break;
    		case 4:
    			msgstr = "BILLINGERROR_RESULT_ITEM_UNAVAILABLE";
    			break;
    		case 5:
    			msgstr = "BILLINGERROR_RESULT_DEVELOPER_ERROR";
    			break;
    		case 6:
    			msgstr = "BILLINGERROR_RESULT_ERROR";
    			break;
    		case 7:
    			msgstr = "BILLINGERROR_ITEM_ALREADY_OWNED";
    			break;
    		case 8:
    			msgstr = "BILLINGERROR_ITEM_NOT_OWNED";
    			break;
    		}
    		break;
    	}
    	return msgstr;
    }	
    
}
