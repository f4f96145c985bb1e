/*
 * Fills a static id-to-name map from the names file, which definitions use for their labels; a
 * missing file leaves the map empty, so every label says Unknown.
 */
package application.a;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The NPC names table, read from data/npcs/npcNames.txt: one "npcId - name" a line.
 */
public class c {

	private static final Map<Integer, String> names = new HashMap<Integer, String>();

	public static void a() throws IOException {
		names.clear();
		File namesFile = new File("data/npcs/npcNames.txt");
		if (!namesFile.exists()) {
			return;
		}
		for (String[] parts : b.records(namesFile)) {
			// A repeated id keeps the last name read.
			names.put(Integer.valueOf(parts[0].trim()), parts[1].trim());
		}
	}

	static String a(int npcId) {
		return names.getOrDefault(npcId, "Unknown");
	}
}
