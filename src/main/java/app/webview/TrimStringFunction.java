package app.webview;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

/**
 * Single-argument function that returns its string trimmed.
 */
public final class TrimStringFunction extends Lambda implements Function1 {
    public static final TrimStringFunction INSTANCE = new TrimStringFunction(1);

    public TrimStringFunction(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        // Calling it with a null argument is not allowed.
        return StringsKt.trim(str).toString();
    }
}
