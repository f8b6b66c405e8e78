package k.serializing;

import java.util.List;
import java.util.Map;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * The reader behind deSerialize: it walks the nodes of one format (JSON: k.docker's JsonDeSerializer).
 * Written in Java so that its item builders take the readers' lambdas with or without nullable items.
 */
public abstract class DeSerializer<T> {
    /**
     * The text being read.
     */
    private final String source;

    public DeSerializer(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    /** The child object or list of obj named name, or null. */
    public abstract T getObj(T obj, String name);

    /** The text of the value of obj named path ("null" for a null), or null. */
    public abstract String getValue(T obj, String path);

    /**
     * JsonDeSerializer passes the object's name, or null for an array, with each item; a JSON null
     * gives null.
     */
    public abstract List<?> getList(T container, Function2<String, Object, Object> itemBuilder);

    /**
     * JsonDeSerializer builds one value per entry, keyed by its name.
     */
    public abstract Map<String, ?> getMap(T container, Function1<Object, Object> itemBuilder);
}
