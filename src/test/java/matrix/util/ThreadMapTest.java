/*
 * Checks that dump still lists the current thread, with a map size of 0, after its map was filled
 * and then emptied.
 */
package matrix.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class ThreadMapTest {

	@Test
	public void dumpReportsAnEmptiedMap() {
		ThreadMap.getCurrentThreadHashMap().put("key", "value");
		ThreadMap.emptyCurrentThreadHashMap();
		String dump = ThreadMap.dump();
		assertTrue(dump.contains("THREADNAME: " + Thread.currentThread().getName() + "\n THREADMAP SIZE:0"), dump);
	}
}
