/*
 * Shows a non-cancelable dialog asking the user to reconnect one email account whose token needs
 * re-authorization. When no account is passed, the first row of the re-auth accounts cursor
 * supplies it. The reconnect button looks that account up again in the same cursor, resolves its
 * scan and OCR principals from the row's extCtx, and starts ManageNetworkDetailActivity for a
 * result with their ids and token data. The close button only dismisses.
 */
package com.elrito.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elrito.ManageNetworkDetailActivity;
import com.elrito.SigCapAccountEmailActivity;
import com.elrito.bean.CBExternalPrincipal;
import com.elrito.core.CBExternalPrincipalsManager;
import com.elrito.data.CBSigCapData;
import com.elrito.util.CBFont;
import com.elrito.util.CBSigCapUtils;
import com.fenbetec.CommonUtils;
import com.fenbetec.R;

public class CBReAuthDialog {

    /**
     * Static and set by the latest show call; each dialog's click handler keeps its own account.
     */
    private static String reAuthAccount;

    /**
     * reAuthAcc may be null or empty to fall back to the first account needing re-auth.
     */
    public static void show(Activity context, String reAuthAcc) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_reauth_dialog);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.setCancelable(false);
        reAuthAccount = reAuthAcc;
        if (CommonUtils.isEmpty(reAuthAccount)) {
            Cursor cursor = null;
            try {
                cursor = CBSigCapData.getInstance().getReAuthAccounts();
                if (cursor != null) {
                    // Only the first row is used; with no rows, the passed value is kept and shown
                    // in the text.
                    if (cursor.moveToFirst()) {
                        reAuthAccount = cursor.getString(cursor.getColumnIndex("userID"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on exception, so the cursor is never left open here.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        TextView heading = dialog.findViewById(androidx.media.R.id.title);
        heading.setTypeface(CBFont.TYPEFACE.museoSans500());

        TextView description = dialog.findViewById(R.id.description);
        description.setText(String.format(context.getString(R.string.dashboard_emsig_reauth), reAuthAccount));
        description.setTypeface(CBFont.TYPEFACE.museoSans300());

        // The anonymous listener below can capture only an effectively final local.
        final String account = reAuthAccount;
        Button reConnect_button = dialog.findViewById(R.id.reconnect_button);
        reConnect_button.setTypeface(CBFont.TYPEFACE.museoSans500());
        reConnect_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so the dialog closes even when no matching account is found.
                dialog.dismiss();
                Cursor cursor = null;
                try {
                    // Queried again at click time, so an account that left the re-auth list since
                    // the dialog opened launches nothing.
                    cursor = CBSigCapData.getInstance().getReAuthAccounts();
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                if (account.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("userID")))) {

                                    // The row's extCtx maps to the scan principal's key, and that
                                    // key maps through the scan table to the OCR principal's key.
                                    CBExternalPrincipal networkScanPrincipal = CBExternalPrincipalsManager.getInstance()
                                            .getNetworkPrincipal(CBSigCapUtils.getKeyFromValueScanContext(cursor.getString(cursor
                                                    .getColumnIndex("extCtx"))));
                                    CBExternalPrincipal networkOCRPrincipal = CBExternalPrincipalsManager.getInstance()
                                            .getNetworkPrincipal(CBSigCapUtils.getKeyFromValueScan(CBSigCapUtils.getKeyFromValueScanContext(cursor
                                                    .getString(cursor.getColumnIndex("extCtx")))));

                                    // Both principals are needed for the extras; if either is
                                    // missing nothing is launched, yet the loop still stops at
                                    // this row.
                                    if (networkScanPrincipal != null && networkOCRPrincipal != null) {
                                        // Set before the activity starts so the flow it opens runs
                                        // as a re-auth.
                                        SigCapAccountEmailActivity.optionType = "reauth";
                                        Intent intent = new Intent(context, ManageNetworkDetailActivity.class);
                                        intent.putExtra("api", networkScanPrincipal.contextType != null ? networkScanPrincipal.contextType : "");
                                        intent.putExtra("user", networkScanPrincipal.oAuthUserId);
                                        intent.putExtra("index", networkScanPrincipal.contextTypeValue);
                                        intent.putExtra("apid", networkScanPrincipal.externalPrincipalId);
                                        intent.putExtra("sigCapStatus", true);
                                        intent.putExtra("sigCapApid", networkOCRPrincipal.externalPrincipalId);
                                        intent.putExtra("accessToken", networkScanPrincipal.tokenType);
                                        // The result comes back to the passed activity's
                                        // onActivityResult with request code 100.
                                        context.startActivityForResult(intent, 100);
                                    }
                                    // The row already matched, so the loop stops at the first row
                                    // for this account.
                                    if (account.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("userID"))))
                                        break;
                                }
                            } while (cursor.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        });


        Button dialog_close = dialog.findViewById(R.id.dialog_close);
        dialog_close.setTypeface(CBFont.TYPEFACE.museoSans500());
        dialog_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Not shown when the activity is finishing, since its window may already be gone.
        if (!context.isFinishing()) dialog.show();
    }

}
