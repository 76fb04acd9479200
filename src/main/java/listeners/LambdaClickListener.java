package listeners;

import android.view.View;

import kotlin.jvm.functions.Function0;

/**
 * Click listener that runs a Kotlin function. The int form only tags which caller made it.
 */
public final class LambdaClickListener implements View.OnClickListener {

    public final int tag;

    public final Function0 action;

    public LambdaClickListener(Function0 action) {
        // The one-argument form uses tag 0.
        this(0, action);
    }

    public LambdaClickListener(int tag, Function0 action) {
        this.tag = tag;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        // The function's return value is ignored.
        action.invoke();
    }
}
