/*
 * Exercises SimDriver, SimRunner and DemoObject against a Coherence cache held in this JVM,
 * steering each run through a temporary properties file whose path goes into the config.file
 * system property. Each test builds its driver through driver(), which writes that file, calls
 * init and empties the named cache, so entries left by earlier tests on a reused name don't count.
 * output() swaps System.out for a buffer so assertions can read what the code prints. The
 * properties set per test are cleared afterwards, so a config.which chosen in one test never leaks
 * into the next.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tangosol.net.NamedCache;
import com.tangosol.net.cache.NearCache;
import com.tangosol.util.ExternalizableHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the jobs on a cluster member of this JVM, which holds the data (see pom.xml).
 */
public class SimDriverTest {

	/**
	 * Unlike Runnable, run may throw checked exceptions, so lambdas calling main or init can be
	 * passed straight to output.
	 */
	interface Job {
		void run() throws Exception;
	}

	@AfterEach
	void clearProperties() {
		System.clearProperty("config.file");
		System.clearProperty("config.which");
	}

	static void useConfig(String config) throws Exception {
		Path file = Files.createTempFile("sim", ".properties");
		Files.writeString(file, config);
		System.setProperty("config.file", file.toString());
	}

	static SimDriver driver(String config) throws Exception {
		useConfig(config);
		SimDriver driver = new SimDriver();
		driver.init();
		driver.getDemoObjectCache().clear();
		return driver;
	}

	static DemoObject touched(String key, int touches) {
		DemoObject object = new DemoObject(key);
		object.setTouches(touches);
		return object;
	}

	static String output(Job job) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer at once, and the finally block restores
		// the real stream even when the job throws, so later tests still print normally.
		System.setOut(new PrintStream(buffer, true));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	void mainLoadsTheCacheAndRunsBothLoads() throws Exception {
		useConfig("runlength=1\nentries=30\nprefix=A,B\nquery.execute=true\ndebug=true\n");
		String out = output(() -> SimDriver.main(new String[0]));
		assertTrue(out.contains("Sim starting with cache name dist-orders"), out);
		assertTrue(out.contains("Key:A0000\n") && out.contains("Key:B0000\n"), out);
		// Thirty entries for each of the two prefixes give 60 lines, keys A0000 to A0029 and B0000
		// to B0029, each tagged with a location from 0 to 2.
		assertEquals(60, Pattern.compile("^Key \\([0-2]\\):[AB]00[0-2][0-9]$", Pattern.MULTILINE).matcher(out).results().count());
		// The expected location is the hash of the key's serialized form taken modulo 3; Math.abs
		// folds a negative remainder such as -2 into 2, so it stays in the range the pattern
		// allows.
		int location = Math.abs(ExternalizableHelper.toBinary("A0000").hashCode() % 3);
		assertTrue(out.contains("Key (" + location + "):A0000\n"), out);
		assertTrue(out.contains("Inserting key '"), out);
		assertTrue(out.contains("SimRuner completed"), out);
		assertTrue(out.contains("Query:processing [30] results."), out);
		assertTrue(out.contains("QueryRunner completed"), out);
	}

	@Test
	void simRunnerPutsTouchesBackInTheCache() throws Exception {
		SimDriver driver = driver("cachename=runner\nprefix=A\nentries=4\nrunlength=1\n");
		NamedCache cache = driver.getDemoObjectCache();
		for (int i = 0; i < 4; i++) {
			cache.put(String.format("A%04d", i), new DemoObject(String.format("A%04d", i)));
		}
		assertTrue(output(() -> new SimRunner(driver).run()).contains("SimRuner completed"));
		// The default cache is a near cache: read the stored copies, not the front's objects.
		Map stored = ((NearCache) cache).getBackCache();
		for (int i = 1; i < 4; i++) {
			assertTrue(((DemoObject) stored.get(String.format("A%04d", i))).getTouches() > 1);
		}
	}

