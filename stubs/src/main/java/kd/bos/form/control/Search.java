// Stand-in for the Kingdee Cosmic platform: a search box.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /** The user searches text in the given fields. */
    public void search(String text, String... fieldNames) {
        Map<String, Object> field = new HashMap<>();
        field.put("fieldName", new ArrayList<>(Arrays.asList(fieldNames)));
        field.put("value", new ArrayList<>(Collections.singletonList(text)));
        List<Map<String, Object>> fields = new ArrayList<>(Collections.singletonList(field));
        for (SearchEnterListener l : new ArrayList<>(listeners)) l.search(new SearchEnterEvent(this, text, fields));
    }
}
