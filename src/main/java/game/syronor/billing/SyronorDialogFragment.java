/*
 * Shows an AlertDialog whose title, message, button texts and id travel in its arguments Bundle,
 * and routes button clicks and the back key to a SyronorDialogListener. The factory dialog() marks
 * the listener kind in TARGET_IS_FRAGMENT: 1 means the target fragment set on the dialog, 2 means
 * the host activity. onAttach picks the activity in case 2, and onCreateDialog picks the target
 * fragment in case 1 if none was found yet. Before building, onCreateDialog dismisses any other
 * showing dialog with the same id, so one id shows only one dialog at a time.
 */
package game.syronor.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

public class SyronorDialogFragment extends DialogFragment {
    public static final String TITLE = "TITLE";
    public static final String MESSAGE = "MESSAGE";
    public static final String DIALOG_ID = "DIALOG_ID";
    public static final String HAS_YES_NO = "HAS_YES_NO";
    public static final String POSITIVE_TEXT = "POSITIVE_TEXT";
    public static final String NEGATIVE_TEXT = "NEGATIVE_TEXT";
    public static final String TARGET_IS_FRAGMENT = "TARGET_IS_FRAGMENT";

    public interface SyronorDialogListener {
        void onPositiveButton(int DialogId);
        void onNegativeButton(int DialogId);
    }

    /**
     * Stays null when no listener kind was set, as with showDialog(int, ...), and the buttons then
     * only close the dialog.
     */
    private SyronorDialogListener listener;
    /**
     * Set directly by dialog() for the tag in showDialog, and reloaded from the arguments in
     * onCreateDialog, since a recreated fragment starts at 0.
     */
    private int dialogId = 0;

    @Override
    public void onAttach(Activity activity) {
        // With no TARGET_IS_FRAGMENT argument getInt returns 0, so no listener is taken.
        if (activity instanceof SyronorDialogListener &&
                getArguments().getInt(TARGET_IS_FRAGMENT) == 2) {
            this.listener = (SyronorDialogListener)activity;
        }
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogId = getArguments().getInt(DIALOG_ID);
        // This instance is skipped there, because its own Dialog does not exist before
        // onCreateDialog returns.
        deleteDialog(getFragmentManager(), dialogId);

        String title = getArguments().getString(TITLE);
        if (title == null) {
            title = "";
        }
        String message = getArguments().getString(MESSAGE);
        if (message == null) {
            message = "";
        }
        String positiveText = getArguments().getString(POSITIVE_TEXT);
        if (positiveText == null) {
            positiveText = getString(R.string.kb_yes);
        }
        String negativeText = getArguments().getString(NEGATIVE_TEXT);
        if (negativeText == null) {
            negativeText = getString(R.string.kb_no);
        }
        // Reads POSITIVE_TEXT as well, so the single button shows "OK" only when no positive text
        // was passed.
        String OKText = getArguments().getString(POSITIVE_TEXT);
        if (OKText == null) {
            OKText = "OK";
        }
        boolean hasYesNo = getArguments().getBoolean(HAS_YES_NO);

        if (!(this.listener instanceof SyronorDialogListener) &&
                getArguments().getInt(TARGET_IS_FRAGMENT) == 1 &&
                getTargetFragment() instanceof SyronorDialogListener) {
            listener = (SyronorDialogListener)getTargetFragment();
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message);

        if (hasYesNo) {
            dialogBuilder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (listener != null) {
                        listener.onNegativeButton(dialogId);
                    }
                }
            });
            dialogBuilder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (listener != null) {
                        listener.onPositiveButton(dialogId);
                    }
                }
            });
        } else {
            // Without yes/no, the single button reports through onNegativeButton.
            dialogBuilder.setNegativeButton(OKText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (listener != null) {
                        listener.onNegativeButton(dialogId);
                    }
                }
            });
        }

        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey (DialogInterface dialog,int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (listener != null) {
                            listener.onNegativeButton(dialogId);
                        }
                    }
                }
                // Returning false lets the default back handling still cancel the dialog after the
                // listener is told.
                return false;
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        // Outside taps do not close it, so only a button or the back key ends the dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public static SyronorDialogFragment dialog(int dialogId, String title, String message, boolean hasYesNo,
                                              SyronorDialogListener target, String positiveString, String negativeString) {
        SyronorDialogFragment dialog = new SyronorDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putInt(DIALOG_ID, dialogId);
        args.putBoolean(HAS_YES_NO, hasYesNo);
        args.putString(POSITIVE_TEXT, positiveString);
        args.putString(NEGATIVE_TEXT, negativeString);
        // A fragment target is linked through setTargetFragment with the dialog id as request
        // code; an activity is found again in onAttach; any other target leaves the kind unset.
        if (target instanceof Fragment) {
            args.putInt(TARGET_IS_FRAGMENT, 1);
            dialog.setTargetFragment((Fragment) target, dialogId);
        } else if (target instanceof FragmentActivity) {
            args.putInt(TARGET_IS_FRAGMENT, 2);
        }
        dialog.dialogId = dialogId;
        dialog.setArguments(args);
        return dialog;
    }

    public static SyronorDialogFragment dialog(int dialogId, String title, String message, boolean hasYesNo,
                                              SyronorDialogListener target) {
        return SyronorDialogFragment.dialog(dialogId, title, message, hasYesNo, target, null, null);
    }

    /**
     * `activity`にメッセージのDialogFragmentを表示する
     */
    public static void showDialog(int dialogId, String message, FragmentActivity activity) {
        SyronorDialogFragment dialog = SyronorDialogFragment.dialog(dialogId, "", message, false, null);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.add(dialog, null);
        // commitAllowingStateLoss lets this run after the activity saved its state, at the price
        // of the dialog not being restored with that state.
        ft.commitAllowingStateLoss();
    }

    public static void showDialog(SyronorDialogFragment dialog, FragmentActivity activity) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // Tagged as "DIALOG" plus the id, e.g. "DIALOG3", unlike the untagged add above.
        ft.add(dialog, "DIALOG" + dialog.dialogId);
        ft.commitAllowingStateLoss();
    }

    public static void showToast(String message, Activity activity) {
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Dismisses only other dialogs of this class that are showing and carry the same id.
     */
    private static void deleteDialog(FragmentManager fm, int thisDialogId) {
        List<Fragment> fragments = fm.getFragments();
        // Guards a null list from getFragments before iterating.
        if (fragments == null) {
            return;
        }
        for (Fragment fragment: fragments) {
            if (!(fragment instanceof SyronorDialogFragment)) {
                continue;
            }
            SyronorDialogFragment dialog = (SyronorDialogFragment)fragment;
            Dialog d = dialog.getDialog();
            if (d != null && d.isShowing()) {
                if (thisDialogId == dialog.dialogId) {
                    dialog.onDismissExclusiveDialog();
                    dialog.dismissAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Empty hook called on a dialog just before a newer dialog with the same id dismisses it.
     */
    protected void onDismissExclusiveDialog() {
    }
}
