package com.logging.kit;

/**
 * Stand-in for the crash-reporting service's kit object that IntroScene hands to LogProvider.initialize (not rebuilt here).
 */
public class LogKit {
}
