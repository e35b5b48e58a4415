/*
 * Dialog button handler that passes shareText to holder.classUtils.shareDialog; set both fields
 * before the dialog can fire.
 */
package apps.syst.com.devbib;

import android.content.DialogInterface;

public class ShareConfirmListener implements DialogInterface.OnClickListener {
    public String shareText;
    public ViewHolder holder;

    @Override
    public void onClick(DialogInterface dialog, int which) {

        holder.classUtils.shareDialog(shareText);
    }
}
