import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pixel buffers hold ints, and 0x666 marks a hole that no source pixel has written. The fill
 * methods look for that exact value.
 */
public abstract class PngPixelUtil extends FixedTrig {

	/** five-element array holding output bounds: minimum x, minimum y, maximum x, maximum y, and the draw offset */
	public static int[] bounds = new int[5];
	/** width of the scratch buffer */
	public static int scratchWidth;

	private static int[] fillRow;
	private static int[] scratch;

	private static int[] pngSignature = { 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };
	private static byte[] plteChunkType = { 'P', 'L', 'T', 'E' };
	private static int[] crcTable;

	public static final void allocateBuffers(int fillRowLength, int scratchWidth, int scratchHeight) {
		fillRow = new int[fillRowLength];
		for (int i = 0; i < fillRow.length; i++) {
			// 0x666 marks a "hole" pixel
			fillRow[i] = 0x666;
		}
		// With a zero dimension, the previous scratch buffer and scratchWidth are kept.
		if (scratchWidth > 0 && scratchHeight > 0) {
			scratch = new int[scratchWidth * scratchHeight];
			PngPixelUtil.scratchWidth = scratchWidth;
		}
	}

	public static final void readPixels(Image image, int[] rgbData, int offset, int x, int y, int width, int height) {
		// The scan length equals width, so rows are packed without gaps from offset.
		image.getRGB(rgbData, offset, width, x, y, width, height);
	}

	public static final void drawPixels(Graphics g, int[] rgb, int x, int y, int scanlength, int width, int height, boolean processAlpha) {
		g.drawRGB(rgb, 0, scanlength, x, y, width, height, processAlpha);
	}

	/**
	 * Rotate provided pixels.
	 *
	 * @see #transformPixels(int[], int, int[], int, int, int, int[])
	 */
	public static final void rotatePixels(int[] sourcePixels, int sourceWidth, int[] rotatedPixels, int widthBuffer, int anglexr, int angleyr, boolean resetBuffer, int[] outputBounds) {
		if (resetBuffer) {
			// initialise buffer with "hole" colour
			resetRow(rotatedPixels);
		}

		// convert degrees to radians
		transformPixels(sourcePixels, sourceWidth, rotatedPixels, widthBuffer, divide(multiply(anglexr, pi), fromInt(180)), divide(multiply(angleyr, pi), fromInt(180)), outputBounds);
	}

	private static final void transformPixels(int[] sourcePixels, int sourceWidth, int[] rotatedPixels, int widthBuffer, int Dx, int Dy, int[] bounds) {
		final int Sx = sin(Dx);
		final int Cx = cos(Dx);
		final int Sy = sin(Dy);
		final int Cy = cos(Dy);

		final int mshift = getShift();
		// sourcePixels must hold whole rows of sourceWidth, and any remainder is ignored. A
		// sourceWidth of 0 throws ArithmeticException.
		final int sourceHeight = sourcePixels.length / sourceWidth;

		final int x1 = sourceWidth >> 1;
		final int y1 = sourceHeight >> 1;
		bounds[0] = x1;
		bounds[2] = y1;
		bounds[1] = x1;
		bounds[3] = y1;
		// hh, half the longer side, offsets centre-relative positions into the buffer. A 20 by 10
		// source gives hh = 10.
		int hh = Math.max(x1, y1);

		calculateBounds(sourceWidth, sourceHeight, Sx, Cx, Sy, Cy, x1, y1, hh, mshift, bounds);

		// If a corner still maps to a negative coordinate, every bound and hh move by the
		// magnitude of the smaller minimum: minima of -3 and 2 shift everything by 3.
		if (bounds[0] < 0 || bounds[1] < 0) {
			int shift = 0;
			if (bounds[0] < bounds[1]) {
				shift = Math.abs(bounds[0]);
			} else {
				shift = Math.abs(bounds[1]);
			}

			hh += shift;
			bounds[0] += shift;
			bounds[1] += shift;
			bounds[2] += shift;
			bounds[3] += shift;
		}

		// The draw offset bounds[4] is hh, where the centre lies in the buffer, just as rotateInto
		// stores half of its larger maximum.
		bounds[4] = hh;

		for (int y = 0, r = 0; y < sourceHeight; y++, r += sourceWidth) {
			int mx1 = (-x1) << mshift;
			int my1 = (y - y1) << mshift;

			// rotated position of first pixel in row
			int startX = multiply(mx1, Cx) + multiply(my1, Sx);
			int startY = multiply(my1, Cy) - multiply(mx1, Sy);

			// rotated position of last pixel in row
			int mx2 = ((sourceWidth - 1) - x1) << mshift;
			int endX = multiply(mx2, Cx) + multiply(my1, Sx);
			int endY = multiply(my1, Cy) - multiply(mx2, Sy);

			// amount to add for each successive pixel
			int dX = divide(endX - startX, sourceWidth << mshift);
			int dY = divide(endY - startY, sourceWidth << mshift);

			int currX = startX;
			int currY = startY;

			for (int x = 0; x < sourceWidth; x++) {
				// There is no range check: rotatedPixels must cover every index reached, or an
				// ArrayIndexOutOfBoundsException is thrown.
				rotatedPixels[(currX >> mshift) + hh + ((currY >> mshift) + hh) * widthBuffer] = sourcePixels[x + r];

				currX += dX;
				currY += dY;
			}
		}
	}

