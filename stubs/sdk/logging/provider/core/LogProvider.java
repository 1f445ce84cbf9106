// Stand-in for a crash-reporting service's SDK entry point (not rebuilt here): initialize does nothing.
package sdk.logging.provider.core;

import android.content.Context;

import com.logging.kit.LogKit;

public class LogProvider {

    public static void initialize(Context context, LogKit logKit) {
    }
}
