// Stand-in for the zbar Android library's net.sourceforge.zbar.Symbol: one decoded symbol.
package net.sourceforge.zbar;

/**
 * Only the decoded text is kept, whereas zbar's Symbol also reports type and quality.
 */
public class Symbol {
	private final String data;

	Symbol(String data) {
		this.data = data;
	}

	public String getData() {
		return this.data;
	}
}
