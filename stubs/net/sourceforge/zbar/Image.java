// Stand-in for the zbar Android library's net.sourceforge.zbar.Image: a frame whose first width*height bytes are
// its luminance (Y800, also the Y plane of a camera's NV21 preview frame).
package net.sourceforge.zbar;

public class Image {
	final int width;
	final int height;
	byte[] data;

	/**
	 * The format argument is ignored here, unlike zbar's Image, which records it.
	 */
	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void destroy() {
		this.data = null;
	}
}