	@Test
	void executeQueryFiltersByFirstPrefixAndTouches() throws Exception {
		SimDriver driver = driver("cachename=query\nprefix=A,B\nquery.execute=true\nquery.index=true\n"
				+ "query.print=true\nquery.count=2\n");
		NamedCache cache = driver.getDemoObjectCache();
		cache.put("A0001", touched("A0001", 1));
		cache.put("A0002", touched("A0002", 49));
		cache.put("A0003", touched("A0003", 50));
		cache.put("B0001", touched("B0001", 1));
		String out = output(() -> {
			driver.executeQuery();
			driver.executeQuery();
		});
		// Splitting with limit -1 keeps trailing empty parts, so two parts means the index message
		// appeared exactly once across both queries.
		assertEquals(2, out.split("Query:adding index", -1).length, out);
		assertTrue(out.contains("query repeated 2 times"), out);
		// Only A0001 (1 touch) and A0002 (49) pass: A0003 fails at 50 touches and B0001 carries
		// the second prefix.
		assertTrue(out.contains("Query:processing [2] results."), out);
		assertTrue(out.contains("Query:A0001 = ") && out.contains("Query:A0002 = "), out);
		assertFalse(out.contains("Query:A0003") || out.contains("Query:B0001"), out);

		SimDriver disabled = driver("cachename=query\nquery.execute=false\n");
		assertEquals("Query: skipping, disabled\n", output(disabled::executeQuery));
	}

	@Test
	void dumpCachePrintsHeadingAndEntriesInKeyOrder() throws Exception {
		// A driver that was never initialised has no cache, so the heading is followed by the null
		// notice.
		assertEquals("Before\ndumpCache demoObjectCache is null!\n",
				output(() -> new SimDriver().dumpCache("Before")));
		SimDriver driver = driver("cachename=dump\n");
		NamedCache cache = driver.getDemoObjectCache();
		cache.put("B0001", touched("B0001", 1));
		cache.put("A0002", touched("A0002", 1));
		cache.put("A0001", touched("A0001", 7));
		String[] lines = output(() -> driver.dumpCache("Dump")).split("\n");
		// The heading plus three entries, listed as A0001, A0002, B0001 although they were
		// inserted in another order.
		assertEquals(4, lines.length);
		assertEquals("Dump", lines[0]);
		assertTrue(lines[1].startsWith("A0001 = DemoObject [") && lines[1].endsWith("touches=7]"), lines[1]);
		assertTrue(lines[2].startsWith("A0002 = ") && lines[3].startsWith("B0001 = "));
	}

	@Test
	void initChoosesTheCacheName() throws Exception {
		// An explicit cachename wins even when a prefix is set.
		assertEquals("given", driver("cachename=given\ncachenameprefix=p-\n").getDemoObjectCache().getCacheName());
		assertEquals("orders", driver("cachename.ignoreprefix=true\n").getDemoObjectCache().getCacheName());
		// config.which picks the base name, to which cachenameprefix is prepended: 4 gives
		// addresses and 5 gives genericCache.
		System.setProperty("config.which", "4");
		assertEquals("p-addresses", driver("cachenameprefix=p-\n").getDemoObjectCache().getCacheName());
		System.setProperty("config.which", "5");
		assertEquals("p-genericCache", driver("cachenameprefix=p-\n").getDemoObjectCache().getCacheName());
		System.setProperty("config.which", "x");
		// A value that selects no name makes init fail with this message.
		Exception e = assertThrows(IllegalArgumentException.class, () -> driver(""));
		assertEquals("Initialization Failed", e.getMessage());
	}

	@Test
	void demoObjectsAreOrderedByKeyAlone() {
		// Touches play no part: 40 against 1 still orders by key, and equal keys compare as 0.
		assertTrue(touched("A0001", 40).compareTo(touched("B0001", 1)) < 0);
		assertEquals(0, touched("A0001", 40).compareTo(new DemoObject("A0001")));
	}
}
