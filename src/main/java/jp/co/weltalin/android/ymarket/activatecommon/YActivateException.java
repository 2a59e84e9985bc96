/*
 * A checked exception that carries an activation code and a source location. Its message joins tag
 * and msg with a colon.
 */
package jp.co.weltalin.android.ymarket.activatecommon;

public class YActivateException extends Exception {
	private static final long serialVersionUID = 1L;
	private int code;
	private String file;
	private int line;
	
	public YActivateException(final String tag, final String msg, final Throwable ex,
						final int code, final String file, final int line) {
		super(tag + ":" + msg, ex);
		this.code = code;
		// Only the part after the last '/' is kept, so "a/b/C.java" becomes "C.java" and a name
		// with no slash is kept whole.
		int idx = file.lastIndexOf('/');
		if( idx==-1 ){
			this.file = file;
		}else{
			this.file = file.substring(idx+1);
		}
		this.line = line;
	}

	
	public int getCode(){
		return this.code;
	}
	
	public String getFile(){
		return this.file;
	}
	
	public int getLine(){
		return this.line;
	}
}
