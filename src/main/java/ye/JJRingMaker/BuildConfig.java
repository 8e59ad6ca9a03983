package ye.JJRingMaker;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
