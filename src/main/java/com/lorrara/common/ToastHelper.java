/*
 * Shows a custom-layout toast centered vertically, using two static views inflated on first use,
 * one for normal and one for large toasts. Each call cancels the previous toast first, so at most
 * one from this class is showing. The layout passed on the first call for each view is kept, later
 * layout arguments are ignored, and id must name a TextView in that layout.
 */
package com.lorrara.common;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public final class ToastHelper {

    /**
     * Inflated once and reused, so its text is overwritten on each show.
     */
    private static View contentView;
    private static View contentLargeView;

    private static Toast toast;

    private static void initContentView(Context context, int layout) {
        LayoutInflater inflate = LayoutInflater.from(context);
        contentView = inflate.inflate(layout, null);
    }

    public static void show(CharSequence text, Context context, int layout, int id) {
        show(text, Toast.LENGTH_SHORT, context, layout, id);
    }

    /**
     * Uses the large view, not the normal one, with LENGTH_LONG.
     */
    public static void showLong(CharSequence text, Context context, int layout, int id) {
        showLarge(text, Toast.LENGTH_LONG, context, layout, id);
    }

    private static void show(CharSequence text, int duration, Context context, int layout, int id) {
        if (context == null)
            return;

        if (contentView == null)
            initContentView(context, layout);

        // Throws if id does not name a view in the inflated layout.
        TextView textView = contentView.findViewById(id);
        textView.setText(text);

        if (toast != null)
            toast.cancel();

        toast = new Toast(context);

        // Sits 60 pixels below center, while large toasts are centered exactly.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 60);
        toast.setDuration(duration);
        toast.setView(contentView);
        toast.show();
    }

    private static void initContentLargeView(Context context, int layout) {
        LayoutInflater inflate = LayoutInflater.from(context);
        contentLargeView = inflate.inflate(layout, null);
    }

    public static void showLarge(CharSequence text, Context context, int layout, int id) {
        showLarge(text, Toast.LENGTH_SHORT, context, layout, id);
    }

    private static void showLarge(CharSequence text, int duration, Context context, int layout, int id) {
        if (context == null)
            return;

        if (contentLargeView == null)
            initContentLargeView(context, layout);

        TextView textView = contentLargeView.findViewById(id);
        textView.setText(text);

        if (toast != null)
            toast.cancel();

        toast = new Toast(context);

        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(duration);
        toast.setView(contentLargeView);
        toast.show();
    }

    public static void show(int textId, Context context, int layout, int id) {
        if (context == null) {
            return;
        }
        // Resolves the string resource with the caller's context before showing it.
        show(context.getText(textId), context, layout, id);
    }
}
