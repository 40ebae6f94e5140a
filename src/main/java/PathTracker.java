import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Moves a wander target inside the bounds rectangle. period is the change period in ms and
 * seed the random seed; both have defaults when unset.
 */
public final class PathTracker {
	public Enemy owner;
	public long period = 1500L;
	public long seed = BattleCanvas.currentTimeMillisOrZero();
	public Point target;
	private Rect area;
	private Timer timer;

	public PathTracker(Rect area, Point origin) {
		this.area = area;
		this.target = origin;
	}

	public void start() {
		stop();
		final Random random = new Random(seed);
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				target = new Point(area.x + Math.abs(random.nextInt()) % Math.max(1, (int) area.width),
						area.y + Math.abs(random.nextInt()) % Math.max(1, (int) area.height));
			}
		}, period, period);
	}

	public void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
