/*
 * Runs Runnable tasks on a pool of worker threads that grows with the backlog and shrinks on idle
 * time. Tasks wait in workQueue under a unique Date key, so the oldest key is handed out first,
 * and checkAndHandout pairs it with the most recently freed thread. Each PoolThread loops between
 * waiting on its MtxEvent and running one task, and ends on a KillPill, an interrupt, or an idle
 * timeout above min. Tasks added with a timeout get a deadline in workingThreads, and timerFired
 * stops threads whose deadline has passed. stop shuts the pool down in escalating steps.
 */
package com.hp.jcore.util;

import com.hp.jcore.logger.Tracer;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;

public class ThreadPool implements TimerListener {

    public ThreadPool(String aName) {

        // Keeps at least one thread, allows five, and gives each thread a 10000 ms idle wait
        // before it may leave.
        this(aName, 1, 5, 10000);
        autoMode = false;

    }

    public ThreadPool(String aName, long timeout) {

        this(aName, 1, 5, timeout);
        autoMode = false;

    }

    public ThreadPool(String aName, int aMin, int aMax, long timeout) {
        name = aName;
        min = aMin;
        max = aMax;
        lifetime = timeout;
        // The timer calls back timerFired on this pool, which enforces task deadlines and retries
        // the hand-out.
        TimeoutTimer = new MultiTimer(1000, this, "JCore.frameworkTimer");
        // Starts aMin threads straight away; each registers itself in threads and availableThreads
        // once its run begins.
        adjustPoolThreadCount(aMin);
        // tg is still null while those first threads are made; Thread then takes the group itself,
        // normally the creating thread's, which is the value stored here.
        tg = Thread.currentThread().getThreadGroup();
    }

    /**
     * An Abortable is queued like any Runnable; to is its allowed run time in ms, with 0 meaning
     * no deadline.
     */
    public synchronized void addWork(Abortable anAbortable, long to) {
        addWork(anAbortable, to, new Date(System.currentTimeMillis()));
    }

    public synchronized void addWork(Runnable task) {
        addWork(task, 0, new Date(System.currentTimeMillis()));
    }

    public synchronized void addWork(Runnable task[]) {
        addWork(task, 0, new Date(System.currentTimeMillis()));
    }

    public synchronized void addWork(Abortable task[], long to) {
        addWork(task, to, new Date(System.currentTimeMillis()));
    }

    public synchronized void addWork(Runnable task, Date addTime) {
        if (done) {
            return;
        }


        // Two tasks added at time 1000 get keys 1000 and 1001, so both stay queued in the order
        // they came.
        Date key = getUnusedDate(addTime);

        Object oldWorker = workQueue.put(key, task);

        if (oldWorker != null) {
            System.err.println(Thread.currentThread().getName() + " ERROR!!! public addWork(2) just overwrote a worker for [key=" + key + "] [oldWorker=" + oldWorker.toString() + "] [newWorker=" + task + "]");
        }

        // Hand out first, then grow: with max 5, three threads all busy and two tasks still
        // queued, one more thread is started per call.
        checkAndHandout();
        if (getWorkQueueSize() > getAvailableThreadCount() && threadCount < max) {
            addPoolThread();
        }

    }

    private synchronized void addWork(Runnable task, long to, Date addTime) {
        if (done) {
            return;
        }

        // The allowance is keyed by the task object, so one instance queued twice shares one
        // entry; the thread that starts it turns it into a deadline.
        if (to != 0) {
            synchronized (timeoutValues) {
                timeoutValues.put(task, new Long(to));
            }
        }

        Date key = getUnusedDate(addTime);

        Object oldWorker = workQueue.put(key, task);
        if (oldWorker != null) {
            System.err.println(Thread.currentThread().getName() + " ERROR!!! private addWork(3) just overwrote a worker for [key=" + key + "] [oldWorker=" + oldWorker.toString() + "] [newWorker=" + task + "]");
        }
        checkAndHandout();
        if (getWorkQueueSize() > getAvailableThreadCount() && threadCount < max) {
            addPoolThread();
        }
    }

    private synchronized void addWork(Runnable[] task, long to, Date addTime) {

        // All tasks share addTime; getUnusedDate spaces them 1 ms apart, keeping array order.
        for (int i = 0; i < task.length; i++) {
            addWork(task[i], to, addTime);
        }
    }

