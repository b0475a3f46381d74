/*
 * Robolectric tests of AppeaseState. setUp sets the host to this app's own package, so states sent
 * to the host loop back to PushReceiver in the same process. The tests check that bad arguments
 * are rejected and that each delivered state is appended to one file per slot in the files
 * directory. They also check that sendStateDataToServer merges those files into one queued
 * "event_" entry and deletes them. Finally they check how EventStateCache.merge counts records.
 */
package com.obretor.event.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import com.obretor.provider.PushProvider;
import com.obretor.push.ProviderUtil;
import com.obretor.push.PushManager;
import com.obretor.push.StateQueue;
import com.obretor.update.UpdateManager;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppeaseStateTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // init comes first because SdkUtil and StringCodec take their context from PushManager.
        PushManager.init(ctx);
        Robolectric.setupContentProvider(PushProvider.class, ProviderUtil.getProviderUri(ctx).getAuthority());
        ContentValues host = new ContentValues();
        host.put("service_host", ctx.getPackageName());
        ctx.getContentResolver().insert(ProviderUtil.getQueryUri(ctx), host);
        // Resetting the store with "{}" keeps entries from earlier tests out of the dumpAll
        // checks.
        UpdateManager.restoreAll("{}");
    }

    /**
     * Each send returns true at once; idling the main looper then delivers the pending broadcasts,
     * so files appear only after idle().
     */
    private File[] sendStates(int count) {
        for (int i = 0; i < count; i++) {
            assertTrue(AppeaseState.sendStateToHost(ctx, 1, "msg-1", 2, 3));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ctx.getFilesDir().listFiles();
    }

    @Test
    public void sendStateToHostWritesStateFileThroughReceiver() {
        // An empty message id is rejected, and so is a 0 fourth argument; neither writes a file.
        assertFalse(AppeaseState.sendStateToHost(ctx, 1, "", 2, 3));
        assertFalse(AppeaseState.sendStateToHost(ctx, 1, "msg-1", 0, 3));
        assertEquals(0, sendStates(0).length);
        assertEquals(1, sendStates(1).length);
    }

    @Test
    public void statesOfOneSlotAreAppendedToOneFile() {
        // A second send with the same arguments appends to the same file, and the file becomes
        // exactly twice as long, so each state adds a record of fixed size.
        long once = sendStates(1)[0].length();
        File[] files = sendStates(1);
        assertEquals(1, files.length);
        assertEquals(2 * once, files[0].length());
    }

    @Test
    public void sendStateDataToServerQueuesMergedStateAndDeletesFile() throws Exception {
        // The file name is the slot number, and it must equal the merged cache timestamp. Sending
        // the same state twice must merge into one record with a count of 2.
        long slot = Long.parseLong(sendStates(2)[0].getName());
        assertTrue(AppeaseState.sendStateDataToServer(new StateQueue()));
        assertEquals(0, ctx.getFilesDir().list().length);

        JSONObject store = new JSONObject(UpdateManager.dumpAll());
        String key = store.keys().next();
        assertEquals(1, store.length());
        assertTrue(key.startsWith("event_"));
        EventStateCache cache = new EventStateCache();
        cache.parse(store.getString(key));
        assertEquals(slot, cache.getTimestamp());
        StateEventRecord record = cache.events.values().iterator().next().values().iterator().next();
        assertEquals(Collections.singletonList(2), new ArrayList<Integer>(record.counts.values()));
    }

    @Test
    public void sendStateDataToServerDropsUnreadableFilesAndNeedsFiles() throws Exception {
        // Returns false when there are no files. The unreadable file is still deleted and nothing
        // is queued, so the store dumps as "{}".
        assertFalse(AppeaseState.sendStateDataToServer(new StateQueue()));
        try (FileWriter junk = new FileWriter(new File(ctx.getFilesDir(), "1234567890"))) {
            junk.write("not a state");
        }
        AppeaseState.sendStateDataToServer(new StateQueue());
        assertEquals(0, ctx.getFilesDir().list().length);
        assertEquals("{}", UpdateManager.dumpAll());
    }

    /**
     * Builds a cache with timestamp 300 holding one record under stateType, with count 1 for the
     * given retry key. The record's default type, label and version (0, "", 0) make up its key.
     */
    private static EventStateCache cache(String stateType, String name, String retry) {
        StateEventRecord record = new StateEventRecord();
        record.name = name;
        record.counts = new HashMap<String, Integer>(Collections.singletonMap(retry, 1));
        Map<StateEventKey, StateEventRecord> records = new HashMap<StateEventKey, StateEventRecord>();
        records.put(new StateEventKey(record.type, record.name, record.label, record.version), record);
        EventStateCache cache = new EventStateCache();
        cache.timestamp = 300;
        cache.events = new HashMap<String, Map<StateEventKey, StateEventRecord>>();
        cache.events.put(stateType, records);
        return cache;
    }

    /**
     * Trace: the two identical merges give "3"→2, the "4" merge adds "4"→1, name "b" adds a second
     * record, and type "2" adds a second type. The next block adds record c and type "5" and
     * raises "3" to 3 in the same counts map read earlier, so merge updates existing records in
     * place.
     */
    @Test
    public void mergeCountsSameKeyAndAddsNewKeys() {
        EventStateCache merged = new EventStateCache();
        merged.merge(cache("1", "a", "3"));
        merged.merge(cache("1", "a", "3"));
        merged.merge(cache("1", "a", "4"));
        merged.merge(cache("1", "b", "3"));
        merged.merge(cache("2", "a", "3"));

        assertEquals(300, merged.getTimestamp());
        assertEquals(2, merged.events.size());
        Map<StateEventKey, StateEventRecord> first = merged.events.get("1");
        assertEquals(2, first.size());
        Map<String, Integer> counts = first.get(new StateEventKey(0, "a", "", 0)).counts;
        assertEquals(Integer.valueOf(2), counts.get("3"));
        assertEquals(Integer.valueOf(1), counts.get("4"));
        assertEquals(1, merged.events.get("2").size());

        EventStateCache several = cache("1", "c", "3");
        several.events.get("1").putAll(cache("1", "a", "3").events.get("1"));
        several.events.putAll(cache("5", "a", "3").events);
        merged.merge(several);
        assertEquals(3, merged.events.size());
        assertEquals(3, merged.events.get("1").size());
        assertEquals(Integer.valueOf(3), counts.get("3"));
    }
}
