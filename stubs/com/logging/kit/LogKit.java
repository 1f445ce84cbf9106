// Stand-in for a crash-reporting service's kit class (its SDK is not rebuilt here).
package com.logging.kit;

public class LogKit {
}
