package com.midevia.magicBox.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Shows a Toast from any thread: off the main thread the call is posted to the main looper.
 * With center true the toast is shown in the middle of the screen.
 */
public class CustomeToast {

    public static void showText(Context context, String text) {
        showText(context, text, Toast.LENGTH_SHORT, false);
    }

    public static void showText(Context context, String text, int duration) {
        showText(context, text, duration, false);
    }

    public static void showText(Context context, String text, boolean center) {
        showText(context, text, Toast.LENGTH_SHORT, center);
    }

    public static void showText(final Context context, final String text, final int duration, final boolean center) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show(context, text, duration, center);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    show(context, text, duration, center);
                }
            });
        }
    }

    private static void show(Context context, String text, int duration, boolean center) {
        Toast toast = Toast.makeText(context, text, duration);
        if (center) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }
}