	/**
	 * Widen the given bounds so that they contain all four rotated corners of the source image.
	 */
	private static final void calculateBounds(int sourceWidth, int sourceHeight, int Sx, int Cx, int Sy, int Cy, int x1, int y1, int hh, int mshift, int[] bounds) {
		// calculate bounds for target image
		// new_x_1 = x_0 * cos(angle) + y_0 * sin(angle), which is essentially a rotation plus scaling
		// new_y_1 = y_0 * cos(angle) - x_0 * sin(angle)
		// with (x_0, y_0) origin at centre

		// corner (0, 0)
		int llx = (0 - x1) << mshift;
		int lly = (0 - y1) << mshift;
		int anchorX = multiply(llx, Cx) + multiply(lly, Sx);
		int anchorY = multiply(lly, Cy) - multiply(llx, Sy);
		int narrx = (anchorX >> mshift) + hh;
		int narry = (anchorY >> mshift) + hh;
		bounds[0] = Math.min(narrx, bounds[0]);
		bounds[1] = Math.min(narry, bounds[1]);
		bounds[2] = Math.max(narrx, bounds[2]);
		bounds[3] = Math.max(narry, bounds[3]);

		// corner (width - 1, 0)
		int lux = (sourceWidth - 1 - x1) << mshift;
		int luy = (0 - y1) << mshift;
		anchorX = multiply(lux, Cx) + multiply(luy, Sx);
		anchorY = multiply(luy, Cy) - multiply(lux, Sy);
		narrx = (anchorX >> mshift) + hh;
		narry = (anchorY >> mshift) + hh;
		bounds[0] = Math.min(narrx, bounds[0]);
		bounds[1] = Math.min(narry, bounds[1]);
		bounds[2] = Math.max(narrx, bounds[2]);
		bounds[3] = Math.max(narry, bounds[3]);

		// corner (0, height - 1)
		int ulx = (0 - x1) << mshift;
		int uly = (sourceHeight - 1 - y1) << mshift;
		anchorX = multiply(ulx, Cx) + multiply(uly, Sx);
		anchorY = multiply(uly, Cy) - multiply(ulx, Sy);
		narrx = (anchorX >> mshift) + hh;
		narry = (anchorY >> mshift) + hh;
		bounds[0] = Math.min(narrx, bounds[0]);
		bounds[1] = Math.min(narry, bounds[1]);
		bounds[2] = Math.max(narrx, bounds[2]);
		bounds[3] = Math.max(narry, bounds[3]);

		// corner (width - 1, height - 1)
		int uux = (sourceWidth - 1 - x1) << mshift;
		int uuy = (sourceHeight - 1 - y1) << mshift;
		anchorX = multiply(uux, Cx) + multiply(uuy, Sx);
		anchorY = multiply(uuy, Cy) - multiply(uux, Sy);
		narrx = (anchorX >> mshift) + hh;
		narry = (anchorY >> mshift) + hh;
		bounds[0] = Math.min(narrx, bounds[0]);
		bounds[1] = Math.min(narry, bounds[1]);
		bounds[2] = Math.max(narrx, bounds[2]);
		bounds[3] = Math.max(narry, bounds[3]);
	}

