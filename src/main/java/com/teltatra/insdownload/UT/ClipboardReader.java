/*
 * Reads the system clipboard's primary clip and hands back its first item as plain text.
 */
package com.teltatra.insdownload.UT;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardReader {
    /**
     * The primary clip's text, or "" when the clipboard holds none. Never null.
     */
    public String readClipboard(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        // Only item 0 is read; coerceToText also turns a URI or intent item into text rather than
        // returning nothing.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? "" : text.toString();
    }
}
