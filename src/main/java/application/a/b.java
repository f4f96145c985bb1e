/*
 * Loads NPC combat definitions into one static list that the rest of the program reads and edits
 * in place through b(). a() empties the list, then fills it from the unpacked text file when that
 * exists, else from the packed binary file; with neither, the list stays empty. records() is the
 * line reader for these text files and for the names table of c.
 */
package application.a;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The definitions files and the one list they are read into.
 */
public class b {

	public static File a = new File("data/npcs/packedCombatDefinitions.ncd");

	public static File b = new File("data/npcs/unpackedCombatDefinitionsList.txt");

	private static final List<a> definitions = new ArrayList<a>();

	/**
	 * A style or aggressiveness word is stored as its index in these lists, so MELEE is 0 and
	 * AGRESSIVE is 1.
	 */
	private static final List<String> ATTACK_STYLES = Arrays.asList("MELEE", "RANGE", "MAGE", "SPECIAL", "SPECIAL2");

	private static final List<String> AGRESSIVENESS_TYPES = Arrays.asList("PASSIVE", "AGRESSIVE");

	public static List<a> b() {
		return definitions;
	}

	/**
	 * Replaces the list with the unpacked file's definitions where it exists, else the packed
	 * file's.
	 */
	public static void a() {
		definitions.clear();
		try {
			if (b.exists()) {
				readUnpacked();
			} else if (a.exists()) {
				readPacked();
			}
		} catch (IOException e) {
			// A read error is only printed; definitions read before it stay in the list.
			e.printStackTrace();
		}
	}

	/**
	 * The "npcId - rest" lines of a file, split in two; "//" lines and blank lines are skipped.
	 */
	static List<String[]> records(File file) throws IOException {
		List<String[]> records = new ArrayList<String[]>();
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.trim().isEmpty() && !line.startsWith("//")) {
					// The limit 2 splits at the first " - " only, so "20 - 1 -1 0 ..." gives "20"
					// and "1 -1 0 ...", with the "-1" values untouched.
					records.add(line.split(" - ", 2));
				}
			}
		}
		return records;
	}

	private static void readUnpacked() throws IOException {
		for (String[] parts : records(b)) {
			// An empty agressivenessType is kept by the limit -1 and read as index -1.
			String[] v = parts[1].split(" ", -1);
			// Twelve space-separated values follow the id; v[8] and v[11] are words looked up by
			// index, where an unknown word gives -1.
			definitions.add(new a(Integer.parseInt(parts[0]), Integer.parseInt(v[0]), Integer.parseInt(v[1]),
					Integer.parseInt(v[2]), Integer.parseInt(v[3]), Integer.parseInt(v[4]), Integer.parseInt(v[5]),
					Integer.parseInt(v[6]), Integer.parseInt(v[7]), ATTACK_STYLES.indexOf(v[8]),
					Integer.parseInt(v[9]), Integer.parseInt(v[10]), AGRESSIVENESS_TYPES.indexOf(v[11])));
		}
	}

	private static void readPacked() throws IOException {
		// Big-endian 24-byte records with no header, as writePacked writes them.
		ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(a.toPath()));
		// Each record is five shorts, two bytes, an int, a short, a byte, two shorts and a byte;
		// fewer than 24 trailing bytes are ignored.
		while (buffer.remaining() >= 24) {
			// Java evaluates arguments left to right, so the reads fill the constructor in field
			// order; shorts and bytes are sign-extended, so a stored -1 reads back as -1.
			definitions.add(new a(buffer.getShort(), buffer.getShort(), buffer.getShort(), buffer.getShort(),
					buffer.getShort(), buffer.get(), buffer.get(), buffer.getInt(), buffer.getShort(), buffer.get(),
					buffer.getShort(), buffer.getShort(), buffer.get()));
		}
	}
}
