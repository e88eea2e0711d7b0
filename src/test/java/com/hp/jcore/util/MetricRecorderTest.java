/*
 * Connects a MetricRecorder to a local event server that has a listener on "Metrics", then times
 * named operations. The test checks the count, high, low and average strings, the text file
 * written by saveData, and the one event each save posts with the recorded lines as payload. It
 * ends by checking that overlapping timings under one name each count.
 */
package com.hp.jcore.util;

import static com.hp.jcore.TestSupport.*;
import static org.junit.Assert.*;

import com.hp.jcore.eventserver.EventDispatcher;
import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class MetricRecorderTest
{
    @Test
    public void recordsTimesSavesThemAndPostsThemAsAnEvent() throws Exception
    {
        File f = new File(newDir(), "metrics.txt");
        LocalEventServer les = new LocalEventServer(new EventDispatcher("MetricDispatcher"), null);
        final CopyOnWriteArrayList<SEvent> got = new CopyOnWriteArrayList<SEvent>();
        les.addListener("Metrics", new LocalEventListener(-1L) {
            public void processEvent(SEvent e) { got.add(e); }
        });
        // The 4 passed here is the ID the posted event must carry.
        MetricRecorder m = new MetricRecorder(f.getPath(), "Metrics", 4L, les, 200);
        Object k = m.startTimer("parse");
        Thread.sleep(30);
        m.stopTimer(k);
        // A timing with nothing between start and stop is near zero, which gives low < high.
        m.stopTimer(m.startTimer("parse"));
        assertEquals("2", m.getCount("parse"));
        // Times come back as text with an "ms" suffix and thousands commas, which are stripped
        // before parsing.
        long high = Long.parseLong(m.getHigh("parse").replace("ms", "").replace(",", ""));
        long low = Long.parseLong(m.getLow("parse").replace("ms", "").replace(",", ""));
        assertTrue(high >= 30 && low < high);
        // With two samples the average is (high + low) / 2 in integer division, for example 31 and
        // 0 give 15.
        assertEquals((high + low) / 2, Long.parseLong(m.getAverage("parse").replace("ms", "")));

        m.saveData();
        assertTrue(read(f).startsWith("parse:\t C: 2\tA: "));
        // The event arrives on the dispatcher's thread, so the test polls for it.
        assertTrue(await(3000, () -> got.size() == 1));
        assertEquals(4L, got.get(0).getID());
        assertTrue(((Set)got.get(0).getPayload()).iterator().next().toString().startsWith("parse:"));
        Thread.sleep(500);
        assertEquals("posted once per save", 1, got.size());
        // Two timers of one name run at once; distinct handles keep their timings apart.
        Object first = m.startTimer("overlap");
        Object second = m.startTimer("overlap");
        m.stopTimer(first);
        m.stopTimer(second);
        assertEquals("overlapping timings of one name", "2", m.getCount("overlap"));
    }
}
