/*
 * Turns one packed byte array into frame images and draws them. The constructor reads the whole
 * stream. data[0] is the frame count, and each frame has a 12-byte record starting at 12*idx+1.
 * After the records come a two-byte length and a block shared by every frame. createFrameImage
 * joins the fixed header, record bytes, shared block, the frame's own bytes and the fixed trailer
 * into one PNG. drawFrameAt uses an image cached by loadImage in mode 0, or builds a fresh one for
 * each draw otherwise.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	/**
	 * The whole stream as read by readAll. For frame 2 the record starts at 25: width at 25,
	 * height at 26, a two-byte data position at 27, a two-byte data length at 29, signed x and y
	 * offsets at 31 and 32, then four bytes copied into the PNG right after the header.
	 */
	private byte[] data;
	public Image[] images;
	/**
	 * 0 keeps decoded images in images; any other value rebuilds the PNG on every draw.
	 */
	private int mode;
	/**
	 * Bounds of the culling area used by drawFrameAt and drawImageFrame.
	 */
	private int width;
	private int height;
	private static final byte[] pngHeader = new byte[] {
			-119,
			80,
			78,
			71,
			13,
			10,
			26,
			10,
			0,
			0,
			0,
			13,
			73,
			72,
			68,
			82,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			8,
			3,
			0,
			0,
			0 };

	/**
	 * Length of the shared block, read from the two bytes right after the last record.
	 */
	private int pixelDataLength;

	private static final byte[] pngTrailer = new byte[] {
			0,
			0,
			0,
			0,
			73,
			69,
			78,
			68,
			-82,
			66,
			96,
			-126 };

	/**
	 * Each constructor call sets this to the most recently built sheet.
	 */
	public static SpriteSheet current = null;

	public static int guard14 = 25329;

	public static int guard15 = 3933;

	public static int guard16 = 4677;

	public static int guard17 = 52356;

	public SpriteSheet(int mode, InputStream in, int width, int height) throws IOException {
		this.mode = mode;
		this.width = width;
		this.height = height;
		data = readAll(in);

		// With a frame count of zero or below, pixelDataLength stays 0 and images stays null.
		if (data[0] > 0) {
			pixelDataLength = (data[12 * data[0] + 1] << 8)
					| (data[12 * data[0] + 2] & 0xFF);

			if (mode == 0) {
				images = new Image[data[0]];
			}
		}

		current = this;
	}

	public final void loadImage(int idx) {
		// Each method here returns early, doing nothing or returning false, null or 0, when its
		// guard differs from the matching ConstantTable.seeds entry.
		if (guard17 != ConstantTable.seeds[17])
			return;
		if (mode == 0) {
			// Caches the decoded image, so drawFrameAt skips rebuilding it until unloadImage
			// clears the slot.
			images[idx] = createFrameImage(idx);
		}
	}

	public final void unloadImage(int idx) {
		if (guard15 != ConstantTable.seeds[15])
			return;
		if (mode == 0) {
			images[idx] = null;
		}
	}

	// true if the frame lies inside the given rectangle
	public final boolean isFrameInside(int idx, int x, int y, int vx1, int vy1, int vx2, int vy2) {
		if (guard14 != ConstantTable.seeds[14])
			return false;
		int off = 12 * idx;
		byte offX = data[off + 7];
		byte offY = data[off + 8];

		// Unlike isFrameVisible, the left and top edges must lie strictly past vx1 and vy1, while
		// the right and bottom edges may touch vx2 and vy2.
		return ((x + offX > vx1) && (y + offY > vy1) && (x + offX + (data[off + 1] & 0xFF) <= vx2) && (y
				+ offY + (data[off + 2] & 0xFF) <= vy2));
	}

	// builds a PNG from the shared palette and the frame's own image data
	public final Image createFrameImage(int idx) {
		if (guard16 != ConstantTable.seeds[16])
			return null;
		int off = 12 * idx + 1;
		int pos = 0;

		int pngDataLength = data[off + 4] << 8 | data[off + 5] & 0xFF;
		// The array is sized exactly for header, four record bytes, shared block, frame bytes and
		// trailer, and pos tracks the write position.
		byte[] pngData = new byte[pngHeader.length + 4 + pixelDataLength
				+ pngDataLength + pngTrailer.length];
		System.arraycopy(pngHeader, 0, pngData, 0, pngHeader.length);
		pos += pngHeader.length;
		System.arraycopy(data, off + 8, pngData, pos, 4);
		pos += 4;
		System.arraycopy(data, 12 * data[0] + 3, pngData, pos,
				pixelDataLength);
		pos += pixelDataLength;
		// The frame's own bytes start at the position stored in its record, an absolute index into
		// data.
		System.arraycopy(data, (data[off + 2] << 8 | data[off + 3] & 0xFF),
				pngData, pos, pngDataLength);
		pos += pngDataLength;
		System.arraycopy(pngTrailer, 0, pngData, pos, pngTrailer.length);
		// frame width and height into the IHDR chunk
		pngData[19] = data[off];
		pngData[23] = data[off + 1];

		return Image.createImage(pngData, 0, pngData.length);
	}

	public final void drawFrame(Graphics g, int idx, int x, int y) {
		if (guard15 != ConstantTable.seeds[15])
			return;
		// Any exception thrown while building or drawing, such as an index past the images array,
		// ends the call silently.
		try {
			drawFrameAt(g, idx, x, y, 20, true);
			return;
		} catch (Exception e) {
			return;
		}
	}

	public final void drawImageFrame(Image image, Graphics g, int idx, int x,
			int y, int anchor) {
		if (guard15 != ConstantTable.seeds[15])
			return;
		if (!isFrameVisible(idx, x, y, 0, 0, width, height))
			return;
		int off = 12 * idx;
		g.drawImage(image, x + data[off + 7], y + data[off + 8],
				anchor);
	}

	public final void drawFrameAt(Graphics g, int idx, int x, int y, int anchor,
			boolean withOffsets) {
		if (guard17 != ConstantTable.seeds[17])
			return;
		// With withOffsets set, the frame is skipped unless it overlaps the 0..width, 0..height
		// area, and the record's signed offsets are added to x and y. Otherwise it is drawn at x
		// and y as given.
		if (withOffsets && !isFrameVisible(idx, x, y, 0, 0, width, height))
			return;
		Image image;

		if ((mode == 0) && (images[idx] != null)) {
			image = images[idx];
		} else {
			image = createFrameImage(idx);
		}

		if (withOffsets) {
			int off = 12 * idx;
			g.drawImage(image, x + data[off + 7], y + data[off + 8], anchor);
			return;
		}
		g.drawImage(image, x, y, anchor);
	}

	public final int getFrameCount() {
		if (guard17 != ConstantTable.seeds[17])
			return 0;
		return data[0];
	}

	// true if the frame overlaps the given rectangle
	public final boolean isFrameVisible(int idx, int x, int y, int vx1,
			int vy1, int vx2, int vy2) {
		if (guard17 != ConstantTable.seeds[17])
			return false;
		// Indexes at or beyond the frame count count as invisible before any record is read.
		if (idx >= data[0]) {
			return false;
		}
		int off = 12 * idx;
		byte offX = data[off + 7];
		byte offY = data[off + 8];

		// Example: x 100, offset -4 and width 20 span 96 to 116, which overlaps 0..240 since 96 <=
		// 240 and 116 > 0.
		return ((x + offX <= vx2)
				&& (y + offY <= vy2)
				&& (x + offX + (data[off + 1] & 0xFF) > vx1) && (y
				+ offY + (data[off + 2] & 0xFF) > vy1));
	}

	private static byte[] readAll(InputStream is) throws IOException {
		if (guard17 != ConstantTable.seeds[17])
			return null;
		int len = 0;
		// Because the buffer starts one byte past available(), a full buffer always triggers
		// growth. Each time it fills, it grows by 4096 bytes, until read returns -1.
		byte[] buf = new byte[is.available() + 1];
		int r;

		while ((r = is.read(buf, len, buf.length - len)) != -1) {
			len += r;
			if (len == buf.length) {
				byte[] tmp = new byte[buf.length + 4096];
				System.arraycopy(buf, 0, tmp, 0, len);
				buf = tmp;
			}
		}

		// The trimmed copy makes data.length equal the number of bytes read.
		byte[] ret = new byte[len];
		System.arraycopy(buf, 0, ret, 0, len);

		return ret;
	}

}
