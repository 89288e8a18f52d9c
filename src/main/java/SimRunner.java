/*
 * Simulates cache traffic on its own thread until the run length passes. Every 10 ms it builds a
 * random key from the driver's prefixes and entry count and reads it from the shared cache. On a
 * hit it increments the object's touches and puts it back; on a miss it only counts the miss.
 */
import java.util.Random;

public class SimRunner implements Runnable {

	SimDriver parent = null;
	Random rn = new Random();

	public SimRunner(SimDriver parent) {
		this.parent = parent;
	}

	String getPossibleKey() {
		int entries = parent.getEntries();
		String prefix = getRandomPrefix();
		// With 3000 entries the suffix falls in 1..2999 and is padded to four digits, e.g.
		// "B0042".
		int suffix = rand(1, entries - 1);
		String key = String.format("%s%04d", prefix, suffix);

		return key;
	}

	String getRandomPrefix() {
		String[] sa = parent.getPrefixs();
		if (sa.length == 1)
			return sa[0];
		int b = rand(0, sa.length - 1);

		return sa[b];
	}

	@Override
	public void run() {

		System.out.println("SimRunner started");
		long runlength = this.parent.getRunlength();
		long start = System.currentTimeMillis();
		int counter = 0;
		int miss = 0;
		while (true) {
			String key = getPossibleKey();
			Object o = parent.getDemoObjectCache().get(key);
			if (o != null) {
				DemoObject demoObject = (DemoObject) o;
				demoObject.incrementTouches();
				// The put writes the raised touch count back under the same key so later reads and
				// queries see it.
				parent.getDemoObjectCache().put(key, demoObject);
			} else {
				miss++;
				// Only every 100th miss is logged, to keep output short.
				if(miss % 100 ==0) {
					System.out.println("Did not find key '"+key+"'");
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e1) {
			}

			counter++;

			if (counter % 100 == 0) {
				System.out.print("*");
			}
			long elapsed = System.currentTimeMillis() - start;
			if (elapsed >= runlength) {
				System.out.println("\n\nSimRuner completed");
				break;
			}

		}
	}

	private int rand(int lo, int hi) {
		int n = hi - lo + 1;
		// The absolute remainder lies in 0..n-1, so the result stays within lo..hi inclusive;
		// rand(0, 2) yields 0, 1 or 2.
		int i = rn.nextInt() % n;
		if (i < 0)
			i = -i;
		return lo + i;
	}
}