	/**
	 * Fill an array with the "hole" colour.
	 */
	private static void resetRow(int[] rows) {
		int offset = 0;
		int length;
		do {
			// Each pass copies at most fillRow.length entries, so allocateBuffers must have run
			// with a positive length first.
			length = Math.min(fillRow.length, rows.length - offset);
			// reset to known "hole" colour
			System.arraycopy(fillRow, 0, rows, offset, length);
			offset += length;
		} while (offset < rows.length);
	}

	/**
	 * Scale image by copying source pixels to calculated offset.
	 * <p>No interpolation, so scale factors should be whole numbers for best results.
	 */
	public static void scalePixels(int[] sourcePixels, int sourceWidth, int[] scaledPixels, int widthBuffer, int sX, int sY, int[] outputBounds) {
		int sourceHeight = sourcePixels.length / sourceWidth;
		int mx = 0;
		int my = 0;
		int shift = getShift();

		for (int y = 0, r = 0; y < sourceHeight; y++, r += sourceWidth) {
			for (int x = 0; x < sourceWidth; x++) {
				// The arithmetic right shift truncates toward negative infinity.
				mx = multiply(x << shift, sX) >> shift;
				my = multiply(y << shift, sY) >> shift;
				mx = mx + my * widthBuffer;

				scaledPixels[mx] = sourcePixels[x + r];
			}
		}

		// outputBounds may be null. bounds[4] is never set here.
		if (outputBounds != null) {
			// provide dimensions of the scaled image
			outputBounds[0] = 0;
			outputBounds[1] = 0;
			outputBounds[2] = multiply((sourceWidth - 1) << shift, sX) >> shift;
			outputBounds[3] = multiply((sourceHeight - 1) << shift, sY) >> shift;
		}
	}


	/**
	 * Rotate and scale source pixels into result.
	 * <p>No interpolation, so scale factors should be whole numbers for best results.<br/>
	 * Doesn't reset result buffer beforehand.
	 */
	public static void rotateInto(int[] sourcePixels, int sourceWidth, int[] rotatedPixels, int widthBuffer, int anglexr, int angleyr, int sX, int sY, int[] outputBounds) {
		// convert degrees to radians
		int Dx = divide(multiply(anglexr, pi), fromInt(180));
		int Dy = divide(multiply(angleyr, pi), fromInt(180));

		final int Sx = sin(Dx);
		final int Cx = cos(Dx);
		final int Sy = sin(Dy);
		final int Cy = cos(Dy);

		final int mshift = getShift();
		final int sourceHeight = sourcePixels.length / sourceWidth;

		final int x1 = sourceWidth >> 1;
		final int y1 = sourceHeight >> 1;
		outputBounds[0] = x1;
		outputBounds[2] = y1;
		outputBounds[1] = x1;
		outputBounds[3] = y1;
		int hh = Math.max(x1, y1);

		calculateBounds(sourceWidth, sourceHeight, Sx, Cx, Sy, Cy, x1, y1, hh, mshift, outputBounds);

		// scale the bounds and add a margin of 2 pixels
		outputBounds[0] = (multiply(outputBounds[0] << mshift, sX) >> mshift) - 2;
		outputBounds[1] = (multiply(outputBounds[1] << mshift, sY) >> mshift) - 2;
		outputBounds[2] = (multiply(outputBounds[2] << mshift, sX) >> mshift) + 2;
		outputBounds[3] = (multiply(outputBounds[3] << mshift, sY) >> mshift) + 2;

		// When both minima are negative the shift stacks: minima of -3 and -5 give max(3 + 1, 5) +
		// 1 = 6, which moves them to 3 and 1.
		if (outputBounds[0] < 0 || outputBounds[1] < 0) {
			int shift = 0;
			if (outputBounds[0] < 0) {
				shift = Math.abs(outputBounds[0]) + 1;
			}
			if (outputBounds[1] < 0) {
				shift = Math.max(shift, Math.abs(outputBounds[1])) + 1;
			}

			outputBounds[0] += shift;
			outputBounds[1] += shift;
			outputBounds[2] += shift;
			outputBounds[3] += shift;
		}

		// This one value is the offset for both axes, and drawScaled subtracts it from the draw
		// position.
		outputBounds[4] = Math.max(outputBounds[2], outputBounds[3]) >> 1;
		final int offset = outputBounds[4];

		for (int y = 0, r = 0; y < sourceHeight; y++, r += sourceWidth) {
			int mx1 = (-x1) << mshift;
			int my1 = (y - y1) << mshift;

			// rotated and scaled position of first pixel in row
			int startX = multiply(mx1, Cx) + multiply(my1, Sx);
			int startY = multiply(my1, Cy) - multiply(mx1, Sy);
			int rotatedX = multiply(startX, sX);
			int rotatedY = multiply(startY, sY);

			// rotated and scaled position of last pixel in row
			int mx2 = ((sourceWidth - 1) - x1) << mshift;
			int u = multiply(mx2, Cx) + multiply(my1, Sx);
			int v = multiply(my1, Cy) - multiply(mx2, Sy);
			u = multiply(u, sX);
			v = multiply(v, sY);

			// amount to add for each successive pixel
			int dX = divide(u - rotatedX, sourceWidth << mshift);
			int dY = divide(v - rotatedY, sourceWidth << mshift);

			int currX = rotatedX;
			int currY = rotatedY;

			for (int i = 0; i < sourceWidth; i++) {
				// Pixels are written over whatever the buffer holds, so positions that no source
				// pixel maps to keep their old value.
				rotatedPixels[(currX >> mshift) + offset + ((currY >> mshift) + offset) * widthBuffer] = sourcePixels[i + r];

				currX += dX;
				currY += dY;
			}
		}
	}

