/*
 * Builds and shows a modal card that cannot be cancelled, each time it is run. The card holds an
 * icon, a fixed header, the given title and message, a primary button and an optional secondary
 * button. Clicks go through LambdaClickListener to the given Function0 actions, and this dialog is
 * not passed to them. Each run creates a new Dialog, so running the same instance twice shows two
 * dialogs.
 */
package app.webview;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavitia.app.MainActivity;
import com.quavitia.app.R;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import listeners.LambdaClickListener;

public final class TopControlDialog implements Runnable {

    public final MainActivity activity;

    /**
     * Optional; together with secondaryLabel it decides whether the second button is built.
     */
    public final Function0 secondaryAction;

    public final String secondaryLabel;

    public final Function0 primaryAction;

    public final String title;

    public final String primaryLabel;

    public final String message;

    /**
     * The argument order differs from the field order: the secondary label and action come before
     * the title, and the primary action comes last.
     */
    public TopControlDialog(MainActivity activity, String secondaryLabel, Function0 secondaryAction, String title, String message, String primaryLabel, Function0 action) {
        this.activity = activity;
        this.secondaryLabel = secondaryLabel;
        this.secondaryAction = secondaryAction;
        this.title = title;
        this.message = message;
        this.primaryLabel = primaryLabel;
        this.primaryAction = action;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String title = this.title;
        String message = this.message;
        String primaryLabel = this.primaryLabel;
        Function0 primaryAction = this.primaryAction;
        Dialog dialog = new Dialog(activity);
        // Neither back nor a touch outside closes the dialog, so it stays open until code
        // dismisses it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        // The window background is transparent, so only the card's own drawable and elevation are
        // visible.
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        FrameLayout root = new FrameLayout(activity);
        root.setPadding(activity.dp(18), activity.dp(20), activity.dp(18), activity.dp(20));
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(ContextCompat.getDrawable(activity, R.drawable.app_icon_background));
        card.setElevation(activity.dp(10));
        card.setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(20));
        FrameLayout iconFrame = new FrameLayout(activity);
        iconFrame.setBackground(ContextCompat.getDrawable(activity, R.drawable.launcher_icon_art));
        iconFrame.setPadding(activity.dp(5), activity.dp(5), activity.dp(5), activity.dp(5));
        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.monogram);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        icon.setContentDescription(activity.getString(R.string.app_title));
        // The icon is 70 by 70 dp, centred in a frame with 5 dp of padding on each side.
        iconFrame.addView(icon, new FrameLayout.LayoutParams(activity.dp(70), activity.dp(70), Gravity.CENTER));
        TextView header = new TextView(activity);
        header.setText("ARCADENEST CONTROL");
        header.setTextSize(11.0f);
        header.setLetterSpacing(0.12f);
        header.setTypeface(header.getTypeface(), Typeface.BOLD);
        header.setTextColor(Color.parseColor("#9BE7FF"));
        header.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        header.setPadding(0, activity.dp(14), 0, activity.dp(3));
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(21.0f);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        titleView.setTextColor(Color.parseColor("#FFF7F4E8"));
        titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        titleView.setPadding(0, 0, 0, activity.dp(8));
        TextView messageView = new TextView(activity);
        messageView.setText(message);
        messageView.setTextSize(14.0f);
        messageView.setTextColor(Color.parseColor("#DDE7F5"));
        messageView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        messageView.setLineSpacing(activity.dp(2), 1.0f);
        messageView.setPadding(0, 0, 0, activity.dp(22));
        LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);
        TextView primaryButton = new TextView(activity);
        primaryButton.setText(primaryLabel);
        primaryButton.setTextSize(14.5f);
        int bold = Typeface.BOLD;
        primaryButton.setTypeface(primaryButton.getTypeface(), bold);
        primaryButton.setTextColor(Color.WHITE);
        primaryButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        primaryButton.setMinHeight(activity.dp(46));
        primaryButton.setPadding(activity.dp(18), activity.dp(12), activity.dp(18), activity.dp(12));
        primaryButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.app_update_primary_button));
        primaryButton.setOnClickListener(new LambdaClickListener(primaryAction));
        // Width 0 with weights splits the row by weight. With both buttons, 1.0 against 0.72 gives
        // the primary about 58% and the secondary about 42% of the space left after the 10 dp
        // margin; alone, the primary fills the row.
        LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        primaryParams.weight = 1.0f;
        buttonRow.addView(primaryButton, primaryParams);
        String secondaryLabel = this.secondaryLabel;
        // The secondary button is only shown when it has both a label and an action
        if (secondaryLabel != null && !StringsKt.isBlank(secondaryLabel)) {
            Function0 secondaryAction = this.secondaryAction;
            if (secondaryAction != null) {
                TextView secondaryButton = new TextView(activity);
                secondaryButton.setText(secondaryLabel);
                secondaryButton.setTextSize(14.0f);
                secondaryButton.setTypeface(secondaryButton.getTypeface(), bold);
                secondaryButton.setTextColor(Color.parseColor("#DDE7F5"));
                secondaryButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                secondaryButton.setMinHeight(activity.dp(46));
                secondaryButton.setPadding(activity.dp(18), activity.dp(12), activity.dp(18), activity.dp(12));
                secondaryButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.skip_ad_button));
                secondaryButton.setOnClickListener(new LambdaClickListener(6, secondaryAction));
                LinearLayout.LayoutParams secondaryParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                secondaryParams.weight = 0.72f;
                secondaryParams.setMarginStart(activity.dp(10));
                buttonRow.addView(secondaryButton, secondaryParams);
            }
        }
        // Children are added in display order: icon, header, title, message, then buttons.
        card.addView(iconFrame);
        card.addView(header);
        card.addView(titleView);
        card.addView(messageView);
        card.addView(buttonRow);
        root.addView(card);
        dialog.setContentView(root);
        dialog.show();
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // The width is set after show() to 90% of the display, truncated to an int; for
            // example, 1080 px gives 972 px.
            dialogWindow.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The card starts transparent at 88% size and grows to full over 240 ms, and the overshoot
        // interpolator carries it briefly past 1.0 before it settles.
        card.setAlpha(0.0f);
        card.setScaleX(0.88f);
        card.setScaleY(0.88f);
        card.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(240L).setInterpolator(new OvershootInterpolator(1.18f)).start();
    }
}
