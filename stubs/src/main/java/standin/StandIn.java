// Stand-in plumbing shared by the ad-SDK stand-ins in stubs/; not part of any real SDK.
package standin;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public final class StandIn {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** For an event that an SDK does not report. */
    public static final Runnable NOTHING = new Runnable() {
        @Override
        public void run() {
        }
    };

    private StandIn() {
    }

    /**
     * Reports a load later on the main looper, as the SDKs call back on the UI thread: the
     * success runnable when the id is non-empty, the failure runnable otherwise.
     */
    public static void load(final String id, final Runnable success, final Runnable failure) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                (TextUtils.isEmpty(id) ? failure : success).run();
            }
        });
    }

    public static void postDelayed(Runnable runnable, long millis) {
        MAIN.postDelayed(runnable, millis);
    }

    public static void cancel(Runnable runnable) {
        MAIN.removeCallbacks(runnable);
    }

    /**
     * Makes the view a visible 320x50 dp banner whose tap runs the given runnable.
     */
    public static void banner(View view, final Runnable tapped) {
        float density = view.getResources().getDisplayMetrics().density;
        view.setMinimumWidth((int) (320 * density));
        view.setMinimumHeight((int) (50 * density));
        view.setBackgroundColor(Color.rgb(255, 193, 7));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapped.run();
            }
        });
    }

    /**
     * Shows a plain full-screen dialog: shown runs when it appears, tapped on a tap on its
     * content, dismissed when it goes away.
     */
    public static Dialog showDialog(Context context, final Runnable shown, final Runnable tapped,
                                    final Runnable dismissed) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView content = new TextView(context);
        content.setText("Ad");
        content.setTextColor(Color.BLACK);
        content.setBackgroundColor(Color.rgb(255, 193, 7));
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapped.run();
            }
        });
        dialog.setContentView(content);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                shown.run();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dismissed.run();
            }
        });
        dialog.show();
        return dialog;
    }
}
