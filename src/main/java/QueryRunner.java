/*
 * Calls SimDriver.executeQuery again and again on its own thread, sleeping 500 to 1000 ms between
 * calls, until the driver's run length in milliseconds has passed.
 */
import java.util.Random;

public class QueryRunner implements Runnable {

	SimDriver parent = null;
	Random rn = new Random();

	public QueryRunner(SimDriver parent) {
		this.parent = parent;
	}

	@Override
	public void run() {

		System.out.println("\n\nQueryRunner started\n");
		
		
		long runlength = this.parent.getRunlength();
		long start = System.currentTimeMillis();
		
		while (true) {
			parent.executeQuery();
			int pause = rand(500,1000);
			try {
				Thread.sleep(pause);
			} catch (InterruptedException e1) {
			}

			// The time is checked after the pause, so at least one query runs and the last one may
			// end a little past the run length.
			long elapsed = System.currentTimeMillis() - start;
			if (elapsed >= runlength) {
				System.out.println("\n\nQueryRunner completed\n\n"  );
				break;
			}

		}
	}
	private int rand(int lo, int hi) {
		int n = hi - lo + 1;
		int i = rn.nextInt() % n;
		if (i < 0)
			i = -i;
		return lo + i;
	}
}
