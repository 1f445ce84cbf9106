// Stand-in for the zbar Android library's net.sourceforge.zbar.SymbolSet: the symbols of the last scan.
package net.sourceforge.zbar;

import java.util.ArrayList;

public class SymbolSet extends ArrayList<Symbol> {
}
