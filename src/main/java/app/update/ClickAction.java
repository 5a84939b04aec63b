/*
 * A dialog button handler that switches on an integer tag. Tag 0 starts the update download, and
 * any other tag copies a text payload to the clipboard. The target and payload are cast to the
 * types each tag expects, so a mismatched pairing throws ClassCastException on click.
 */
package app.update;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import org.json.JSONObject;

public final class ClickAction implements DialogInterface.OnClickListener {
    public final int tag;
    public final Object target;
    public final Object payload;

    public ClickAction(Object target, Object payload, int tag) {
        this.tag = tag;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (tag) {
            case 0: {
                AppUpdater updater = (AppUpdater) target;
                JSONObject json = (JSONObject) payload;
                // The flag is set here, on the UI thread, before the task is queued. A second tap
                // while a download is pending or running therefore does nothing, and DownloadTask
                // clears the flag in its finally block.
                if (!updater.cancelled && !updater.downloading) {
                    updater.downloading = true;
                    updater.statusListener.accept("Downloading verified update…");
                    updater.executor.execute(new DownloadTask(updater, json, 1));
                }
                return;
            }
            default: {
                Activity activity = (Activity) target;
                String text = (String) payload;
                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // getSystemService can return null, in which case the copy is skipped without
                // notice.
                if (cm != null) {
                    cm.setPrimaryClip(ClipData.newPlainText("Lumenor passkey diagnostics", text));
                }
                return;
            }
        }
    }
}
