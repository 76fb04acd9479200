package app.webview;

/**
 * Single-argument function that returns its string trimmed.
 */
public final class TrimStringFunction extends O2.i implements N2.l_2 {
    public static final TrimStringFunction INSTANCE = new TrimStringFunction(1);

    public TrimStringFunction(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        // Calling it with a null argument is not allowed.
        return W2.n_2.m0(str).toString();
    }
}
