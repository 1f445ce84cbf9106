package sdk.logging.provider.core;

import android.content.Context;

/**
 * Stand-in for a crash-reporting service's SDK entry point (not rebuilt here): initialize only records the kit it was given.
 */
public class LogProvider {

    private static Object kit;

    public static void initialize(Context context, Object logKit) {
        kit = logKit;
    }
}
