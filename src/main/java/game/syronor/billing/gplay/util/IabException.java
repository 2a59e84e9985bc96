package game.syronor.billing.gplay.util;

/***
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has associated with it the IabResult that was
 * returned by the billing API. 
 * このクラスはグーグルプレイの課金が使えない場合などの場合に表示します。
 */
public class IabException extends Exception {
    //IabResult -> グーグルプレイ用のデータをつめている
    IabResult mResult;
    
    /**
     * The cause stays null; the result's message becomes the exception message.
     */
    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    /**
     * r must not be null, because its message is read before the field is set. getMessage() then
     * returns the result's message, which already carries the response description.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IabResult (and the BillingResponse response code) which was
     * involved with the exception. */
    public IabResult getResult() { return mResult; }
    
    private static final long serialVersionUID = 1L;

}
