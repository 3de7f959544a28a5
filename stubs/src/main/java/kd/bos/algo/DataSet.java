// Stand-in for the Kingdee Cosmic platform: rows read once, front to back (also as an Iterable).
package kd.bos.algo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<String> columns;
    private final List<Object[]> rows;
    private int next;

    public DataSet(List<String> columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(columns, rows.get(next++));
    }

    /** Rows with a value in the field (distinct values when distinct). */
    public int count(String field, boolean distinct) {
        int n = 0;
        Set<Object> seen = new HashSet<>();
        for (Object[] r : rows) {
            Object v = new Row(columns, r).get(field);
            if (v != null && (!distinct || seen.add(v))) {
                n++;
            }
        }
        return n;
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
