/*
 * Drives the package's threading utilities from outside: repeating and one-shot timers, a thread
 * pool that grows and shrinks, a counting semaphore, a recursive mutex, a resettable event and a
 * blocking FIFO queue. Callbacks and results land in atomic integers or arrays shared with worker
 * threads. The test thread then polls them with await, or sleeps and compares, so timing
 * assertions leave wide margins. Each test builds its own objects; the named scheduler created in
 * the first test is destroyed at its end.
 */
package com.hp.jcore.util;

import static com.hp.jcore.TestSupport.await;
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ConcurrencyTest
{
    @Test
    public void multiTimerRepeatsUntilStopped() throws Exception
    {
        final AtomicInteger fired = new AtomicInteger();
        // Fires every 100 ms on the scheduler named "TestScheduler", which is torn down at the end
        // of this test.
        MultiTimer t = new MultiTimer(100, ev -> fired.incrementAndGet(), "TestScheduler");
        assertTrue(await(3000, () -> fired.get() >= 3));
        t.stop();
        // Snapshot after stop, then four more periods of sleep: any later firing would change the
        // count.
        int now = fired.get();
        Thread.sleep(400);
        assertEquals(now, fired.get());
        assertTrue(t.isStopped());

        final AtomicInteger other = new AtomicInteger();
        // A second timer built without a scheduler name must also repeat on its own.
        MultiTimer d = new MultiTimer(100, ev -> other.incrementAndGet());
        assertTrue(await(3000, () -> other.get() >= 2));
        d.stop();
        MultiTimer.destroyNamedScheduler("TestScheduler");
    }

    @Test
    public void timerFiresOnceAndResetPostponesIt() throws Exception
    {
        final AtomicInteger fired = new AtomicInteger();
        // The deadline starts at 800 ms, and reset at 500 ms pushes it to about 500 + 800 = 1300
        // ms, so at 1000 ms nothing may have fired yet.
        Timer t = new Timer(800, ev -> fired.incrementAndGet());
        Thread.sleep(500);
        t.reset();
        Thread.sleep(500);
        assertEquals("reset moved the deadline", 0, fired.get());
        assertTrue(await(2000, () -> fired.get() == 1));
        // Another half second without a second firing shows the timer is one-shot.
        Thread.sleep(500);
        assertEquals(1, fired.get());

        final AtomicInteger stopped = new AtomicInteger();
        Timer s = new Timer(200, ev -> stopped.incrementAndGet());
        // Stopped well before its 200 ms deadline, so sleeping twice that must see no firing.
        s.stop();
        Thread.sleep(400);
        assertEquals(0, stopped.get());
    }

    /**
     * A task that records which worker ran it and then blocks on a latch for up to 10 seconds;
     * abort counts its calls and opens the latch, so a blocked run returns at once.
     */
    static class Blocker implements Abortable
    {
        final CountDownLatch release = new CountDownLatch(1);
        final AtomicInteger aborted = new AtomicInteger();
        /**
         * Volatile because a worker thread writes it and the test thread reads it.
         */
        volatile String thread;
        public void run()
        {
            thread = Thread.currentThread().getName();
            try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
        }
        public void abort() { aborted.incrementAndGet(); release.countDown(); }
    }

    @Test
    public void threadPoolRunsGrowsRetiresAndAborts() throws Exception
    {
        // Starts with one thread and may grow to three; the asserts below rely on those two
        // bounds.
        ThreadPool pool = new ThreadPool("TestPool", 1, 3, 1500);
        Blocker[] busy = {new Blocker(), new Blocker(), new Blocker()};
        for (Blocker b : busy)
            pool.addWork(b);
        // Three tasks that block at once can only be running if the pool grew from one thread to
        // three.
        assertTrue(await(3000, () -> pool.getBusyThreadCount() == 3));
        assertEquals(3, pool.getThreadCount());
        Blocker queued = new Blocker();
        // With all three threads busy, the fourth task must wait in the queue rather than get a
        // fourth thread.
        pool.addWork(queued);
        assertEquals("never more than max threads", 3, pool.getThreadCount());
        assertTrue(pool.removeWork((Runnable)queued));
        assertEquals(0, pool.getWorkQueueSize());
        // Opening the latches lets each run return, which frees the workers.
        for (Blocker b : busy)
            b.release.countDown();
        assertNotNull(busy[0].thread);
        assertNotEquals(busy[0].thread, busy[1].thread);
        // Once idle, the extra threads should retire until only the minimum of one is left.
        assertTrue("idle threads retire down to min", await(8000, () -> pool.getThreadCount() == 1));

        Blocker slow = new Blocker();
        // The 500 ms limit is far shorter than the 10 second block, so the pool itself must call
        // abort.
        pool.addWork(slow, 500);
        assertTrue("a task past its timeout is aborted", await(5000, () -> slow.aborted.get() == 1));

        Blocker last = new Blocker();
        pool.addWork(last);
        assertTrue(await(3000, () -> last.thread != null));
        // Stopping the pool while a task runs must abort that task once and leave no threads.
        pool.stop();
        assertEquals(1, last.aborted.get());
        assertEquals(0, pool.getThreadCount());
    }

    @Test
    public void semaphoreCountsPermits() throws Exception
    {
        Semaphore s = new Semaphore(0);
        final AtomicInteger result = new AtomicInteger(-1);
        Thread waiter = new Thread(() -> result.set(s.P()));
        waiter.start();
        Thread.sleep(200);
        int late;
        // a P that arrives before the woken waiter runs on does not get its permit
        synchronized (s) {
            s.V();
            late = s.P(100);
        }
        waiter.join(2000);
        assertEquals(Semaphore.P_SUCCESS, result.get());
        assertEquals(Semaphore.P_TIMEOUT, late);
        assertEquals("the woken waiter took the permit", 0, s.getCount());

        // a permit given to a waiter that timed out is handed on
        s.V();
        assertEquals(Semaphore.P_SUCCESS, s.P(200));
        assertEquals(0, s.getCount());

        // Capped at one permit and already holding it, so the extra V leaves the count at 1.
        Semaphore capped = new Semaphore(1, 1);
        capped.V();
        assertEquals(1, capped.getCount());
    }

    @Test
    public void threadPoolStopLetsIdleThreadsExit() throws Exception
    {
        ThreadPool pool = new ThreadPool("StopPool", 3, 5, 60000);
        // Three idle threads exist before stop, so stop must make threads that are waiting for
        // work leave.
        assertTrue(await(3000, () -> pool.getAvailableThreadCount() == 3));
        long start = System.currentTimeMillis();
        pool.stop(4000);
        // Returning well inside the 4000 ms limit shows the idle threads exited promptly instead
        // of the call waiting out its limit.
        assertTrue("took " + (System.currentTimeMillis() - start), System.currentTimeMillis() - start < 3000);
        assertEquals(0, pool.getThreadCount());
        pool.addWork(new Blocker());
        assertEquals("work after stop is dropped", 0, pool.getWorkQueueSize());
    }

    @Test
    public void mutexIsRecursiveAndOnlyItsOwnerReleasesIt() throws Exception
    {
        Mutex m = new Mutex(false);
        // The owner acquires twice without blocking; 0 means acquired.
        assertEquals(0, m.waitForSignal());
        assertEquals(0, m.waitForSignal(100));
        final AtomicInteger other = new AtomicInteger(-1);
        // A non-owner's release returns 2 and its wait then times out with 1, so the digits
        // combine to 2 * 10 + 1 = 21.
        Thread t = new Thread(() -> { other.set(m.releaseMutex()); other.set(other.get() * 10 + m.waitForSignal(200)); });
        t.start();
        t.join(2000);
        assertEquals("a non-owner's release is refused, then it times out", 21, other.get());
        // Releases one of the main thread's two acquisitions; the next thread still times out.
        assertEquals(0, m.releaseMutex());
        final AtomicInteger stillOwned = new AtomicInteger(-1);
        Thread u = new Thread(() -> stillOwned.set(m.waitForSignal(200)));
        u.start();
        u.join(2000);
        assertEquals("one release of two acquisitions keeps it", 1, stillOwned.get());
        assertEquals(0, m.releaseMutex());
        Thread v = new Thread(() -> stillOwned.set(m.waitForSignal(200)));
        v.start();
        v.join(2000);
        assertEquals(0, stillOwned.get());
        // Thread v acquired the mutex and ended without releasing it, so the main thread is no
        // longer the owner and its release gets 2.
        assertEquals(2, m.releaseMutex());
    }

    @Test
    public void mtxEventResetsAutomaticallyOrByHand() throws Exception
    {
        // The default event starts unsignaled and resets itself after one successful wait.
        MtxEvent auto = new MtxEvent();
        assertEquals(1, auto.waitForSignal(100));
        auto.signalEvent();
        assertEquals(0, auto.waitForSignal(100));
        assertEquals("auto reset", 1, auto.waitForSignal(100));

        // This event stays signaled across waits until resetEvent clears it.
        MtxEvent manual = new MtxEvent(true, false);
        manual.signalEvent();
        assertEquals(0, manual.waitForSignal(100));
        assertEquals("stays signaled", 0, manual.waitForSignal(100));
        manual.resetEvent();
        assertEquals(1, manual.waitForSignal(100));

        final AtomicInteger woke = new AtomicInteger(-1);
        // The untimed wait blocks until signalEvent arrives 200 ms later.
        Thread t = new Thread(() -> woke.set(manual.waitForSignal()));
        t.start();
        Thread.sleep(200);
        manual.signalEvent();
        t.join(2000);
        assertEquals(0, woke.get());
    }

    @Test
    public void objectQueueIsFirstInFirstOutAndBlocks() throws Exception
    {
        ObjectQueue q = new ObjectQueue();
        q.postObject("a");
        q.postObject("b");
        assertEquals("a", q.waitForObject());
        assertEquals("b", q.waitForObject());
        assertTrue(q.empty());
        final Object[] got = new Object[1];
        Thread t = new Thread(() -> got[0] = q.waitForObject());
        t.start();
        Thread.sleep(200);
        // Still alive after 200 ms shows waitForObject blocks on an empty queue.
        assertTrue(t.isAlive());
        q.postObject("c");
        t.join(2000);
        assertEquals("c", got[0]);
    }

    @Test
    public void objectQueueWaitersNeverReturnNull() throws Exception
    {
        final Object[] got = new Object[2];
        // Round 0 checks waitForObject and round 1 checks waitForObjectI, which can throw
        // InterruptedException.
        for (int i = 0; i < 2; i++) {
            final int which = i;
            ObjectQueue q = new ObjectQueue();
            Thread t = new Thread(() -> {
                try { got[which] = which == 0 ? q.waitForObject() : q.waitForObjectI(); } catch (InterruptedException e) { }
            });
            t.start();
            Thread.sleep(200);
            // another consumer takes the object before the woken waiter runs
            synchronized (q) {
                q.postObject("taken");
                assertEquals("taken", q.waitForObject());
            }
            Thread.sleep(200);
            q.postObject("next");
            t.join(2000);
        }
        assertArrayEquals(new Object[] {"next", "next"}, got);
    }

    @Test
    public void aFailedTaskIsNeitherRunAgainNorAbortedLater() throws Exception
    {
        // One thread, and a 300 ms limit on the task, which throws as soon as it runs.
        ThreadPool pool = new ThreadPool("FailPool", 1, 1, 600);
        AtomicInteger runs = new AtomicInteger(), aborts = new AtomicInteger();
        pool.addWork(new Abortable() {
            public void run() { runs.incrementAndGet(); throw new IllegalStateException("the task fails"); }
            public void abort() { aborts.incrementAndGet(); }
        }, 300);
        // Sleeping well past the 300 ms limit gives the pool time to abort the task if it wrongly
        // tracked it after the failure.
        Thread.sleep(2500);
        assertEquals("runs", 1, runs.get());
        assertEquals("aborts", 0, aborts.get());
        pool.stop();
    }
}
