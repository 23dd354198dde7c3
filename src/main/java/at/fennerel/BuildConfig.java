package at.fennerel;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