	/**
	 * Rotate then scale the provided pixels.
	 * @param fillGaps	whether to reset the output buffer to the "hole" colour
	 * @param provideMargin	rotate into the scratch buffer, fill its gaps and then scale; otherwise rotate and scale directly
	 *
	 * @see #transformPixels(int[], int, int[], int, int, int, int[])
	 * @see #scalePixels(int[], int, int[], int, int, int, int[])
	 */
	public static void renderPixels(int[] sourcePixels, int sourceWidth, int[] scaledPixels, int widthBuffer, int anglexr, int angleyr, int sX, int sY, boolean fillGaps, int[] outputBounds, boolean provideMargin) {
		if (fillGaps) {
			// write "hole" colours to buffer
			resetRow(scaledPixels);
		}

		int[] bounds = outputBounds;

		// This needs scratch from allocateBuffers. bounds is filled by rotatePixels, then
		// overwritten by scalePixels with 0, 0 and the scaled last column and row.
		if (provideMargin) {
			// uses scratch
			rotatePixels(sourcePixels, sourceWidth, scratch, scratchWidth, anglexr, angleyr, true, bounds);
			fillGaps(scratch, scratchWidth, bounds[0], bounds[1], bounds[2], bounds[3], 1);

			scalePixels(scratch, scratchWidth, scaledPixels, widthBuffer, sX, sY, bounds);
			if (sX > fromInt(1) || sY > fromInt(1)) {
				// scaling up leaves holes, so sample every target pixel back from scratch
				int shift = getShift();
				int invX = divide(fromInt(1), sX);
				int invY = divide(fromInt(1), sY);
				int maxx = bounds[2];
				int maxy = bounds[3];
				// The loops stop before maxx and maxy, so the last scaled column and row keep
				// their forward-mapped values.
				for (int y = bounds[1]; y < maxy; y++) {
					int r = y * widthBuffer;
					for (int x = bounds[0]; x < maxx; x++) {
						int srcX = multiply(x << shift, invX) >> shift;
						int srcY = multiply(y << shift, invY) >> shift;
						scaledPixels[x + r] = scratch[srcX + srcY * scratchWidth];
					}
				}
			}
		} else {
			// provide bounds for scaled image
			rotateInto(sourcePixels, sourceWidth, scaledPixels, widthBuffer, anglexr, angleyr, sX, sY, bounds);
		}
	}

