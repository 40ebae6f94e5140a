/**
 * Loads an .ani file whose images live under basePath.
 */
public final class TileLoader {
	public static AnimationSet loadAnimation(String aniPath, String basePath) {
		AnimationSet set = new AnimationSet(aniPath);
		set.setBasePath(basePath);
		return set;
	}
}
