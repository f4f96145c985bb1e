/*
 * Holds one NPC's thirteen combat values as public ints; clone builds a fresh instance from all of
 * them, and toString labels the definition in lists by looking up its npcId in the names table of
 * c.
 */
package application.a;

/**
 * One NPC combat definition, in the field order of the unpacked record line and of the packed
 * record.
 */
public class a {

	public int m, a, b, c_2, d, e, f, g, h, i, j, k, l;

	public a(int npcId, int hitpoints, int attackAnim, int defenceAnim, int deathAnim, int attackDelay,
			int deathDelay, int respawnDelay, int maxHit, int attackStyle, int attackGfx, int attackProjectile,
			int agressivenessType) {
		m = npcId;
		a = hitpoints;
		b = attackAnim;
		c_2 = defenceAnim;
		d = deathAnim;
		e = attackDelay;
		f = deathDelay;
		g = respawnDelay;
		h = maxHit;
		i = attackStyle;
		j = attackGfx;
		k = attackProjectile;
		l = agressivenessType;
	}

	@Override
	public Object clone() {
		return new a(m, a, b, c_2, d, e, f, g, h, i, j, k, l);
	}

	/**
	 * The NPC's name from the names table, or "Unknown".
	 */
	public String a() {
		return c.a(m);
	}

	/**
	 * Gives the list text, such as "20 - Goblin", or "11 - Unknown" for an id with no name.
	 */
	@Override
	public String toString() {
		return m + " - " + a();
	}
}
