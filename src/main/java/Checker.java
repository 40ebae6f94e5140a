/**
 * Checks that play can resume after a menu: a scene is loaded and the party has a living leader.
 */
public final class Checker {
	public static boolean check() {
		return GameState.sceneName != null && GameState.party != null
				&& GameState.party[GameState.leaderIndex].stats[3] > 0;
	}
}
