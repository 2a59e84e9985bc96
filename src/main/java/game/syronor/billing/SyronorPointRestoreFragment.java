/*
 * Shows a dialog with a text field whose entry is sent as a restore code; the reply can add points
 * to the balance. The code goes with the package name and OS release to the test or live rescue
 * URL, chosen by the stored debug flag, through HttpUtil.getAsync. The reply body decides the
 * outcome: "err" shows an error, "0" says nothing is restorable, and a digits-only body is added
 * with SyronorBilling.appendPoint and announced; any other body shows nothing.
 */
package game.syronor.billing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.regex.Pattern;

public class SyronorPointRestoreFragment extends DialogFragment {
    public static final String RESCUE_URL = "https://points.example/link/ios/point_rescue.php";
    public static final String RESCUE_URL_TEST = "https://points.example/link/ios/point_rescue_test.php";

    private static SyronorPointRestoreFragment dialog(){
        throw new RuntimeException("not found");
    }

    private void sendRestoreCode(String randText, final FragmentActivity activity) {
        // getIsDebug reads the flag stored by SyronorBilling.setIsDebug.
        String url = SyronorBilling.getIsDebug(activity) ? RESCUE_URL_TEST : RESCUE_URL;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("rand_txt", randText);
        params.put("p_name", getActivity().getPackageName());
        params.put("os", Build.VERSION.RELEASE);

        HttpUtil.getAsync(getActivity(), new HttpUtil.HttpCallback() {
            @Override
            public void callback(HttpUtil.HttpResult result) {
                String message = "";
                String body = result.body;
                // Anchored at both ends, so only a body of digits alone matches; "0" is handled
                // before this check.
                Pattern p = Pattern.compile("^[0-9]+$");
                if ("err".equals(body)) {
                    message = "エラーが発生しました";
                    SyronorDialogFragment.showDialog(0, message, activity);
                } else if ("0".equals(body)) {
                    message = "復元可能なポイントはありません";
                    SyronorDialogFragment.showDialog(0, message, activity);
                } else if (p.matcher(body).find()) {
                    // The message wraps the amount in the point unit strings, e.g. body "300"
                    // becomes front unit + "300" + unit + the granted suffix.
                    message = activity.getString(R.string.kb_point_unit_front) + body
                            + activity.getString(R.string.kb_point_unit) + "を付与しました";
                    // Adds the points through the synchronized usePoint path, so it does not race
                    // other balance updates.
                    SyronorBilling.appendPoint(Integer.parseInt(body), activity);
                    SyronorDialogFragment.showDialog(0, message, activity);
                }
            }
        }, url, null, params);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("購入の確認/復元");

        View content = LayoutInflater.from(getActivity()).inflate(R.layout.kb_point_restore, null);
        builder.setView(content);

        final TextView dialogBody = content.findViewById(R.id.kb_point_restore_input);
        if (dialogBody != null) {
            // Prefills the field with placeholder text that the user overwrites.
            dialogBody.setText("入力");
        }

        builder.setPositiveButton("送信", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendRestoreCode(dialogBody.getText().toString(), getActivity());
            }
        });
        builder.setNegativeButton("戻る", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SyronorPointRestoreFragment.this.dismiss();
            }
        });

        return builder.create();
    }

}
