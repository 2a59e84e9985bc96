/*
 * Loads a native library only when the CPU ABI contains "armeabi", with subclasses supplying the
 * library name and, optionally, a directory. load() resolves both, then loads and records success
 * in a flag read through getFlagLoaded(). Any Error thrown while loading leaves the flag false.
 */
package jp.co.weltalin.android.ymarket.activatecommon;

import android.os.Build;

public abstract class YNativeLoader {
	
	private String libName;
	private String libPath;
	private boolean flagLoaded;
	
	public YNativeLoader(){
		this.libName = null;
		this.libPath = null;
		this.flagLoaded = false;
	}
	
	protected boolean getFlagLoaded(){
		return flagLoaded;
	}
	
	private void getLibnameFromBuild() {
		// armeabiかどうか調べる
		if (Build.CPU_ABI.indexOf("armeabi") >= 0) {
			// libnameを取得する
			this.libName = getLibNameArmeabi();
			// libpath があれば設定する。
			this.libPath = getLibPathArmeabi();
		} else {
			this.libName = null;
			this.libPath = null;
		}
	}
	
	protected void load(){
		getLibnameFromBuild();
		
		if (this.libName != null ){
			try {
				if (this.libPath == null) {
					System.loadLibrary(libName);
				} else {
					// For example, directory "/data/x" with name "foo" loads "/data/x/libfoo.so".
					System.load(this.libPath + "/lib" + this.libName + ".so");
				}
				
				flagLoaded = true;
			} catch (Error e) {
				flagLoaded = false;
			}
			
		} else {
			flagLoaded = false;
		} 

	}
	
	protected abstract String getLibNameArmeabi();
	protected String getLibPathArmeabi() {
		return null;
	}
	
}
