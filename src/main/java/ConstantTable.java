/**
 * The table the integrity guards are compared with. Entry N is the value of the guard compared
 * with index N: 0-7 GameScreen.guard0-guard7, 8-13 GameMap.guard8-guard13, 14-17
 * SpriteSheet.guard14-guard17, 18 ItemBar.guardA and 19 ItemBar.guardB.
 */
public final class ConstantTable {
	public static final int[] seeds = {28076, 21347, 55742, 3933, 28076, 38435, 20383, 36962, 36962, 26906, 38485, 2062,
			38435, 23269, 25329, 3933, 4677, 52356, 38485, 60267};
}
