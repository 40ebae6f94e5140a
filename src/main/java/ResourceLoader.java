import java.util.Hashtable;

/**
 * Battle animations, cached by path (each set keeps its images) until the battle ends.
 */
public final class ResourceLoader {
	//路径 -> AnimationSet；战斗结束时置null
	public static Hashtable cache;

	/** A bare name (no '/') is taken from dir; images come from dir. level is unused. */
	public static AnimationSet loadAnimation(String name, String dir, int level) {
		String path = name.indexOf('/') < 0 ? dir + name : name;
		if (cache == null) {
			cache = new Hashtable();
		}
		AnimationSet set = (AnimationSet) cache.get(path);
		if (set == null) {
			cache.put(path, set = TileLoader.loadAnimation(path, dir));
		}
		return set;
	}
}
