package app.gps.track;

import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Renders a map entry as key=value, e.g. a key queue with value 4 gives queue=4.
 */
public final class EntryFormatter implements Function1<Object, Object> {
    @Override
    public final Object invoke(Object obj) {
        Map.Entry entry = (Map.Entry) obj;
        Intrinsics.checkNotNullParameter(entry, "it");
        Object key = entry.getKey();
        Object value = entry.getValue();
        return key + "=" + value;
    }
}
