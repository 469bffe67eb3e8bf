import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Loads records, images, package entries and animation data, draws animation frames, and holds
 * small text and rule helpers. Callers also named it Resources and GameUtil.
 *
 * Records: one RMS record store per key, the data in record 1. A string record (USR_PWD) is the
 * strings written one after another with DataOutputStream.writeUTF.
 *
 * File formats (all numbers big-endian, as DataInputStream reads them):
 * - .pkg package (man.pkg, mo.pkg, uiuse.pkg, uimenu.pkg): u16 entryCount, then per entry:
 *   name (writeUTF: u16 byte length + modified UTF-8), i32 size, size bytes of the file (a PNG).
 * - .pdat module table (short[]): u16 n, then n x s16. Four values per module: x, y, width,
 *   height of a rectangle in the sheet image; module k is values 4k..4k+3.
 * - .fdat frames (short[][]) and .mdat animations (short[][]): u16 rowCount, then per row: u16 n,
 *   then n x s16. A frame row is pieces of three values: module index, dx, dy (the piece's top
 *   left relative to the drawing point). An animation row lists frame indices, one per step.
 * - map blob (MapManager.mapBytes, from the server): stored as is; loadBytes(byte[]) returns it
 *   unchanged for TileMap.loadMapData.
 */
public final class ResourceLoader {
	/** Title menu entries, two characters each: start, register, network, help, credits, exit. */
	public static String[] menuLabels = {"\u5f00\u59cb", "\u6ce8\u518c", "\u7f51\u7edc", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"};

	private static Random rnd = new Random();

	/** The record stored under name, or null. */
	public static byte[] loadBytes(String name) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			return rs.getRecord(1);
		} catch (Exception e) {
			return null;
		} finally {
			close(rs);
		}
	}

	/** Replaces the record stored under name. */
	public static void saveBytes(byte[] data, String name) {
		deleteRecord(name);
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			rs.addRecord(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(rs);
		}
	}

	public static void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	private static void close(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/** The count strings stored under name, or null. */
	public static String[] loadRecord(String name, int count) {
		byte[] data = loadBytes(name);
		if (data == null) {
			return null;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			String[] values = new String[count];
			for (int i = 0; i < count; ++i) {
				values[i] = in.readUTF();
			}
			return values;
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveRecord(String[] values, String name) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < values.length; ++i) {
				out.writeUTF(values[i]);
			}
			saveBytes(bytes.toByteArray(), name);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The image at path in the jar, or null. */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	public static Image createImage(byte[] data) {
		if (data == null) {
			return null;
		}
		return Image.createImage(data, 0, data.length);
	}

	/** The entry called name in the package file pkg, or null. */
	public static byte[] readResource(String pkg, String name) {
		DataInputStream in = null;
		try {
			in = new DataInputStream(ResourceLoader.class.getResourceAsStream(pkg));
			int count = in.readUnsignedShort();
			for (int i = 0; i < count; ++i) {
				String entry = in.readUTF();
				int size = in.readInt();
				if (entry.equals(name)) {
					byte[] data = new byte[size];
					in.readFully(data);
					return data;
				}
				in.skipBytes(size);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
		return null;
	}

	/** The map blob is stored as is. */
	public static byte[] loadBytes(byte[] blob) {
		return blob;
	}

	public static short[] loadPaletteData(String path) {
		try {
			DataInputStream in = new DataInputStream(ResourceLoader.class.getResourceAsStream(path));
			short[] values = readShorts(in);
			in.close();
			return values;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static short[][] loadMeshData(String path) {
		try {
			DataInputStream in = new DataInputStream(ResourceLoader.class.getResourceAsStream(path));
			short[][] rows = new short[in.readUnsignedShort()][];
			for (int i = 0; i < rows.length; ++i) {
				rows[i] = readShorts(in);
			}
			in.close();
			return rows;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Same format as the .mdat; every caller passes 0 as the second argument, which is unused. */
	public static short[][] loadFrameData(String path, int unused) {
		return loadMeshData(path);
	}

	private static short[] readShorts(DataInputStream in) throws java.io.IOException {
		short[] values = new short[in.readUnsignedShort()];
		for (int i = 0; i < values.length; ++i) {
			values[i] = in.readShort();
		}
		return values;
	}

	/**
	 * Draws the pieces of frame (module, dx, dy) from the module rectangles at x, y. Mirrored, each
	 * piece is flipped and placed on the other side of x.
	 */
	public static void drawFrame(Image img, Graphics g, short[] frame, short[] modules, int x, int y, boolean mirror) {
		for (int i = 0; i + 2 < frame.length; i += 3) {
			int m = frame[i] << 2;
			int mx = modules[m];
			int my = modules[m + 1];
			int mw = modules[m + 2];
			int mh = modules[m + 3];
			int px = mirror ? x - frame[i + 1] - mw : x + frame[i + 1];
			int py = y + frame[i + 2];
			g.setClip(px, py, mw, mh);
			if (!mirror) {
				g.drawImage(img, px - mx, py - my, 20);
			} else {
				// In the mirrored sheet the module starts at width - mx - mw.
				GraphicsFactory.create(g).drawTransformed(img, px - (img.getWidth() - mx - mw), py - my, 20, 1);
			}
		}
		g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
	}

	/** Draws level in the digit frames of num.png (frame 2 + digit), from x to the right. */
	public static void drawLevelNumber(Graphics g, byte level, int x, int y) {
		String digits = String.valueOf(level);
		TileSprite font = GameScreen2.activePanel;
		for (int i = 0; i < digits.length(); ++i) {
			font.drawClippedFrame(g, x + font.frameWidth * i, y, digits.charAt(i) - '0' + 2, false);
		}
	}

	public static String[] split(String s, char separator) {
		return split(s, s.length(), separator);
	}

	/** Splits the first length characters of s at each separator. */
	public static String[] split(String s, int length, char separator) {
		Vector parts = new Vector();
		int start = 0;
		for (int i = 0; i < length; ++i) {
			if (s.charAt(i) == separator) {
				parts.addElement(s.substring(start, i));
				start = i + 1;
			}
		}
		parts.addElement(s.substring(start, length));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** 0 to n - 1. */
	public static int random(int n) {
		return rnd.nextInt(n);
	}

	/**
	 * A name is 1 to maxLength Chinese characters, letters or digits. With a form, a bad name shows
	 * an alert that returns to it.
	 */
	public static boolean validateName(String s, byte maxLength, Form form) {
		boolean valid = s != null && s.length() > 0 && s.length() <= maxLength;
		for (int i = 0; valid && i < s.length(); ++i) {
			char c = s.charAt(i);
			valid = c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '\u4e00' && c <= '\u9fa5';
		}
		if (!valid && form != null) {
			Alert alert = new Alert("\u63d0\u793a", new StringBuffer().append("\u540d\u5b57\u987b\u4e3a1\u81f3").append(maxLength).append("\u4e2a\u6c49\u5b57\u3001\u5b57\u6bcd\u6216\u6570\u5b57").toString(), null, AlertType.ERROR);
			GameScreen2.instance.midlet.display.setCurrent(alert, form);
		}
		return valid;
	}

	/**
	 * May a attack b: monsters and the others are enemies; two players are when they are of other
	 * realms (tier) or one is the other's linked (duel) object. NPCs and objects are nobody's.
	 */
	public static boolean isHostile(GameObj a, GameObj b) {
		if (a == b || a.kind == 3 || a.kind == 5 || b.kind == 3 || b.kind == 5) {
			return false;
		}
		if (a.kind == 2 || b.kind == 2) {
			return a.kind != b.kind;
		}
		return a.tier != b.tier || a.linked == b || b.linked == a;
	}
}
