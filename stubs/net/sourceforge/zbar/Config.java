// Stand-in for the zbar Android library's net.sourceforge.zbar.Config (its native libraries cannot load here).
package net.sourceforge.zbar;

public class Config {
	public static final int X_DENSITY = 256;
	public static final int Y_DENSITY = 257;
}
