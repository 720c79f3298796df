/*
 * Checks ReportsDbHelper's per-port queue: the report read back is the one queued last, framed
 * with its row id and a checksum, and removal needs both its port and its id.
 */
package com.wellaria.tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.wellaria.tracker.TrackerTesting.app;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ReportsDbTest {
    private static String text(QueuedReport report) {
        return new String(report.data, US_ASCII);
    }

    /** A queued report gets its row id for %1$s and is framed as text*XX! (XX: XOR of the text); per port. */
    @Test
    public void queuedReportTextAndRemoval() {
        ReportsDbHelper db = new ReportsDbHelper(app());
        db.queueReport(20100, "GHA01r,1,%1$s,a".getBytes(US_ASCII));
        db.queueReport(20100, "GHA01r,2,%1$s,b".getBytes(US_ASCII));
        db.queueReport(20130, "GHA01r,3,%1$s,c".getBytes(US_ASCII));
        // The report queued last comes back first, and its row id 2 fills %1$s.
        QueuedReport report = db.getQueuedReport(20100);
        assertEquals("GHA01r,2,2,b*73!", text(report));
        assertEquals(2, db.getQueuedReportCount(20100));

        // The id alone does not remove a report: under port 20130 nothing is removed.
        assertFalse(db.removeQueuedReport(20130, report.id));
        assertTrue(db.removeQueuedReport(20100, report.id));
        assertEquals("GHA01r,1,1,a*70!", text(db.getQueuedReport(20100)));
        assertEquals(1, db.getQueuedReportCount(20130));
    }
}