	public static void drawScaled(Graphics g, int[] sourcePixels, int sourceWidth, int x, int y, boolean processAlpha, int[] dataArray, int bufferWidth, int anglexr, int angleyr, int sX, int sY, boolean provideMargin) {
		// This uses the shared static bounds, so each call overwrites the previous result.
		int[] outputBounds = bounds;
		renderPixels(sourcePixels, sourceWidth, dataArray, bufferWidth, anglexr, angleyr, sX, sY, true, outputBounds, provideMargin);

		int shift = getShift();
		// size of scaled image; the result is not used
		Math.max(toInt(multiply(sourceWidth << shift, sX)), toInt(multiply((sourcePixels.length / sourceWidth) << shift, sY)));
		// use bounds[4] to calculate x and y drawing locations
		x -= outputBounds[4];
		y -= outputBounds[4];
		// use bounds[2] and [3] to set scaled image width and height
		int w = outputBounds[4] - (outputBounds[4] - outputBounds[2]);
		int h = outputBounds[4] - (outputBounds[4] - outputBounds[3]);
		drawPixels(g, dataArray, x, y, bufferWidth, w, h, processAlpha);
	}

	/**
	 * Fill single "hole" pixels that lie between two non-zero pixels with the pixel to their left.
	 */
	private static final void fillHoles(int[] array, int arrayWidth, int minx, int miny, int maxx, int maxy) {
		// Edge rows and columns are never changed. After a fill, x++ skips the next pixel, so of
		// two adjacent holes only the first is filled. A hole neighbour counts as non-zero because
		// 0x666 is not 0.
		maxx -= 1; maxy -= 1;
		for (int y = miny + 1; y < maxy; y++) {
			int r = y * arrayWidth;
			for (int x = minx + 1; x < maxx; x++) {
				if (array[x + r] == 0x666 && array[x - 1 + r] != 0 && array[x + 1 + r] != 0) {
					array[x + r] = array[x - 1 + r];	// copy previous horizontal pixel
					x++;
				}
			}
		}
	}

	/**
	 * Copy from row above.
	 * Wherever the first pixel of a row is a "hole", replace the row with the row directly above.
	 *
	 * @see #fillHoles(int[], int, int, int, int, int)
	 */
	private static final void fillFromAbove(int[] array, int arrayWidth, int minx, int miny, int maxx, int maxy) {
		// Starting at miny + 1 guarantees a row above. Rows are processed downward, so a copied
		// row can itself be copied into the next.
		for (int y = miny + 1, r = y * arrayWidth; y < maxy; y++, r += arrayWidth) {
			if (array[minx + r] == 0x666) {
				// first pixel is "hole", so copy the row above
				System.arraycopy(array, minx + r - arrayWidth, array, minx + r, maxx - minx);
			}
		}
	}

	/**
	 * Copy from column to left.
	 * Wherever the top pixel of a column is a "hole", replace the column with the column directly to the left.
	 *
	 * @see #fillHoles(int[], int, int, int, int, int)
	 */
	private static final void fillFromLeft(int[] array, int arrayWidth, int minx, int miny, int maxx, int maxy) {
		// Only the top row decides. Columns are processed rightward, so a copied column can feed
		// the next one.
		for (int x = minx + 1, r = miny * arrayWidth; x < maxx; x++) {
			if (array[x + r] == 0x666) {
				int prev = x - 1;
				for (int y = miny, r2 = miny * arrayWidth; y < maxy; y++, r2 += arrayWidth) {
					array[x + r2] = array[prev + r2];
				}
			}
		}
	}

	/**
	 * Fill gaps in the given area.
	 * <p>fillDirection bitmask: 4 copies from the row above, 2 from the column to the left, 1 fills remaining single holes.</p>
	 */
	private static final void fillGaps(int[] array, int arrayWidth, int r1, int r2, int r3, int r4, int fillDirection) {
		// The subtractions decode bits only for values 0 to 7. The order is row above, then column
		// to the left, then single holes.
		if (fillDirection >= 4) {
			// copy pixels from row above to this rows
			fillFromAbove(array, arrayWidth, r1, r2, r3, r4);
			fillDirection -= 4;
		}
		if (fillDirection >= 2) {
			fillFromLeft(array, arrayWidth, r1, r2, r3, r4);
			fillDirection -= 2;
		}
		if (fillDirection >= 1) {
			// then fill remaining "hole" pixels with previous pixel
			fillHoles(array, arrayWidth, r1, r2, r3, r4);
		}
	}
	
