/*
 * Loads settings from a properties file, opens one named cache and fills it with DemoObject values
 * under generated keys. It then runs a SimRunner thread that updates touch counts and, when
 * enabled, a QueryRunner thread that filters the cache again and again. Both runners share this
 * driver for settings and the cache reference. Call init before generateKeys and generateKeys
 * before generateObjects, since each step reads state set by the one before. Most getters re-read
 * the properties on each call, so values come from the file loaded in init or from built-in
 * defaults.
 */
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.util.Binary;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.QueryHelper;
import com.tangosol.util.extractor.ReflectionExtractor;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SimDriver {
	private Properties props = new Properties();
	/**
	 * Maps each prefix, as written in the prefix setting, to its generated keys; filled by
	 * generateKeys and read by printKeys and generateObjects.
	 */
	Map<String, ArrayList<String>> keys = new HashMap<String, ArrayList<String>>();
	/**
	 * Stays null until init succeeds; the runners reach it through getDemoObjectCache.
	 */
	NamedCache demoObjectCache = null;
	/**
	 * Indexed by the config.which system property to pick a cache name when no explicit cachename
	 * is set.
	 */
	private String[] cacheNames={"orders","items","lines","customers","addresses"};
	private int configWhich=0;
	private boolean debug = Boolean.valueOf(props.getProperty(
			"debug", "false"));
	
	public Properties getProps() {
		return props;
	}

	public NamedCache getDemoObjectCache() {
		return demoObjectCache;
	}


	public void init() throws Exception {
		InputStream is = null;
		try {
			// The file path and the cache selector come from JVM system properties, not from the
			// file.
			String propFile = System.getProperty("config.file","./config.properties");
			String which = System.getProperty("config.which","0");
			this.configWhich = Integer.valueOf(which).intValue();
			if(propFile != null) {
				System.out.println("Running using config property "+propFile);
				
			}
			// A missing or unreadable file is swallowed here, leaving the stream null so the
			// defaults message is printed and every getter falls back to its default.
			try {
				is = new FileInputStream(propFile);
				props.load(is);
			} catch (Exception e) {
			}

			if (is == null) {
				System.out.println("\nconfig.properties not found in this dir. Alternate location can be specified with a -Dconfig.file");
				System.out.println("Using defaults ..");
			}
		} catch (Exception e) {
			// Reached when config.which is not an integer, because Integer.valueOf throws before
			// the file is opened.
			throw new IllegalArgumentException("Initialization Failed", e);
		} finally {
			if (is != null)
				is.close();
		}
		// An explicit cachename is used as is, with no prefix. Otherwise the name is the prefix
		// plus the selected base name: default prefix "dist-" with config.which 1 gives
		// "dist-items", while 7 gives "dist-genericCache".
		String prefix  =this.getCacheNamePrefix();
		String cacheName = this.getCommonCacheName();
		if(cacheName==null) {
			if(this.configWhich<cacheNames.length) {
				cacheName = prefix+cacheNames[configWhich];
			} else {
				cacheName = prefix+"genericCache";
			}
		}
		this.demoObjectCache = CacheFactory.getCache(cacheName);
		
		System.out.println("\n\n Sim starting with cache name "+cacheName+"\n\n");
		return;
	}
	public String getCommonCacheName() {
		return props.getProperty("cachename",null);
	}
	
	public boolean isIgnorePrefix() {
		String ignorePrefix = props.getProperty("cachename.ignoreprefix", "false");
		return Boolean.valueOf(ignorePrefix);
	}
	public String getCacheNamePrefix() {
		// cachename.ignoreprefix=true yields an empty prefix, so the bare base name is used.
		if(this.isIgnorePrefix()) return "";
		String cacheNamePrefix = props.getProperty("cachenameprefix", "dist-");
		return cacheNamePrefix;
	}

	public String[] getPrefixs() {
		// Splits on commas with no trimming, so "A, B" yields "A" and " B".
		String prefixStr = props.getProperty("prefix", "A,B,C");
		return prefixStr.split(",");
	}

	public int getEntries() {
		String entriesStr = props.getProperty("entries", "3000");
		return Integer.valueOf(entriesStr).intValue();
	}
	public int getRunlength() {
		String sRunlength = props.getProperty("runlength", "60");
		// runlength is given in seconds and returned in milliseconds; the default 60 becomes
		// 60000.
		return Integer.valueOf(sRunlength).intValue()*1000;

	}
	public int getConfigWhich() {
		// Re-reads the system property and overwrites the value stored by init.
		String s = System.getProperty("config.which","0");
		this.configWhich = Integer.valueOf(s).intValue();
		return configWhich;
	}
	public int getSlowProcessorDelay() {
		String s = props.getProperty("slowprocessor.delay","0");
		return Integer.valueOf(s).intValue();

	}
	public boolean getRandomCrash() {
		String s = props.getProperty("randomCrash","false");
		return Boolean.valueOf(s).booleanValue();

	}

	public int getpCount() {
		// Used as the modulus in printKeys; a value of 0 would make that modulo throw
		// ArithmeticException.
		String s = props.getProperty("count","3");
		return Integer.valueOf(s).intValue();

	}
	

	
	public boolean doQuery() {
		String s = props.getProperty("query.execute", "false");
		return Boolean.valueOf(s).booleanValue();
	}
	public boolean doQueryWithIndex() {
		String s = props.getProperty("query.index", "false");
		return Boolean.valueOf(s).booleanValue();
	}

	
	public boolean doQueryPrintResults() {
		String s = props.getProperty("query.print", "false");
		return Boolean.valueOf(s).booleanValue();
	}
	public int getQueryCount() {
		String s = props.getProperty("query.count", "1");
		return Integer.valueOf(s).intValue();

	}
	public boolean isDebug() {
		String s = props.getProperty("debug", "false");
		return Boolean.valueOf(s).booleanValue();

	}
	
	
	/**
	 * Both fields persist across executeQuery calls, which QueryRunner makes from its own thread.
	 * The total sums the execute times of every run, and the flag limits index creation to the
	 * first indexed run.
	 */
	private int totalElapsedExecute = 0;
	private boolean indexed = false; 
	/**
	 * Builds a filter from the first prefix and a touches range and runs it query.count times
	 * against the cache. It logs timing for the index step, the executions and the whole call, and
	 * can print the result entries.
	 */
	public void executeQuery() {
		// The five S letters pad milliseconds to five digits, so 123 ms prints as 00123.
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSSSS");
		long enter = System.currentTimeMillis();
		long indexStart = -1;
		long indexEnd = -1;
		long executeStart = -1;
		long executeEnd = -1;
		long elapsed = 0;
		long end = 0;
		if(!doQuery()) {
			System.out.println("Query: skipping, disabled");
			return;
		}
		String enterStr = df.format(new Date(enter));
		System.out.println("Query:Executing query started at "+enterStr + ".");
		
		// Indexes on getKey and getTouches are added once per driver because the flag is set
		// afterwards; the true argument requests ordered indexes.
		if (this.doQueryWithIndex() && !this.indexed) {
			indexStart= System.currentTimeMillis();
			System.out.println(" Query:adding index at "+df.format(new Date(indexStart)) + ".");
			demoObjectCache.addIndex(new ReflectionExtractor("getKey"), true, null);
			demoObjectCache.addIndex(new ReflectionExtractor("getTouches"), true, null);
			indexEnd= System.currentTimeMillis();
			elapsed = indexEnd-indexStart;
			System.out.println("Query: indexes completed at "+df.format(new Date(indexEnd)) + ".");
			
			System.out.println("Query: index elapsed time = "+elapsed+"ms.");

			this.indexed = true;
		}

		// With the default prefixes the filter reads key LIKE "A%" and (touches > 0 and touches <
		// 50), so only first-prefix keys touched 1 to 49 times match.
		String fStr = "(touches >  0 and touches < 50) ";
		String[] prefixArray = this.getPrefixs();
		if(prefixArray.length>0) {
			String prefix = "key LIKE \""+prefixArray[0]+"%\"";
			fStr = prefix + " and "+ fStr;
		}
		executeStart  = System.currentTimeMillis();
		System.out.println("Query:Execute query '"+fStr+"' started at "+df.format(new Date(executeStart)) + ".");
		Filter f = QueryHelper.createFilter(fStr);
		Set results = null;
		// Only the last repetition's result set is kept, while the measured time covers all
		// repetitions. With query.count 0 the loop is skipped and results stays null, reported as
		// 0 results.
		for(int ii=0;ii<this.getQueryCount();ii++) {
			results = demoObjectCache.entrySet(f);
		}
		executeEnd  = System.currentTimeMillis();
		System.out.println("Query:Execute query completed at "+df.format(new Date(executeEnd)) + ".");

		elapsed = executeEnd-executeStart;
		System.out.println("Query: execute elapsed time = "+elapsed+"ms.");
		this.totalElapsedExecute=this.totalElapsedExecute + (int)elapsed;
		System.out.println("Query: execute overall elapsed time = "+this.totalElapsedExecute+"ms.");
		
		end = System.currentTimeMillis();
		System.out.println("Query:execute completed at "+df.format(new Date(end)) + " for "+Long.toString(end-enter)+" elapsed MS with"+(this.doQueryWithIndex()?"":"out")+ " index, query repeated "+this.getQueryCount()+" times.");
		
		int resultSize = (results==null)?0:results.size();
		System.out.println("Query:processing [" + resultSize+ "] results.");
		
		if(this.doQueryPrintResults() && results != null) {
			for (Iterator iterator = results.iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				System.out.println("Query:"+ entry.getKey() + " = "+entry.getValue());
			}
	
		}
		// all done with the query.
		
	}
	
	
	/**
	 * For each prefix, creates entries keys made of the upper-cased prefix and a zero-padded
	 * four-digit index: prefix "b" and index 7 give "B0007", and an index of 10000 or more gets
	 * five digits. A repeated prefix replaces its earlier list.
	 */
	public void generateKeys() throws Exception {

		String prefixStr = props.getProperty("prefix", "A,B,C");
		String entriesStr = props.getProperty("entries", "3000");
		int entries = Integer.valueOf(entriesStr).intValue();

		String[] prefixArray = prefixStr.split(",");
		ArrayList<String> pKeys;

		// first, generate the keys each prefix will have..
		for (int j = 0; j < prefixArray.length; j++) {
			pKeys = new ArrayList<String>();
			for (int i = 0; i < entries; i++) {
				String key = String.format("%s%04d", prefixArray[j].toUpperCase(), i);
				// Logs only every 100th key: A0000, A0100, and so on.
				if( i % 100 == 0) {
					System.out.println("Key:" + key);
				}
				pKeys.add(key);
			}
			
			keys.put(prefixArray[j], pKeys);
			
		}
		System.out.println("\nKeys Generated..");

	}

	/**
	 * Runs only in debug mode. Serializes each key with ExternalizableHelper and takes the
	 * absolute remainder of its binary hash code by the count setting. It prints that number
	 * beside every 100th key, or beside every key when entries is 100 or less.
	 */
	private void printKeys() {
		int counter = 0;
		if(!this.isDebug()) return;
		for (Map.Entry<String, ArrayList<String>> entry : keys.entrySet()) {
			ArrayList<String> al = entry.getValue();
			for (int i = 0; i < al.size(); i++) {
				Object o = al.get(i);
				Binary b = ExternalizableHelper.toBinary(o);
				int hc = b.hashCode();
				int loc = Math.abs(hc % this.getpCount());
				counter++;
				if(counter % 100 == 0 || this.getEntries()<=100){
					System.out.println("Key (" + loc + "):" + o);
				}
			}

		}

		return;

	}
	
	/**
	 * Creates one DemoObject per generated key and puts it under that key, so each starts with one
	 * touch. Without a cache it returns before writing anything.
	 */
	private void generateObjects() {
		if(this.demoObjectCache==null) {
			if(this.isDebug()) 
				System.out.println("Cannot generate objects, no cache!");
			return;
		}
		int counter = 0;
		for (Map.Entry<String, ArrayList<String>> entry : keys.entrySet()) {
			ArrayList<String> al = entry.getValue();
			for (int i = 0; i < al.size(); i++) {
				String s = al.get(i);
				DemoObject object = new DemoObject(s);
				// counter runs across all prefixes, so in debug mode every 1000th insert overall
				// is logged.
				if(this.isDebug() && counter % 1000 == 0) {
					System.out.println("Inserting key '"+s + "' with value" +object);
				}
				demoObjectCache.put(s,object);
				counter++;
				
			}
		}
	}

	public void dumpCache() {
		this.dumpCache(null);
	}

	public void dumpCache(String heading) {
		if (heading != null) {
			System.out.println(heading);
		}
		
		if (this.demoObjectCache == null) {
			System.out.println("dumpCache demoObjectCache is null!");
			return;
		}
		
		Set es = this.demoObjectCache.entrySet(null, null);
		for (Iterator i = es.iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			System.out.println(entry.getKey() + " = " + entry.getValue());
			
		}

	}
	
	/**
	 * Runs the whole simulation. After init it pauses 2 s, and the query thread starts 5 s after
	 * the sim thread. main then sleeps the run length plus 12 s before shutting down the cache
	 * factory, e.g. 72 s for the default 60 s. The worker threads are not joined, so that sleep is
	 * what lets them finish first.
	 */
	public static void main(String[] args) {
		SimDriver driver = new SimDriver();
		
		try {
			driver.init();
			Thread.sleep(2000);
			driver.generateKeys();
			driver.printKeys();
			driver.generateObjects();
			SimRunner sr = new SimRunner(driver);
			QueryRunner qr = null;
			Thread simRunnerThread = new Thread(sr);
			simRunnerThread.start();
			if(driver.doQuery())Thread.sleep(5000);
			if(driver.doQuery()) {
				 qr = new QueryRunner(driver);
				Thread queryThread = new Thread(qr);
				queryThread.start();
			}
			Thread.sleep(driver.getRunlength()+10000);
			Thread.sleep(2000);
			
			CacheFactory.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
