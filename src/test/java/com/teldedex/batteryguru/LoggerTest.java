/*
 * Checks that Logger sends a plain message, an exception and a cursor dump to the Android log
 * under the app's tag. ShadowLog reads them back in the order they were written.
 */
package com.teldedex.batteryguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.util.Log;

import com.teldedex.batteryguru.utility.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void messagesErrorsAndCursorRowsGoToTheAndroidLogUnderTheAppTag() {
        // One column and one row, so the cursor dump must contain the pair name=Home that is
        // checked at the end.
        MatrixCursor cursor = new MatrixCursor(new String[]{"name"});
        cursor.addRow(new Object[]{"Home"});
        Logger.log("Refreshing Geofences");
        Logger.log(new IllegalStateException("not connected"));
        Logger.log(cursor);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Battery Guru");
        // Exactly three entries means each call wrote one log line, and the indexes follow the
        // order of the calls.
        assertEquals(3, logs.size());
        assertEquals("Refreshing Geofences", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertEquals("not connected", logs.get(1).throwable.getMessage());
        assertTrue(logs.get(2).msg, logs.get(2).msg.contains("name=Home"));
    }
}