	/**
	 * Reads a PNG resource and re-encodes it with its palette blended towards <code>black</code> by <code>alpha</code>.
	 *
	 * @return the re-encoded PNG, or null if it could not be read
	 */
	public static byte[] loadPng(String pngImageName, int black, int alpha) {
		byte[] replaced = null;
		InputStream res = null;
		try {
			res = pngImageName.getClass().getResourceAsStream("/" + pngImageName + ".png");
			ByteArrayOutputStream replacedData = new ByteArrayOutputStream(2048);
			// The result of recodePng is ignored, so a non-PNG resource still returns bytes. Any
			// exception, including one from a missing resource, returns null.
			recodePng(res, replacedData, new int [] {black}, new int [] {alpha}, 1);
			replaced = replacedData.toByteArray();
			replacedData.close();
		} catch (Exception e) {
		} finally {
			try {
				res.close();
			} catch (Exception e) {
			}
		}
		return replaced;
	}
	
	public static void copyStream(InputStream in, OutputStream out, byte[] buffer, int bytesLeft) throws IOException {
		int len = 0;
		// A limit of zero or less means copy to end of stream.
		if (bytesLeft <= 0) {
			// no limit given, so copy until end of stream
			while ((len = in.read(buffer, 0, buffer.length)) > 0) {
				out.write(buffer, 0, len);
			}
		} else {
			// This reads at most bytesLeft bytes in total and stops early at end of stream.
			while ((len = in.read(buffer, 0, Math.min(bytesLeft , buffer.length))) != -1) {
				out.write(buffer, 0, len);
				if ((bytesLeft -= len) <= 0) {
					break;
				}
			}
		}
	}

	/**
	 * Copies a PNG stream, recolouring its PLTE chunk and regenerating that chunk's CRC.
	 * <ul>
	 * <li><code>Integer.MIN_VALUE</code>: use <code>alphas[]</code> elements as colour replacements, except "hole" values.</li>
	 * <li>0: replace the colours in <code>blacks[]</code> with the equivalent entries of <code>alphas[]</code>.</li>
	 * <li>1: blend each colour towards <code>blacks[0]</code> by <code>alphas[0]</code>.</li>
	 * </ul>
	 * 
	 * @return true only if the source stream was seen as a PNG
	 */
	private static boolean recodePng(InputStream pngData, OutputStream out, int[] blacks, int[] alphas, int method) throws IOException {
		int data = 0;
		byte[] bytePair = new byte [2048];
		int sig = 0;
		boolean isPng = true;
		// All eight signature bytes are consumed and copied to out, even after a mismatch.
		while (sig < pngSignature.length) {
			data = pngData.read();
			if (data != pngSignature[sig]) {
				isPng = false;
			}
			if (data != -1) {
				out.write(data);
			}
			sig++;
		}

		byte[] byteQuad = new byte[4];
		long length = 0;

		if (!isPng) {
			// manually copy original data to new stream
			copyStream(pngData, out, bytePair, -1);

			crcTable = null;
			return false;
		}
		
		while ((data = pngData.read()) != -1) {
			out.write(data);	// length
			// PNG caps chunk lengths at 2^31 - 1, so the first byte is below 0x80 and the int
			// shift cannot turn negative.
			length = data << 24;
			data = pngData.read(); out.write(data);
			length |= data << 16;
			data = pngData.read(); out.write(data);
			length |= data << 8;
			data = pngData.read(); out.write(data);
			length |= data;
			byteQuad[0] = (byte)(0xFF & pngData.read());
			byteQuad[1] = (byte)(0xFF & pngData.read());
			byteQuad[2] = (byte)(0xFF & pngData.read());
			byteQuad[3] = (byte)(0xFF & pngData.read());

			// write chunk type and compare against PLTE
			sig = 1;
			for (int j = 0; j < byteQuad.length; j++) {
				// write byte
				out.write(byteQuad[j]);
				if (byteQuad[j] != plteChunkType[j]) {
					sig = 0;
				}
			}
			// Only the first PLTE chunk is recoloured. After it the rest of the stream is copied
			// verbatim, and the chunk loop then ends at end of stream.
			if (sig == 1) {
				// does compare
				// replace each palette colour and keep a copy of the chunk for its new CRC
				buildCrcTable();
				data = 0;
				// The PNG CRC covers the chunk type and data, so the type is copied in ahead of
				// the recoloured entries.
				byte[] pngChunk = new byte [(int)(length + 4)];
				System.arraycopy(plteChunkType, 0, pngChunk, 0, 4);
				// There are length / 3 entries, each read as three bytes packed into 0xRRGGBB.
				for (int i = 0; i < length / 3; i++, data = 0) {
					data = (pngData.read() << 8) | pngData.read();
					data = (data << 8) | pngData.read();
					switch (method) {
					case Integer.MIN_VALUE:
						if (alphas != null && alphas.length > i) {
							// An entry equal to the hole value 0x666 keeps the original palette
							// colour.
							if (alphas[i] != 0x666) {
								// index exists in array and does not contain a "hole" value
								data = alphas[i];
							}
						}
						break;
					case 0:
						for (int j = 0; j < blacks.length; j++) {
							if (blacks[j] == data) {
								// use the matching replacement colour
								data = alphas[j];
								// Setting j past the end stops the search, so the first matching
								// entry of blacks wins.
								j = blacks.length;
							}
						}
						break;
					case 1:
						data = blendPixel(data, blacks[0], alphas[0]);
						break;
					}
					// Only the low 24 bits are written, so any top byte of a replacement colour is
					// dropped.
					out.write(0xFF & (data >>> 16));
					out.write(0xFF & (data >>> 8));
					out.write(0xFF & data);
					pngChunk[4 + (3 * i) + 0] = (byte)(0xFF & (data >>> 16));
					pngChunk[4 + (3 * i) + 1] = (byte)(0xFF & (data >>> 8));
					pngChunk[4 + (3 * i) + 2] = (byte)(0xFF & data);
				}
				pngData.read(); pngData.read(); pngData.read(); pngData.read();	// dispose of PLTE chunk's old CRC

				// write new PLTE chunk CRC
				long crc = crc32(pngChunk, 0, pngChunk.length);
				out.write((int)(crc >>> 24) & 0xFF);
				out.write((int)(crc >>> 16) & 0xFF);
				out.write((int)(crc >>> 8) & 0xFF);
				out.write((int)(crc & 0xFF));

				// copy rest of original image to new stream
				copyStream(pngData, out, bytePair, -1);
			} else {
				// manually copy remaining data of chunk and its CRC
				copyStream(pngData, out, bytePair, (int)(length + 4));
			}
		} // end chunk loop
		crcTable = null;
		return isPng;
	}

