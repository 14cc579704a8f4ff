/*
 * Serves a fixed pixel array, bytes or ints read through a color model, as an ImageProducer.
 * Adding a consumer sends the whole image at once: dimensions, color model and hints, then every
 * pixel converted to the default RGB model, then completion, after which the consumer is dropped.
 */
package ilog.views.maps.rendering;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Vector;

/**
 * Implements image data source.
 */
final class _IlvRasterImageSource implements ImageProducer {
	int width;
	int height;
	ColorModel colorModel;
	Object pixels;
	int offset;
	/**
	 * Distance in array elements between the starts of two successive rows, which may exceed
	 * width.
	 */
	int scanlineStride;
	Vector consumers;
	ColorModel defaultColorModel;

	/**
	 * The byte and int constructors differ only in the array type, which sendPixels tests with
	 * instanceof.
	 */
	public _IlvRasterImageSource(int width, int height, ColorModel cm, byte[] pixels, int offset, int scansize) {
		this.consumers = new Vector();
		this.defaultColorModel = ColorModel.getRGBdefault();
		this.init(width, height, cm, pixels, offset, scansize);
	}

	public _IlvRasterImageSource(int width, int height, ColorModel cm, int[] pixels, int offset, int scansize) {
		this.consumers = new Vector();
		this.defaultColorModel = ColorModel.getRGBdefault();
		this.init(width, height, cm, pixels, offset, scansize);
	}

	private void init(int width, int height, ColorModel cm, Object pixels, int offset, int scansize) {
		this.width = width;
		this.height = height;
		this.colorModel = cm;
		this.pixels = pixels;
		this.offset = offset;
		this.scanlineStride = scansize;
	}

	public synchronized void addConsumer(ImageConsumer ic) {
		// A consumer already registered is not sent the image a second time.
		if (this.consumers.contains(ic)) {
			return;
		}

		this.consumers.addElement(ic);

		try {
			this.sendHeader(ic);
			this.sendPixels(ic, 0, 0, this.width, this.height);
			// Each step re-checks registration because a consumer may remove itself from inside
			// any callback, and no more calls go to a consumer once it has left.
			if (this.isConsumer(ic)) {
				ic.imageComplete(3);
				if (this.isConsumer(ic)) {
					ic.imageComplete(1);
					this.removeConsumer(ic);
				}
			}
		} catch (Exception e) {
			if (this.isConsumer(ic)) {
				ic.imageComplete(1);
			}
		}

	}

	public synchronized boolean isConsumer(ImageConsumer ic) {
		return this.consumers.contains(ic);
	}

	public synchronized void removeConsumer(ImageConsumer ic) {
		this.consumers.removeElement(ic);
	}

	public void requestTopDownLeftRightResend(ImageConsumer cons) {
	}

	public void startProduction(ImageConsumer ic) {
		this.addConsumer(ic);
	}

	private void sendHeader(ImageConsumer ic) {
		if (this.isConsumer(ic)) {
			ic.setDimensions(this.width, this.height);
		}

		if (this.isConsumer(ic)) {
			ic.setColorModel(this.colorModel);
		}

		if (this.isConsumer(ic)) {
			// 30 is the sum of ImageConsumer TOPDOWNLEFTRIGHT, COMPLETESCANLINES, SINGLEPASS and
			// SINGLEFRAME, which matches the single full-image send below.
			ic.setHints(30);
		}

	}

	private void sendPixels(ImageConsumer ic, int x, int y, int w, int h) {
		// off is the index where row y, column x begins in the source array; rows are read from
		// there with scanlineStride into the packed pix array.
		int off = this.offset + this.scanlineStride * y + x;
		if (this.isConsumer(ic)) {
			int[] pix = new int[w * h];
			if (this.pixels instanceof byte[]) {
				int count = w * h;

				for (int i = 0; i < count; ++i) {
					// Masking with 255 turns a signed byte into an index from 0 to 255; for
					// example, with w = 4, scanlineStride = 6 and offset 0, i = 5 reads row 1,
					// column 1, at element 7.
					pix[i] = this.colorModel.getRGB(255 & ((byte[]) this.pixels)[off + (i / w) * this.scanlineStride + i % w]);
				}
			} else {
				int count = w * h;

				for (int i = 0; i < count; ++i) {
					pix[i] = this.colorModel.getRGB(((int[]) this.pixels)[off + (i / w) * this.scanlineStride + i % w]);
				}
			}

			// The converted pixels are packed with scansize w and labelled with the default RGB
			// model, not the source model.
			ic.setPixels(x, y, w, h, this.defaultColorModel, pix, 0, w);
		}

	}
}
