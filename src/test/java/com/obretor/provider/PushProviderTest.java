/*
 * Robolectric tests that register PushProvider under the authority of ProviderUtil's URI and use
 * it only through the ContentResolver. Two tests check that AppeaseState's report calls end up as
 * rows of the provider's report table. The third checks that getType, insert, update, query and
 * delete on the query URI give the in-memory StatProvider's answers: a type built from the last
 * path segment and row-count ids.
 */
package com.obretor.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obretor.event.cache.AppeaseState;
import com.obretor.push.ProviderUtil;
import com.obretor.push.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushProviderTest {
    private Context         ctx;
    private ContentResolver resolver;
    private Uri             reports;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        PushManager.init(ctx);
        // Registers PushProvider with Robolectric under that authority, so every resolver call on
        // the provider URI below reaches it.
        Robolectric.setupContentProvider(PushProvider.class, ProviderUtil.getProviderUri(ctx).getAuthority());
        resolver = ctx.getContentResolver();
        reports = Uri.withAppendedPath(ProviderUtil.getProviderUri(ctx), "report");
    }

    /**
     * Fails the test unless the report table holds exactly one row, then returns that row as
     * ContentValues.
     */
    private ContentValues onlyReport() {
        Cursor cursor = resolver.query(reports, null, null, null, null);
        assertEquals(1, cursor.getCount());
        return ProviderUtil.toContentValues(cursor);
    }

    @Test
    public void reportAppeaseResultLeavesReportRow() {
        // An empty event name leaves no row, so the call with "open" below must produce the only
        // one.
        AppeaseState.reportAppeaseResult(ctx, 7, "", "ext");
        assertEquals(0, resolver.query(reports, null, null, null, null).getCount());

        AppeaseState.reportAppeaseResult(ctx, 7, "open", "ext");
        ContentValues row = onlyReport();
        assertEquals("easeaction_state_result", row.getAsString("category"));
        assertEquals("open", row.getAsString("eventName"));
        assertEquals(Integer.valueOf(7), row.getAsInteger("resultCode"));
        assertEquals("ext", row.getAsString("extra"));
    }

    @Test
    public void reportErrorLeavesReportRowForException() {
        // reportError returns false here and stores the exception's toString, class name then
        // message, as eventName.
        assertFalse(AppeaseState.reportError(new IllegalStateException("boom"), 9, "ext"));
        ContentValues row = onlyReport();
        assertEquals("java.lang.IllegalStateException: boom", row.getAsString("eventName"));
        assertEquals(Integer.valueOf(9), row.getAsInteger("resultCode"));
    }

    @Test
    public void providerCallsReachStatPlugin() {
        Uri table = ProviderUtil.getQueryUri(ctx);
        assertEquals("vnd.android.cursor.dir/service", resolver.getType(table));
        ContentValues values = new ContentValues();
        values.put("service_host", "a");
        // The first insert gets id 1 and the second makes two rows. Update then sets service_host
        // to "b" on both and reports 2, and delete empties the table.
        assertEquals(Uri.withAppendedPath(table, "1"), resolver.insert(table, values));
        resolver.insert(table, values);

        values.put("service_host", "b");
        assertEquals(2, resolver.update(table, values, null, null));
        Cursor cursor = resolver.query(table, null, null, null, null);
        assertEquals(2, cursor.getCount());
        assertEquals("b", ProviderUtil.toContentValues(cursor).getAsString("service_host"));
        assertEquals(2, resolver.delete(table, null, null));
        assertEquals(0, resolver.query(table, null, null, null, null).getCount());
    }
}
