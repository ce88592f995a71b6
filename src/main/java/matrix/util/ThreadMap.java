package matrix.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Used by workers to put data on the current thread
 */
public final  class ThreadMap {
    private final Thread _current;

    private  Map<String,Object> _map ;

    private String _counter;

    private Object _result;

	private static int _size = 16;

	private static final int TABLESIZE = 200;

    /**
     * Entries are keyed by Thread, and only the owning thread inserts its own key, so the
     * get-then-put sequence below cannot race for the same key.
     */
    private static Hashtable<Thread,ThreadMap> _storage = new Hashtable<Thread, ThreadMap>(TABLESIZE);


    static {
        // This is just a default to start with.
    	_size = Integer.parseInt(System.getProperty("THREADMAP_SIZE",
    												String.valueOf(_size)));
    }
    /**
     * Initializes the ThreadMap on the indicated thread
     * @param thread
     */
    public ThreadMap(Thread thread) {
        this._current = thread;
        this._map = new HashMap<String,Object>();
        this._counter = "0";
        this._result = null;

    }


    /**
     * Compares against another ThreadMap's thread or a Thread
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o )
    {
        if (o == null) {
            return false;
        }

        if (o instanceof ThreadMap) {
            ThreadMap tm = (ThreadMap)o;
            // Delegates to the Thread branch below, so two maps are equal when they belong to the
            // same thread.
            return equals(tm._current);
        }

        try
        {
            return this._current.equals((Thread)o);
        }catch (ClassCastException e)
        {
            return false;
        }
    }


    public void setResult(Object o) {
        this._result = o;
    }

    /**
     * Returns the result and clears it, so it can only be fetched once.
     * @return
     */
    public Object getResult() {
        Object r = this._result;
        this._result  = null;
        return r;
    }



    public Map<String, Object> getMap() {
        return _map;
    }

    public void emptyMap() {
        // After this, getMap returns null for this thread for as long as its entry remains.
        this._map = null;
    }

    public Thread getCurrent() {
        return _current;
    }
    /**
     * Increments and returns the counter.
     * @return String the counter as a string
     */
    public String increment() {

        // The counter cycles from 1 to _size. With the default of 16, the sequence runs 1 through
        // 16, then resets to 1. If _size is 0 or less, it always returns "1".
        if (Integer.valueOf(this._counter) >= _size ) {
            this._counter = "0";
        }

        int i = Integer.valueOf(this._counter).intValue();
        i = i + 1;
        this._counter = String.valueOf(i);

        return this._counter;
    }
    /**
     * @return Returns the current tlocal's hashmap to put values on
     */
    public static Map<String,Object> getCurrentThreadHashMap()
    {
      return getCurrentThreadMap().getMap();
    }

    /**
     * @see #getCurrentThreadHashMap()
     */
    public static void emptyCurrentThreadHashMap()
    {
      getCurrentThreadMap().emptyMap();
    }
    /**
     * @return the ThreadMap of the current thread, created if needed
     * */
    public static ThreadMap getCurrentThreadMap() {
        final Thread currentThread = Thread.currentThread();
        ThreadMap tm = (ThreadMap)_storage.get(currentThread);
        if (tm == null) {

            // this is a good point to clear out the storage
            Enumeration e = _storage.elements();
            while( e.hasMoreElements()) {
                tm = (ThreadMap) e.nextElement();
                Thread t = tm.getCurrent();

                if (!t.isAlive()) {
                    // This thread is no longer running so remove
                    // its entry from the map to release the buffers.
                    tm.emptyMap();
                    _storage.remove(t);

                }

            }

            tm = new ThreadMap(currentThread);
            _storage.put(currentThread, tm);
        }
        return tm;
    }
    public static String dump()
    {
        String result = "STORAGE SIZE:" + _storage.size() + "\n";
        Enumeration e = _storage.elements();
        while (e.hasMoreElements())
        {
            ThreadMap map = (ThreadMap)e.nextElement();
            result += "THREADNAME: " + map.getCurrent().getName() + "\n";
            int count = 0;
            // A map emptied by emptyCurrentThreadHashMap counts as holding nothing.
            for (Object o : (map.getMap() == null ? new HashMap<String,Object>() : map.getMap()).values())
            {
                try
                {
                    // The count is incremented before toString is called, so values whose toString
                    // threw, including null values, are still counted.
                    count++;

                    result += " Object:" + o.toString();
                }catch (Exception ex)
                {
                    System.out.println("ThreadMap dump exception: " + ex.toString());
                }
            }
            result += " THREADMAP SIZE:" + count + "\n";
        }

        return result;
    }

}