    public synchronized void purgeWorkQueue() {
        // Only queued tasks go; running tasks and their timeout entries stay.
        synchronized (workQueue) {
            workQueue.clear();
        }
    }

    private synchronized Date getUnusedDate(Date d) {
        Date key = d;

        // Steps forward 1 ms at a time until the key is free in workQueue.
        while (workQueue.containsKey(key)) {

            key = new Date(key.getTime() + 1);
        }
        return key;
    }

    public synchronized boolean removeWork(Runnable task) {

        // Compares by identity and removes the first queued match only; a task already handed to a
        // thread is not found.
        Iterator i = workQueue.values().iterator();
        Object o = null;

        while (i.hasNext()) {
            o = i.next();
            if (o instanceof Runnable)
                if (task == o) {
                    i.remove();
                    return true;
                }
        }

        return false;
    }

    public synchronized boolean removeWork(Abortable task) {

        Iterator i = workQueue.values().iterator();
        Object o = null;

        while (i.hasNext()) {
            o = i.next();
            if (o instanceof Abortable)
                if (task == o) {
                    i.remove();
                    return true;
                }
        }

        return false;
    }

    public String[] currentWork() {
        // Reports what each busy thread holds, through nextWork's toString.
        String[] str = new String[busyThreads.size()];
        int i = 0;
        for (PoolThread pt : (List<PoolThread>) busyThreads) {
            str[i++] = pt.nextWork.toString();
        }

        return str;
    }

    public void setDaemon(boolean b) {
        // Read when a PoolThread is built, so only threads started later take the new setting.
        UseDaemon = b;
    }

    public void setTracer(Tracer tr, int trLevel) {
        this.tr = tr;
        this.trLevel = trLevel;
    }

    public synchronized boolean isIdle() {
        // Busy covers threads from the moment they wake until they list themselves available
        // again.
        return workQueue.size() == 0 && busyThreads.size() == 0;
    }

    public int getAvailableThreadCount() {
        return availableThreads.size();
    }

    public int getWorkQueueSize() {
        return workQueue.size();
    }

    public List getBusyThreads() {
        // The live synchronized list, not a copy.
        return busyThreads;
    }

    public int getBusyThreadCount() {
        return busyThreads.size();
    }

    public int getThreadCount() {
        // Counts threads that have begun run, which can lag or lead threadCount, the number the
        // pool has ordered.
        return threads.size();
    }

    public void setMin(int i) {
        if (done) {
            return;
        }
        // Raising min starts threads up to it; lowering min removes none, and extra threads leave
        // as their idle waits time out.
        if (min < i) {
            adjustPoolThreadCount(i);
        }
        min = i;
    }

    public void setMax(int i) {
        if (done) {
            return;
        }
        // adjustPoolThreadCount sets the count to exactly i: lowering max from 5 to 3 with four
        // threads sends one KillPill, but with one thread it starts two more.
        if (max > i) {
            adjustPoolThreadCount(i);
        }
        max = i;
    }

    public void stop() {
        // With a zero timeout the polling loop never runs, so any live thread goes straight to the
        // abort or interrupt step.
        stop(0);
    }

