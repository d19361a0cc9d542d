package app.gps.track;

import java.util.Map;

/**
 * Renders a map entry as key=value, e.g. a key queue with value 4 gives queue=4.
 */
public final class EntryFormatter implements C0.l_2 {
    @Override
    public final Object h(Object obj) {
        Map.Entry entry = (Map.Entry) obj;
        D0.i_2.e(entry, "it");
        Object key = entry.getKey();
        Object value = entry.getValue();
        return key + "=" + value;
    }
}
