/*
 * Holds the flags for update, history off and triggers off, a stamp string and optional name/value
 * data for a transaction. getBosTransactionInfoSt converts them into a bosTransactionInfoSt. The
 * data map starts null unless the constructor is given one, and addData creates it on first use.
 */
package matrix.db;

import com.calnera.jdl.bosNameValueSt;
import com.calnera.jdl.bosTransactionInfoSt;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public final class TransactionParameters implements Serializable {
    private boolean _update = false;

    private boolean _historyOff = false;

    private boolean _triggerOff = false;

    private String _ceStamp = null;

    private Map<String, String> _data = null;

    public TransactionParameters() {
    }

    public TransactionParameters(boolean update, boolean historyOff,
                                 boolean triggersOff, String ceStamp, Map<String, String> data) {
        _update = update;
        _historyOff = historyOff;
        _triggerOff = triggersOff;
        _ceStamp = ceStamp;
        // The caller's map is stored as given, so later changes through either reference are seen
        // by both, and addData writes into it.
        _data = data;
    }

    public void setUpdate(boolean flag) {
        _update = flag;
    }

    public boolean getUpdate() {
        return _update;
    }

    public void setHistoryOff(boolean flag) {
        _historyOff = flag;
    }

    public boolean getHistoryOff() {
        return _historyOff;
    }

    public void setTriggerOff(boolean flag) {
        _triggerOff = flag;
    }

    public boolean getTriggerOff() {
        return _triggerOff;
    }

    public void setCeStamp(String ceStamp) {
        _ceStamp = ceStamp;
    }

    public String getCeStamp() {
        return _ceStamp;
    }

    /**
     * A map created here is a Hashtable, which throws NullPointerException on a null name or
     * value; adding an existing name replaces its value.
     */
    public void addData(String name, String value) {
        if (_data == null) {
            _data = new Hashtable<String, String>();
        }
        _data.put(name, value);
    }

    /**
     * Returns null when no map was passed in and addData was never called.
     */
    public Map<String, String> getData() {
        return _data;
    }

    /**
     * The array is sized to the map and filled in the order its keys iterate, so two entries fill
     * params[0] and params[1] in that order; null data gives an empty array.
     */
    public bosTransactionInfoSt getBosTransactionInfoSt() {
        int count = (_data == null) ? 0 : _data.size();
        bosNameValueSt[] params = new bosNameValueSt[count];
        if (_data != null) {
            int i = 0;
            for (Iterator<String> it = _data.keySet().iterator(); it.hasNext(); i++) {
                String name = it.next();
                params[i] = new bosNameValueSt(name, _data.get(name));
            }
        }
        return new bosTransactionInfoSt(_update, _historyOff, _triggerOff, _ceStamp, params);
    }
}
