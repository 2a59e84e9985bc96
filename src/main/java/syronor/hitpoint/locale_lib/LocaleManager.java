/*
 * Applies the named language to the Unity activity's resources, changing the process default
 * locale only during the update.
 */
package syronor.hitpoint.locale_lib;

import android.content.res.Configuration;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class LocaleManager {
    @SuppressWarnings("deprecation")
	public static void SetLocale (String name)
	{
		
		String prevLangString = Locale.getDefault().getLanguage ();
		
		Locale locale = new Locale (name);
        Locale.setDefault (locale);
        Configuration config = new Configuration ();
        config.setLocale (locale);

        UnityPlayer.currentActivity.getResources ().updateConfiguration (
        		config, 
        		UnityPlayer.currentActivity.getResources ().getDisplayMetrics ());
        
		// Restores the old default from its language code only, so a country part is dropped:
		// en_US returns as en.
		locale = new Locale (prevLangString);
        Locale.setDefault (locale);
		
	}
}
