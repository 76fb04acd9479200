/*
 * A Kotlin function object that trims leading and trailing whitespace from a string. INSTANCE is
 * one shared instance with an arity of 1, for use wherever a String-to-String function is
 * expected.
 */
package app.webview;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class TrimStringFunction extends Lambda<String> implements Function1<String, String> {
    public static final TrimStringFunction INSTANCE = new TrimStringFunction(1);

    public TrimStringFunction(int arity) {
        super(arity);
    }

    @Override
    public final String invoke(String str) {
        return StringsKt.trim(str).toString();
    }
}
