import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Build-time packer, run by Maven before the resources are copied: reads the readable sources in
 * this folder and writes the game's data files, its blank placeholder art and its placeholder
 * music into the class output folder.
 *
 * Usage: java Pack.java <source folder> <output folder>
 */
public class Pack {
	static final int STAGES = 49;
	static final int ACTORS = 58;
	static final int TILES = 80;

	static File out;
	static Map<String, int[]> images = new TreeMap<>();

	public static void main(String[] args) throws Exception {
		File src = new File(args[0]);
		out = new File(args[1]);
		out.mkdirs();
		// Images go first: packImages records the sizes that tile() reads for the tile tables and
		// the actors.
		packImages(new File(src, "images.txt"));
		packActors(new File(src, "actors.txt"));
		packMaps(new File(src, "maps.txt"));
		packScenes(new File(src, "scenes.txt"));
		packText(new File(src, "text.txt"));
		for (String name : new String[] {"logo", "title", "fight", "op", "city", "defent"}) {
			// The seed is the name's length, so title and fight (5) share a tune, as do logo and
			// city (4).
			writeMidi(name, name.length());
		}
	}

	/** Lines of a source, without comments and blank lines, split on white space. */
	static List<String[]> lines(File file) throws IOException {
		List<String[]> result = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#")) {
				result.add(line.split("\\s+"));
			}
		}
		return result;
	}

	static int[] ints(String[] words, int from) {
		int[] values = new int[words.length - from];
		for (int i = 0; i < values.length; i++) {
			values[i] = Integer.parseInt(words[from + i]);
		}
		return values;
	}

	/** One entry container: u16 entry count, u32 end offsets after the table, then the entries. */
	static void writeContainer(String name, List<byte[]> entries) throws IOException {
		DataOutputStream data = new DataOutputStream(new FileOutputStream(new File(out, name)));
		// End offsets count from the first entry byte, not the file start. Entries of 3 and 5
		// bytes give 3 and 8, and the data begins after 2 + 4 × count header bytes.
		data.writeShort(entries.size());
		int end = 0;
		for (byte[] entry : entries) {
			end += entry.length;
			data.writeInt(end);
		}
		for (byte[] entry : entries) {
			data.write(entry);
		}
		data.close();
	}

	static void writeSingle(String name, ByteArrayOutputStream bytes) throws IOException {
		List<byte[]> entries = new ArrayList<>();
		entries.add(bytes.toByteArray());
		writeContainer(name, entries);
	}

	/** images.txt: name width height rrggbb; every image is one flat colour. */
	static void packImages(File file) throws IOException {
		for (String[] w : lines(file)) {
			int width = Integer.parseInt(w[1]);
			int height = Integer.parseInt(w[2]);
			images.put(w[0], new int[] {width, height});
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			int colour = Integer.parseInt(w[3], 16);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					image.setRGB(x, y, colour);
				}
			}
			ImageIO.write(image, "png", new File(out, w[0]));
		}
		// Tile image i is the file /i<i>.png with no palette chunk; model i is its whole area.
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		ByteArrayOutputStream models = new ByteArrayOutputStream();
		DataOutputStream tableData = new DataOutputStream(table);
		DataOutputStream modelData = new DataOutputStream(models);
		tableData.writeShort(TILES);
		modelData.writeShort(TILES);
		// The loop starts at tile 0, so images.txt must list i0.png to i79.png, even though a map
		// cell of 0 draws nothing.
		for (int i = 0; i < TILES; i++) {
			int[] size = tile(i);
			// For TILES 80 the largest value, 79 << 8 = 20224, still fits the signed short.
			tableData.writeShort(i << 8);
			modelData.writeShort(1);
			modelData.writeShort(0);
			modelData.writeShort(0);
			modelData.writeShort(size[0]);
			modelData.writeShort(size[1]);
		}
		tableData.writeShort(0);
		writeSingle("img.bin", table);
		writeSingle("mod.bin", models);
	}

	static int[] tile(int i) {
		int[] size = images.get("i" + i + ".png");
		if (size == null) {
			throw new IllegalStateException("images.txt lacks tile i" + i + ".png");
		}
		return size;
	}

	/**
	 * actors.txt: actor tile anchor actions steps. The anchor places the tile around the
	 * element's position: b bottom centre (feet), c centre, t top left. Each actor has two
	 * modules, the tile and the tile raised by 2 px, and each action alternates them step by
	 * step. An actor with no line is empty and draws nothing.
	 */
	static void packActors(File file) throws IOException {
		Map<Integer, String[]> specs = new TreeMap<>();
		for (String[] w : lines(file)) {
			// A repeated actor id keeps its last line; ids of ACTORS or more are never written.
			specs.put(Integer.parseInt(w[0]), w);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		for (int actor = 0; actor < ACTORS; actor++) {
			ByteArrayOutputStream one = new ByteArrayOutputStream();
			DataOutputStream sprite = new DataOutputStream(one);
			String[] w = specs.get(actor);
			if (w == null) {
				sprite.writeByte(0);
				sprite.writeShort(0);
				sprite.writeShort(0);
			} else {
				int tile = Integer.parseInt(w[1]);
				int[] size = tile(tile);
				// For a 32 × 48 tile, anchor b gives left -16, top -48; c gives -16, -24; t gives
				// 0, 0. Any other letter centres across with top 0.
				int left = w[2].equals("t") ? 0 : -size[0] / 2;
				int top = w[2].equals("b") ? -size[1] : (w[2].equals("c") ? -size[1] / 2 : 0);
				sprite.writeByte(1);
				sprite.writeShort(tile);
				sprite.writeShort(tile);
				sprite.writeShort(2);
				for (int module = 0; module < 2; module++) {
					int y = top - module * 2;
					sprite.writeByte(1);
					for (int value : new int[] {0, 0, 0, left, y}) {
						sprite.writeShort(value);
					}
					sprite.write(new byte[4]);
					for (int value : new int[] {left, y, left + size[0], y + size[1]}) {
						sprite.writeShort(value);
					}
					sprite.write(new byte[4]);
				}
				int actions = Integer.parseInt(w[3]);
				int steps = Integer.parseInt(w[4]);
				sprite.writeShort(actions);
				for (int action = 0; action < actions; action++) {
					sprite.writeByte(steps);
					for (int step = 0; step < steps; step++) {
						// Steps show module 0, then 1, the raised one, then 0 again.
						sprite.writeShort(step % 2);
						sprite.writeShort(1);
					}
					sprite.write(new byte[7]);
				}
			}
			// Each actor is prefixed with its byte length; the whole table is one entry.
			data.writeInt(one.size());
			data.write(one.toByteArray());
		}
		writeSingle("anim.bin", bytes);
	}

	/**
	 * maps.txt: "map id columns rows tileWidth tileHeight", then one line per row, one character
	 * per cell: '.' is empty, a base-36 digit is that tile image.
	 */
	static void packMaps(File file) throws IOException {
		List<byte[]> entries = new ArrayList<>();
		ByteArrayOutputStream bytes = null;
		for (String[] w : lines(file)) {
			if (w[0].equals("map")) {
				bytes = new ByteArrayOutputStream();
				entries.add(null);
				DataOutputStream data = new DataOutputStream(bytes);
				int[] v = ints(w, 1);
				data.writeShort(v[0]);
				data.writeShort(v[1]);
				data.writeShort(v[2]);
				data.writeByte(v[3]);
				data.writeByte(v[4]);
			} else {
				// Each row line must hold exactly columns characters, and rows such lines must
				// follow their header: Camera.load reads columns × rows cells with nothing between
				// them.
				for (char c : w[0].toCharArray()) {
					// Base 36: '1' is tile 1, 'a' 10, 'z' 35, so maps reach only tiles 1 to 35;
					// '0' gives 0, empty like '.'.
					bytes.write(c == '.' ? 0 : Character.digit(c, 36));
				}
			}
			// Storing after every line leaves the latest map complete without a flush at the end.
			entries.set(entries.size() - 1, bytes.toByteArray());
		}
		writeContainer("map.bin", entries);
	}

	/**
	 * scenes.txt: "stage a[-b] map m" starts the scene of stages a to b (a later block replaces
	 * an earlier one for its stages), then one record a line: type subType flags action x y
	 * activationLeft activationRight life power value0 value1. Writes scn.bin and addi.bin.
	 */
	static void packScenes(File file) throws IOException {
		byte[][] scenes = new byte[STAGES][];
		int[] maps = new int[STAGES];
		List<int[]> records = new ArrayList<>();
		// Records before the first stage line land in the empty range 0 to -1 and are dropped.
		int first = 0;
		int last = -1;
		List<String[]> all = lines(file);
		// The added stage line only flushes the last real block; its own range has no records
		// after it, so nothing of it is stored as a scene.
		all.add(new String[] {"stage", "0", "map", "0"});
		for (String[] w : all) {
			if (w[0].equals("stage")) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream data = new DataOutputStream(bytes);
				data.writeShort(records.size());
				for (int[] r : records) {
					// 24 counts the bytes after this length, four bytes and ten shorts. Element
					// reads type at +2, flags at +4, x at +6, life at +18 and the values at +22
					// and +24.
					data.writeShort(24);
					data.writeByte(r[0]);
					data.writeByte(r[1]);
					data.writeByte(r[2]);
					data.writeByte(r[3]);
					for (int value : new int[] {r[4], r[5], r[6], 0, r[7], 0, r[8], r[9], r[10], r[11]}) {
						data.writeShort(value);
					}
				}
				for (int stage = first; stage <= last; stage++) {
					scenes[stage] = bytes.toByteArray();
				}
				String[] range = w[1].split("-");
				first = Integer.parseInt(range[0]);
				// A single stage "a" has no dash, so first and last are both a.
				last = Integer.parseInt(range[range.length - 1]);
				for (int stage = first; stage <= last; stage++) {
					maps[stage] = Integer.parseInt(w[3]);
				}
				records.clear();
			} else {
				records.add(ints(w, 0));
			}
		}
		List<byte[]> entries = new ArrayList<>();
		ByteArrayOutputStream addi = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(addi);
		data.writeByte(STAGES);
		data.writeByte(2);
		data.writeByte(1);
		for (int stage = 0; stage < STAGES; stage++) {
			if (scenes[stage] == null) {
				throw new IllegalStateException("scenes.txt lacks stage " + stage);
			}
			entries.add(scenes[stage]);
			// Every stage keeps all tile images and all actors.
			data.writeLong(-1L);
			// Shift counts on a long are taken mod 64, so these masks hold only while TILES is 64
			// to 127 and ACTORS under 64. With 80 tiles this long is 0xFFFF, tiles 64 to 79; with
			// 58 actors the next has bits 0 to 57 set.
			data.writeLong((1L << (TILES - 64)) - 1);
			data.writeLong((1L << ACTORS) - 1);
			data.writeByte(maps[stage]);
		}
		writeContainer("scn.bin", entries);
		writeSingle("addi.bin", addi);
	}

	/**
	 * text.txt: "id text" lines with ids counting up from 0; "\n" in a text is a line break.
	 */
	static void packText(File file) throws IOException {
		List<String> texts = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			int space = line.indexOf(' ');
			// Ids must run 0, 1, 2 with no gap, and each line needs a space after its id. The "#"
			// test sees the untrimmed line, so an indented comment is read as a text.
			if (Integer.parseInt(line.substring(0, space)) != texts.size()) {
				throw new IllegalStateException("text.txt: id out of order at " + line);
			}
			texts.add(line.substring(space + 1).replace("\\n", "\n"));
		}
		DataOutputStream data = new DataOutputStream(new FileOutputStream(new File(out, "txt.lang")));
		data.writeShort(texts.size());
		for (String text : texts) {
			// writeUTF stores modified UTF-8 after a u16 byte length, so one text can take at most
			// 65535 encoded bytes.
			data.writeUTF(text);
		}
		data.close();
	}

	/** A short placeholder tune: a few notes rising from a pitch that differs per file. */
	static void writeMidi(String name, int seed) throws Exception {
		// 4 ticks a quarter note: a note starts each beat and stops a tick before the next. Seed
		// 6, "defent", plays 66, 68, 70, 72.
		Sequence sequence = new Sequence(Sequence.PPQ, 4);
		Track track = sequence.createTrack();
		for (int i = 0; i < 4; i++) {
			int note = 60 + seed + i * 2;
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 80), i * 4));
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), i * 4 + 3));
		}
		MidiSystem.write(sequence, 0, new File(out, name + ".mid"));
	}
}
