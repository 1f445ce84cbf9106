// Stand-in for the zbar Android library's net.sourceforge.zbar.ImageScanner: decodes with ZXing (com.google.zxing:core).
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class ImageScanner {
	private SymbolSet results = new SymbolSet();

	/** zbar's scan density; ZXing always scans the whole frame, so the setting has no effect. */
	public void setConfig(int symbology, int config, int value) {
	}

	/** Scans the frame and returns the number of symbols found. */
	public int scanImage(Image image) {
		this.results = new SymbolSet();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
				0, 0, image.width, image.height, false);
		try {
			// One frame yields at most one symbol here, whereas zbar's scanner can report several.
			this.results.add(new Symbol(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText()));
		} catch (NotFoundException e) {
		}
		return this.results.size();
	}

	public SymbolSet getResults() {
		return this.results;
	}
}
