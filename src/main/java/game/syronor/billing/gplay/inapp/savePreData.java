/*
 * Keeps billing bookkeeping in one private SharedPreferences file named by the package string
 * given to the constructor. It stores an id string, two boolean flags, three comma-joined lists
 * (item, date, notify) that grow together, a history of notify values capped at 20, and an
 * unlocked-items string. Every setter writes through the one shared editor and commits at once.
 */
package game.syronor.billing.gplay.inapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class savePreData {
	private static final String UID						= "SYRONOR_UUID";
	private static final String FLAG					= "SYRONOR_FALG";
	private static final String BACKUP 					= "SYRONOR_BACKUP";
	private static final String DATA 					= "SYRONOR_DAY";
	private static final String NOTIFY		 			= "SYRONOR_NOTIFY";
	private static final String OLD_NOTIFY	 			= "SYRONOR_OLDNOTIFY";
    private static final String UNLOCKED_ITEMS          = "DLDATA";
	SharedPreferences pref;
	/**
	 * Created once in the constructor and reused by every setter, so each commit() also writes any
	 * puts still pending on it.
	 */
	SharedPreferences.Editor editor;
	
	private static final String BILLING_PURCHASE		= "PURCHASE_DAT";
	
	public savePreData(Context c,String pac) {
		pref = c.getSharedPreferences(pac, Context.MODE_PRIVATE); 
		editor = pref.edit();
	}
	
// UUID *******************************************
	public String resUuid() {
		return pref.getString(UID,"");		
	}
	public boolean resChackFlag() {
		return pref.getBoolean(FLAG,false);		
	}
	public String resBackup() {
		return pref.getString(BACKUP,"");
	}
	public String resData() {
		return pref.getString(DATA,"");
	}
	public String resNotify() {
		return pref.getString(NOTIFY,"");
	}
	public String resOldnotify() {
		return pref.getString(OLD_NOTIFY,"");
	}
	public boolean resPurchaseCompleteFlag() {
		return pref.getBoolean(BILLING_PURCHASE,false);
	}
	
	public void savPurchaseCompleteFlag(boolean savedata) {
		editor.putBoolean(BILLING_PURCHASE, savedata);
		editor.commit();			
	}
	public void savUuid(String uuid) {
		editor.putString(UID, uuid);
		editor.commit();			
	}
	public void savChackFlag(boolean data) {
		editor.putBoolean(FLAG, data);
		editor.commit();			
	}
	
	/**
	 * Appends one value to each of the three lists, with no leading comma on the first entry: a
	 * backup of "gem100=100" plus "shield" becomes "gem100=100,shield".
	 */
	public void savBackup(String packege, String day, String Notifyed) {
		String saveDat = resBackup();
		String saveDay = resData();
		String saveNotify = resNotify();
		if(!saveDat.equals("") && saveDat != null) {
			saveDat += ","+packege;
		} else {
			saveDat = ""+packege;
		}
		Log.i("saveDat","saveDat="+saveDat);
		if(!saveDay.equals("") && saveDay != null) {
			saveDay += ","+day;
		} else {
			saveDay = day;
		}
		Log.i("saveDay","saveDay="+saveDay);

		if(!saveNotify.equals("") && saveNotify != null) {
			saveNotify += ","+Notifyed;
		}else {
			saveNotify=Notifyed;
		}
		Log.i("saveNotify","saveNotify="+saveNotify);
		
		// A non-null notify value also goes to the capped history, which savNotify commits on its
		// own before the three lists below are committed.
		if(Notifyed != null) savNotify(Notifyed);
		
		editor.putString(BACKUP, saveDat);
		editor.putString(DATA, saveDay);
		editor.putString(NOTIFY, saveNotify);
		editor.commit();
	}
	
	public void savBackClear() {
		editor.putString(BACKUP, "");
		editor.putString(DATA, "");
		editor.putString(NOTIFY, "");
		editor.commit();
	}
	
	/**
	 * Appends nd to the history and trims it: with 22 entries delcnt is 2, and two cuts past the
	 * first comma keep entries 3 to 22.
	 */
	public void savNotify(String nd) {
		String old = resOldnotify();
		String saveDat = old;
		
		if(!saveDat.equals("") && saveDat != null) {
			saveDat += ","+nd;
		} else {
			saveDat = nd;
		}
		
		int strsize = saveDat.split(",").length;
		
		// keep only the newest 20 entries
		String del = saveDat;
		if(strsize > 20) {
			int delcnt = strsize - 20;
			for(int i = 0;i < delcnt;i++) {
				del = del.substring(del.indexOf(",")+1);
			}
			
			Log.i("OLD_NOTIFY","delcnt="+delcnt);
		}
		
		Log.i("OLD_NOTIFY","strNotify="+saveDat);
		Log.i("OLD_NOTIFY","cnt="+strsize);
		Log.i("OLD_NOTIFY","OLD_NOTIFY="+del);
		
		editor.putString(OLD_NOTIFY, del);
		editor.commit();
	}
	
	/**
	 * Returns true when chack appears nowhere in the joined history. Matching is by substring, so
	 * a value that sits inside a longer entry also counts as already present.
	 */
	public boolean NotifyChack(String chack) {
		String old = resOldnotify();

		if(old.indexOf(chack) == -1) {
			return true;
		}else {
			return false;
		}
	}

    public String getUnlockedItems() {
        return pref.getString(UNLOCKED_ITEMS,"");
    }

    public void setUnlockedItems(String items) {
        editor.putString(UNLOCKED_ITEMS, items);
        editor.commit();
    }
}
