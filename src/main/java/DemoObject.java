/*
 * Holds one cached value per key: a touch counter starting at 1, the creation and last-touch
 * times, and a padding buffer. incrementTouches bumps the counter and refreshes the last-touch
 * time, and instances order by key.
 */
import java.io.Serializable;
import java.util.Date;

public class DemoObject implements Serializable, Comparable {
	private int touches;
	private String key;
	private Date insertedOn;
	private Date lastTouch;
	private StringBuffer sb;
	public Date getInsertedOn() {
		return insertedOn;
	}

	public DemoObject(String key) {
		this.key = key;
		this.touches = 1;
		this.insertedOn = new Date();
		this.lastTouch = new Date();
		this.sb = new StringBuffer();
		// The buffer repeats the key 100 times, so key "A0001" gives 500 characters that are
		// carried in every serialized value.
		for (int i = 0; i < 100; i++) {
			this.sb.append(key);
		}
		

	}

	public int getTouches() {
		return touches;
	}

	public void setTouches(int touches) {
		this.touches = touches;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Date getLastTouch() {
		return lastTouch;
	}

	public void setLastTouch(Date lastTouch) {
		this.lastTouch = lastTouch;
	}

	/**
	 * SimRunner calls this on a fetched object before writing it back to the cache.
	 */
	public void incrementTouches() {
		this.touches++;
		this.lastTouch = new Date();

	}

	@Override
	public String toString() {
		return "DemoObject [insertedOn=" + insertedOn + ", key=" + key
				+ ", lastTouch=" + lastTouch + ", touches=" + touches + "]";
	}

	@Override
	public int compareTo(Object o) {
		// Any argument that is not a DemoObject raises ClassCastException.
		DemoObject other = (DemoObject) o;
		return this.key.compareTo(other.getKey());
	}

}
