/*
 * Runs submitted tasks on worker threads that all execute run on this same object and share a
 * circular task queue guarded by its monitor. execute enqueues and may start a worker; workers
 * wait for work, run tasks outside the lock, and exit after idling 2500 ms. releaseWaiters makes
 * every worker that has already drawn a ticket exit on its next pass.
 */
package com.selnotia.util;

public final class ThreadPool implements Runnable {
    int minThreads, maxThreads;
    int threadCount, idleCount;
    int head, tail, queuedCount;
    long nextTicket;
    long retireBefore;

    Runnable[] queue = new Runnable[8];

    public ThreadPool(int minThreads, int maxThreads) {
        this.minThreads = minThreads;
        this.maxThreads = maxThreads;
        while (threadCount < minThreads)
            spawnWorker();
    }

    public synchronized void releaseWaiters() {
        retireBefore = nextTicket;
        notifyAll();
    }

    private void spawnWorker() {
        new Thread(this).start();
        ++threadCount;
    }


    public synchronized void execute(Runnable task) {
        // When full, the ring is unwrapped into a doubled array starting at index 0; with length 8
        // and head 6, slots 6, 7, 0..5 become 0..7 and tail becomes 8.
        if (queuedCount == queue.length) {
            Runnable[] newQueue = new Runnable[queue.length * 2];
            for (int j = 0; j < queuedCount; ++j)
                newQueue[j] = queue[(head + j) % queue.length];
            queue = newQueue;
            head = 0;
            tail = queuedCount;
        }

        queue[tail++] = task;
        if (tail == queue.length)
            tail = 0;
        ++queuedCount;
        // A new worker starts only when queued tasks outnumber waiting workers and maxThreads has
        // not been reached.
        if (queuedCount > idleCount) {
            if (threadCount < maxThreads)
                spawnWorker();
        }

        notify();
    }


    public void run() {
        long now = System.currentTimeMillis();
        long ticket;
        synchronized (this) {
            // Tickets are drawn when the thread begins running, so releaseWaiters retires a worker
            // only if it drew its ticket before that call.
            ticket = ++nextTicket;
        }

        do {
            long start = System.currentTimeMillis();
            Runnable task = null;
            synchronized (this) {
                if (ticket <= retireBefore) {
                    --threadCount;
                    break; // releaseWaiters was called after thread spawn
                }
                ++idleCount;
                if (queuedCount == 0)
                    try { wait(2500); } catch (Throwable ignored) {}
                --idleCount;
                if (queuedCount != 0) {
                    task = queue[head];
                    queue[head++] = null; // destroy reference to allow GC
                    if (head == queue.length)
                        head = 0;
                    --queuedCount;
                } else { // no work -> check if we can retire
                    // Waking early without work, for example from notifyAll, loops again instead
                    // of retiring.
                    long currentWait = System.currentTimeMillis() - start;
                    if (currentWait >= 2500) {
                        --threadCount;
                        break;
                    }
                }
            }
            if (task != null)
                try { task.run(); } catch (Throwable ignored) {}

        } while (true);

        if (queuedCount == 0 && threadCount == 0)
            System.gc(); // try to free some memory if everything is free
    }

}
