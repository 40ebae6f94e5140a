/**
 * The entry point (1-based row of the map's start list) for the area set next by setArea.
 */
public final class Player {
	public static byte entryPoint;
}
