/*
 * Shows text as a short toast, keeping the latest one in a static field.
 */
package syronor.hitpoint.viator;

import android.content.Context;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

public class ShowToast extends UnityPlayerActivity
{
	static Toast toast = null;
	
    public static void Show (Context context, String text)
	{
        // Cancels the previous toast first so only the newest text stays visible.
        if (toast != null)
        {
    		toast.cancel ();
    		toast = null;
        }
        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
	}
}
