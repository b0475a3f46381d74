package com.obretor.event.cache;

import com.obretor.common.SdkUtil;
import com.obretor.push.model.JsonModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EventStateCache extends JsonModel {
    protected long                                  timestamp    = 0;
    protected Map<String, Map<StateEventKey, StateEventRecord>> events;

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    protected JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("ts", timestamp);
            if (events != null && !events.isEmpty()) {
                JSONObject ed = new JSONObject();
                for (Map.Entry<String, Map<StateEventKey, StateEventRecord>> entry : events
                        .entrySet()) {
                    Iterator<Map.Entry<StateEventKey, StateEventRecord>> iter = entry.getValue().entrySet()
                            .iterator();
                    JSONArray arr = new JSONArray();
                    while (iter.hasNext()) {
                        arr.put(iter.next().getValue().toJson());
                    }
                    ed.putOpt(entry.getKey(), arr);
                }
                json.putOpt("ed", ed);
            }
        } catch (Exception e) {
            SdkUtil.logException(e);
        }
        return json;
    }

    @Override
    protected void fromJson(JSONObject json) {
        if (json != null) {
            try {
                if (json.has("ts")) {
                    timestamp = json.optLong("ts");
                }
                if (json.has("ed")) {
                    events = new HashMap<String, Map<StateEventKey, StateEventRecord>>();
                    JSONObject ed = json.getJSONObject("ed");
                    Iterator<String> it = ed.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        JSONArray arr = ed.getJSONArray(key);
                        Map<StateEventKey, StateEventRecord> map = new HashMap<StateEventKey, StateEventRecord>();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject item = arr.getJSONObject(i);
                            StateEventRecord record = new StateEventRecord();
                            record.fromJson(item);
                            map.put(
                                    new StateEventKey(record.type, record.name, record.label, record.version),
                                    record);
                        }
                        events.put(key, map);
                    }
                }
            } catch (Exception e) {
                SdkUtil.logException(e);
            }
        }
    }

    public boolean isEmpty() {
        return timestamp == 0 || events == null || events.isEmpty();
    }

    public void merge(EventStateCache cache) {
        if (cache == null || cache.isEmpty()) {
            return;
        }

        if (isEmpty()) {
            timestamp = cache.timestamp;
            events = cache.events;
        } else {
            Iterator<Map.Entry<String, Map<StateEventKey, StateEventRecord>>> iter =
                    cache.events.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Map<StateEventKey, StateEventRecord>> entry1 = iter.next();

                if (events.containsKey(entry1.getKey())) { // key相等
                    Map<StateEventKey, StateEventRecord> map = events.get(entry1.getKey());
                    Iterator<Map.Entry<StateEventKey, StateEventRecord>> iterator2 =
                            entry1.getValue().entrySet().iterator();
                    while (iterator2.hasNext()) {
                        Map.Entry<StateEventKey, StateEventRecord> entry2 = iterator2.next();
                        if (map.containsKey(entry2.getKey())) {
                            StateEventRecord record1 = map.get(entry2.getKey());
                            StateEventRecord record2 = entry2.getValue();
                            if (record1.counts == null) {
                                record1.counts = new HashMap<String, Integer>();
                            }
                            if (record2.counts != null) {
                                for (Map.Entry<String, Integer> count : record2.counts.entrySet()) {
                                    Integer old = record1.counts.get(count.getKey());
                                    record1.counts.put(count.getKey(),
                                            old == null ? count.getValue() : old + count.getValue());
                                }
                            }
                            map.put(entry2.getKey(), record1);
                        } else {
                            map.put(entry2.getKey(), entry2.getValue());
                        }
                    }

                    events.put(entry1.getKey(), map);
                } else {
                    events.put(entry1.getKey(), entry1.getValue());
                }
            }
        }
    }
}