	/**
	 * This builds the reflected table for polynomial 0xedb88320. It is rebuilt for each PLTE chunk
	 * and set to null when recodePng returns.
	 */
	private static void buildCrcTable() {
		crcTable = new int [256];
		for (int n = 0; n < 256; n++) {
			int c = n;
			int k = 8;
			while (--k >= 0) {
				if ((c & 1) != 0) {
					c = 0xedb88320 ^ (c >>> 1);
				} else {
					c = c >>> 1;
				}
			}
			crcTable[n] = c;
		}
	}

	/**
	 * This is CRC-32 as used by PNG. buildCrcTable must run first, and the int result is returned
	 * as an unsigned value in a long.
	 */
	private static long crc32(byte[] byteArray, int start, int len) {
		int crc = 0xffffffff;
		while (--len >= 0) {
			crc = crcTable[(crc ^ byteArray[start++]) & 0xff] ^ (crc >>> 8);
		}
		return (crc ^ 0xffffffff) & 0xFFFFFFFFL;
	}

	/**
	 * Blend a pixel towards the <code>black</code> colour according to the specified alpha value.
	 */
	public static int blendPixel(int pixel, int black, int alpha) {
		final int m = 0xFF & pixel;
		final int n = 0xFF & black;
		final int o = 0xFF & (pixel >>> 8);
		final int p = 0xFF & (black >>> 8);
		final int q = 0xFF & (pixel >>> 16);
		final int r = 0xFF & (black >>> 16);
		// k = 255 - alpha, and each channel becomes black + ((pixel - black) * k >> 8). Channel
		// 200 over black 0 at alpha 128 gives 127 * 200 >> 8 = 99. Alpha 255 gives the black
		// colour, and alpha 0 gives 199, not 200. The top byte of the result is always 0.
		final int k = 255 - (0xFF & alpha);
		// The arithmetic shift rounds negative differences down. Pixel 0 over black 100 at k = 255
		// gives -25500 >> 8 = -100, which is a channel of 0.
		final int m2 = (k * (m - n)) >> 8;
		final int o2 = (k * (o - p)) >> 8;
		final int q2 = (k * (q - r)) >> 8;
		return m2 + n | (o2 + p) << 8 | (q2 + r) << 16;
	}
}