    public void stop(long timeout) {

        // The timer stops first so checkAndKill no longer stops threads during shutdown.
        TimeoutTimer.stop();

        // From here addWork, setMin and setMax return at once.
        done = true;

        long start = System.currentTimeMillis();
        long now = start;

        // Queues one KillPill per counted thread.
        adjustPoolThreadCount(0);

        try {
            // Polls once a second until every thread has left threads or the timeout has passed.
            while ((threads.size() != 0) && ((now - start) < timeout)) {
                Thread.sleep(1000);
                now = System.currentTimeMillis();
                status();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (threads.size() > 0) {
            trace(1, threads.size() + " Threads did not shut down correctly within: " + timeout + "ms");
            trace(1, "Attempting to interrupt them");

            synchronized (threads) {
                PoolThread pt;

                Iterator i = threads.iterator();

                while (i.hasNext()) {
                    pt = (PoolThread) i.next();
                    // A thread running an Abortable is asked to abort; any other is interrupted,
                    // which wakes an idle thread with reason 3 so it exits.
                    if (pt.nextWork instanceof Abortable) {
                        ((Abortable) pt.nextWork).abort();
                    } else
                        pt.t.interrupt();
                }


            }

            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            trace(1, threads.size() + " Threads did not respond to being interrupted");
            trace(1, "Will now stop each of these threads");

            synchronized (threads) {
                Iterator i2 = threads.iterator();

                while (i2.hasNext()) {
                    PoolThread pt2 = (PoolThread) i2.next();
                    // Thread.stop raises ThreadDeath in the worker; its handler in run calls
                    // cleanUp, which takes it off threads, then rethrows.
                    pt2.t.stop();

                }


            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        // THREADS_LEFT_AFTER_STOP is zero, so any thread still listed counts as a leak.
        if (threads.size() ==THREADS_LEFT_AFTER_STOP) {
            trace(1, name + " Has shut down in a nice fashion:");
        } else if (threads.size() < THREADS_LEFT_AFTER_STOP) {
            trace(0, name + " Extra threads died..?");
        } else if (threads.size() > THREADS_LEFT_AFTER_STOP) {
            trace(0, name + " Not everyone is dead...possible threadleak!");
        }
    }

    private synchronized void adjustPoolThreadCount(int NewThreadCount) {

        int i = 0;

        // The count moves by the difference: from 5 to 2 queues three KillPills, from 2 to 5
        // starts three threads.
        if (NewThreadCount == threadCount) {
            return;
        }

        if (NewThreadCount < threadCount) {
            i = threadCount - NewThreadCount;
            for (int j = 0; j < i; j++) {
                removePoolThread();
            }

            return;
        }

        if (NewThreadCount > threadCount) {
            i = NewThreadCount - threadCount;
            for (int j = 0; j < i; j++) {
                addPoolThread();
            }

            return;
        }
    }

    private void log(String aMessage) {
        trace(trLevel, aMessage);
    }

    private void trace(int aLevel, String aMessage) {
        if (tr != null) {
            tr.trace(aLevel, aMessage);
        }
    }

    private synchronized void checkAndHandout() {
        // Gives out at most one task per call; makeThreadAvailable calls again each time a thread
        // frees up.
        if (availableThreads.size() == 0) {
            return;
        }
        synchronized (workQueue) {
            if (workQueue.size() == 0) {
                return;
            }

            // Index 0 is the thread freed most recently, so idle threads are reused last-in
            // first-out.
            PoolThread pt = (PoolThread) availableThreads.remove(0);
            Runnable task = null;
            Date firstKey = (Date) workQueue.firstKey();
            task = (Runnable) workQueue.remove(firstKey);

            if (!pt.isBusy()) {
                pt.giveWork(task);
            } else {
                // A thread that reports busy cannot take the task, so it goes back under its own
                // key and addWork tries the hand-out again.
                addWork(task, firstKey);
            }
        }
    }

    private void addPoolThread() {

        // Counted before the thread exists; it joins availableThreads only once its run starts, so
        // the hand-out below may find it not yet listed.
        threadCount++;

        new PoolThread(name, lifetime, this);
        checkAndHandout();
        status();

    }

    private synchronized void removePoolThread() {

        // Counted down now. The thread that takes the pill does not count down again. The pill
        // is queued directly, as addWork drops all work once stop has begun.
        threadCount--;
        workQueue.put(getUnusedDate(new Date(System.currentTimeMillis())), new KillPill());
        // The pill's key is the current time, so it sits behind every task queued earlier and
        // stops a thread only after those are handed out.
        checkAndHandout();
        status();
    }

    private synchronized void makeThreadAvailable(PoolThread pt) {

        busyThreads.remove(pt);
        // Adding at the front keeps recently used threads busy and leaves those at the back idle
        // long enough to reach their lifetime.
        availableThreads.add(0, pt);
        status();
        checkAndHandout();
    }

    private synchronized void makeThreadBusy(PoolThread pt) {

        availableThreads.remove(pt);
        busyThreads.add(pt);
        status();
    }

    private synchronized void status() {
    }

    private void workFinished(long elapsed) {
        // Resizing runs only in autoMode. Every sampleRate finished tasks the average time is
        // compared with the last sample: above 120% counts incDec down, otherwise up.
        if (autoMode) {

            synchronized (lock) {

                TotalTimes += elapsed;

                HowMany += 1;

                if ((HowMany % (sampleRate * 50) == 0)) {
                    optimalFound = false;
                    incDec = 0;
                }

                if ((HowMany % (sampleRate)) == 0) {

                    long tmpAverage = TotalTimes / HowMany;
                    // oldAverage starts at Long.MAX_VALUE, so the first sample gives a ratio of 0
                    // and counts up.
                    if ((100 * tmpAverage / oldAverage) > 120) {
                        incDec--;

                    } else {
                        incDec++;
                    }

                    if (incDec < -2) {
                        // When incDec falls below -2 the pool halves, e.g. 6 threads to 3, and
                        // growth stops until optimalFound is cleared.
                        adjustPoolThreadCount(threadCount / 2);
                        optimalFound = true;
                    }
                    if (!optimalFound) {
                        // Otherwise it grows by half, 4 threads to 6; with 1 thread, (int)1.5 is 1
                        // and nothing changes. Neither step is held to min or max.
                        adjustPoolThreadCount((int) (threadCount * 1.5));

                    }

                    oldAverage = tmpAverage;
                    TotalTimes = 0;
                    HowMany = 0;
                }
            }
        }
    }

    /**
     * Shared by every pool, it numbers thread names across all of them.
     */
    private static long threadID = 0;

    private class PoolThread implements Runnable {

        /**
         * False while the thread waits for work, true from wake-up until it lists itself available
         * again.
         */
        private volatile boolean busy = false;
        private Thread t = null;
        private MtxEvent signal = new MtxEvent();
        /**
         * Set by giveWork under the pool lock before the signal, and read by stop, checkAndKill
         * and currentWork from other threads.
         */
        public volatile Runnable nextWork = null;
        private long lifetime = 0;
        private ThreadPool outside = null;

        public String toString() {
            if (nextWork == null) {
                return "PT not working on anything";
            } else {
                return "PT is working on: " + nextWork.toString();
            }
        }

        public Thread getThread() {
            return this.t;
        }

        public PoolThread(String baseName, ThreadPool aThreadPool) {
            this(baseName, 0, aThreadPool);
        }

        public PoolThread(String aName, long theLifetime, ThreadPool aThreadPool) {
            lifetime = theLifetime;
            outside = aThreadPool;
            t = new Thread(tg, this, aName + " #" + threadID++);
            t.setDaemon(UseDaemon);
            // The thread starts here but adds itself to threads only when run begins.
            t.start();
        }

        public void run() {
            int wakeUpreason = 0;
            boolean done = false;
            threads.add(this);
            while (!done) {
                Date workingThreadKey = null;
                try {
                    // Each pass lists the thread as available, waits up to lifetime for giveWork's
                    // signal, and makeBusy takes it off the available list before the reason is
                    // checked.
                    makeAvailable();
                    wakeUpreason = makeBusy(signal.waitForSignal(lifetime));
                    long start = 0;
                    // 1 = timed out, 3 = interrupted, 0 = signalled with work
                    if (wakeUpreason == 1) {
                        // An idle timeout ends the thread only while more than min threads exist.
                        // Checked and left under the pool's lock, so threads that time out
                        // together leave min.
                        synchronized (outside) {
                            if (threads.size() > min && done == false) {
                                done = true;
                                threadCount--;
                                threads.remove(this);
                            }
                        }
                    } else if (wakeUpreason == 3) {
                        // An interrupt ends the thread; threadCount drops here and cleanUp, after
                        // the loop, removes it from threads.
                        done = true;
                        synchronized (outside) {
                            threadCount--;
                        }
                    } else if (wakeUpreason == 0) {

                        // A KillPill's thread was already counted down by removePoolThread, so
                        // only the loop ends here.
                        if (nextWork instanceof KillPill) {
                            done = true;
                            // A normal exit: cleanUp reports only work a thread dies holding.
                            nextWork = null;

                        } else {
                            start = System.currentTimeMillis();
                            // Only tasks added with a timeout get a deadline: an allowance of 3000
                            // ms starting at time T is tracked at T+3000, or 1 ms later if that
                            // key is taken.
                            if (timeoutValues.containsKey(nextWork)) {
                                Long longTimeout = (Long) timeoutValues.get(nextWork);
                                Date jobTimeout = new Date(System.currentTimeMillis() + longTimeout.longValue());
                                workingThreadKey = aboutToWork(this, jobTimeout);
                            }

                            // Runs on this thread; anything it throws other than ThreadDeath is
                            // caught below, so the thread keeps serving.
                            nextWork.run();

                            dropWork(workingThreadKey);
                            synchronized (lock) {
                                TotalTimes += System.currentTimeMillis() - start;
                                HowMany++;
                            }

                            workFinished(System.currentTimeMillis() - start);
                        }

                    }

                } catch (ThreadDeath td) {
                    // ThreadDeath comes from Thread.stop in stop or checkAndKill; cleanUp takes
                    // the thread off the lists and the error is rethrown so the thread ends.
                    cleanUp();
                    trace(3, "We were stopped! " + Thread.currentThread().getName());
                    System.gc();
                    throw td;
                } catch (Error e) {

                    trace(1, "Thread[" + Thread.currentThread().getName() + "] got an error: " + e.getMessage());
                    System.err.println("A Worker for ThreadPool got this: ");
                    e.printStackTrace();
                    // The thread survives an Error or Exception from its task: its deadline and
                    // work are dropped and the loop goes on.
                    dropWork(workingThreadKey);

                } catch (Exception e) {
                    trace(1, "Thread[" + Thread.currentThread().getName() + "] got an exception: " + e.getMessage());
                    System.err.println("A Worker for ThreadPool got this: ");
                    e.printStackTrace();
                    dropWork(workingThreadKey);

                }
            }

            cleanUp();
        }

        /**
         * Lets go of the task that ran, however it ended: its deadline entry goes, so checkAndKill
         * will not stop this thread later, and it is not taken for new work.
         */
        private void dropWork(Date workingThreadKey) {
            // Only tasks that got a deadline in run have an entry to remove.
            if (workingThreadKey != null) {
                synchronized (timeoutValues) {
                    timeoutValues.remove(nextWork);
                }
                finishedWork(workingThreadKey);
            }
            nextWork = null;
        }

        protected void finalize() throws Throwable {
        }

        private void createReplacement() {
        }

        public boolean isBusy() {
            return busy;
        }

        public void giveWork(Runnable task) {
            synchronized (outside) {
                // nextWork is set before the signal, so the woken thread finds its task.
                nextWork = task;
                signal.signalEvent();
            }
        }

        private int makeBusy(int Status) {
            synchronized (outside) {
                // Taken off availableThreads under the pool lock, so checkAndHandout cannot pick
                // it while it decides why it woke.
                makeThreadBusy(this);
                busy = true;

                // work arrived just as the wait timed out: treat it as a normal wakeup
                if (Status == 1)
                    if (nextWork != null) {
                        signal.reset();
                        return 0;
                    }
                return Status;

            }
        }

        private void makeAvailable() {
            // Cleared before listing it, so checkAndHandout sees a free thread when the listing
            // triggers a hand-out.
            busy = false;
            makeThreadAvailable(this);
        }

        private void cleanUp() {

            // Removes the thread from every list and its task's timeout entry, and reports work it
            // was still holding.
            if (threads != null) {
                threads.remove(this);
            }
            if (availableThreads != null) {
                availableThreads.remove(this);
            }

            if (busyThreads != null) {
                busyThreads.remove(this);
            }
            if (timeoutValues != null) {
                synchronized (timeoutValues) {
                    timeoutValues.remove(nextWork);
                }
            }
            if (nextWork != null) {
                System.err.println("PoolThread \"" + this + "\" died while holding onto: " + nextWork);
            }
        }
    }

    // Work item that tells the pool thread picking it up to exit.
    private class KillPill implements Runnable {
        public void run() {
        }
    }

    /**
     * Runs abort on its own daemon thread, so checkAndKill can bound the wait: join waits up to ms
     * and tells whether abort returned.
     */
    private class AbortExecutor implements Runnable {

        private volatile boolean m_bDone = false;

        private Abortable m_obj;
        private Thread m_t;
        private MtxEvent m_mtx;


        public AbortExecutor(Abortable obj) {

            m_obj = obj;
            m_mtx = new MtxEvent();
            m_t = new Thread(tg, this, "AbortExecutor");
            m_t.setDaemon(true);
            m_t.start();


        }

        public void run() {

            m_obj.abort();
            m_bDone = true;
            m_mtx.signalEvent();

        }

        public boolean join(long ms) {

            m_mtx.waitForSignal(ms);
            // m_bDone is true only once abort has returned, so false after 5000 ms means it is
            // still running.
            return m_bDone;

        }

        public void stop() {
            m_t.stop();
        }

    }


    private final static int THREADS_LEFT_AFTER_STOP = 0;


    /**
     * Task to allowed run time in ms, for tasks added with a nonzero timeout.
     */
    private HashMap timeoutValues = new HashMap();

    /**
     * Deadline Date to the PoolThread running the task; sorted, so firstKey is the earliest
     * deadline.
     */
    private TreeMap workingThreads = new TreeMap();
    private MultiTimer TimeoutTimer = null;
    private int incDec = 0;
    private boolean optimalFound = false;

    private long TotalTimes = 0;
    private long HowMany = 0;
    /**
     * Timing totals, updated under lock by run and workFinished.
     */
    private long oldAverage = Long.MAX_VALUE;
    private Object lock = new Object();
    private int sampleRate = 10;
    private boolean autoMode = false;
    private long oldSampleTime = Long.MAX_VALUE;

    private List threads = Collections.synchronizedList(new LinkedList());
    /**
     * Idle threads, most recently freed first.
     */
    private List availableThreads = Collections.synchronizedList(new LinkedList());
    private List busyThreads = Collections.synchronizedList(new LinkedList());
    /**
     * Queued tasks and KillPills keyed by unique Date, oldest first.
     */
    private SortedMap workQueue = Collections.synchronizedSortedMap(new TreeMap());
    private boolean done = false;
    private String name = null;
    /**
     * Threads the pool has ordered minus those told or found to leave; can differ for a while from
     * threads.size().
     */
    private int threadCount = 0;
    private int max = DEFAULT_MAX;
    private int min = DEFAULT_MIN;
    private long lifetime = 0;
    private int trLevel = TRLEVEL_DEFAULT;
    private Tracer tr = null;
    private boolean UseDaemon = false;
    private ThreadGroup tg = null;

    private final static int DEFAULT_MIN = 1;
    private final static int DEFAULT_MAX = 5;
    private final static int TRLEVEL_DEFAULT = 5;


    private void checkAndKill() {

        // Grows the pool first if the backlog exceeds idle threads, as addWork does.
        if (getWorkQueueSize() > getAvailableThreadCount() && threadCount < max) {
            addPoolThread();
        }

        synchronized (workingThreads) {
            Date key = null;
            try {
                key = (Date) workingThreads.firstKey();
            } catch (NoSuchElementException e1) {
                return;
            }
            // Sorted keys let the loop stop at the first deadline still in the future: with
            // deadlines 9000 and 12000 checked at 10000, only the first is handled.
            while (key.getTime() < System.currentTimeMillis()) {

                PoolThread pt = (PoolThread) workingThreads.remove(key);
                busyThreads.remove(pt);

                if (pt.nextWork instanceof Abortable) {

                    Abortable obj = (Abortable) pt.nextWork;
                    AbortExecutor ae = new AbortExecutor(obj);
                    // Gives abort 5000 ms on its own thread; if it has not returned, that thread
                    // is stopped.
                    if (!ae.join(5000))
                        ae.stop();

                }

                // The worker gets ThreadDeath and runs cleanUp, which does not count it down, so
                // threadCount drops here.
                pt.getThread().stop();
                threadCount--;
                if (getWorkQueueSize() > getAvailableThreadCount() && threadCount < max) {
                    addPoolThread();
                }
                System.gc();
                try {
                    key = (Date) workingThreads.firstKey();
                } catch (NoSuchElementException e) {
                    return;
                }
            }
        }

    }

    public long averageTime() {

        // With nothing timed, HowMany is set to 1 and the result is TotalTimes itself.
        if (HowMany == 0) {
            HowMany = 1;
        }

        return TotalTimes / HowMany;
    }

    public void timerFired(EventObject evt) {

        // Overdue tasks are handled first, then one queued task is handed to an idle thread.
        checkAndKill();

        checkAndHandout();
    }

    private Date aboutToWork(PoolThread pt, Date jobTimeout) {
        synchronized (workingThreads) {
            Date key = jobTimeout;
            // Same 1 ms stepping as getUnusedDate; the key is returned so finishedWork removes
            // exactly this entry.
            while (workingThreads.containsKey(key)) {

                key = new Date(key.getTime() + 1);
            }

            workingThreads.put(key, pt);
            return key;
        }
    }

    private void finishedWork(Date key) {
        synchronized (workingThreads) {

            workingThreads.remove(key);
        }
    }
}
