package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.WorkUnit;
import com.ibm.CORBA.ras.Trc;

/**
 * ThreadPoolImpl implements a pool of worker threads to be used to recycle
 * threads in the ORB. Please refer to the WorkerPool and WorkQueue
 * classes for implementation details.
 */
public class ThreadPoolImpl implements ThreadPool {

    // Trace class
    private static final String CLASS = ThreadPoolImpl.class.getName();

    // The ThreadPool properties
    private int minPoolSize;
    private int maxPoolSize;             
    private long inactivityTimeout;
    private boolean isGrowable;

    // ThreadPool objects
    private WorkerPool workerPool;
    private WorkQueue workQueue;

    /**
     * Called on ORB startup. Reads the thread pool properties from the ORB
     * and starts the minimum number of worker threads.
     */
    public void init( com.ibm.CORBA.iiop.ORB orb)
    {
        // Read the pool properties from the ORB
        minPoolSize = orb.getThreadPoolMinSize();
        maxPoolSize     = orb.getThreadPoolMaxSize();
        inactivityTimeout = orb.getThreadPoolTimeOut();
        isGrowable = orb.getThreadPoolIsGrowable();

        // initialize pools and queues
        workerPool = new WorkerPool(minPoolSize, maxPoolSize, 
                                        inactivityTimeout, isGrowable);
        // The timeout is in milliseconds, as the trace below reports.
        workQueue = new WorkQueue();          

        // cross reference
        workerPool.setWorkQueue(workQueue);
        // Both cross references are set before any thread starts, so a worker can reach the queue
        // from its first iteration.
        workQueue.setWorkerPool(workerPool);         

        // start minimum number of threads
        workerPool.initializeThreads();  

        if (Trc.enabled())
            Trc.info(Trc.FINEST, 
                "ThreadPool initialization completed. The ThreadPool properties are set as follows: " +
                "MinimumSize=" + minPoolSize + 
                " threads,  MaximumSize=" + maxPoolSize +  
                " threads,  InactivityTimeout=" + inactivityTimeout +   
                " milliseconds ,  IsGrowable=" + isGrowable + ".",
                CLASS, "init413");

    } // init

    /**
     * Called at ORB shutdown
     * Stops ThreadPool by shutting down the work queue.
     */
    public void cleanup()
    {
        // init must have run first, since workQueue is null until then.
        workQueue.shutdown();
    }

    /**
     * Starts a work unit via a worker thread.
     *
     * @param wu the object of the WorkUnit interface which implements the unit
     *           of work processed by a worker thread.
     */
    public void startWorkerThread( WorkUnit wu)
    {     
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "startWorkerThread427");

        // The unit is only queued. Whichever worker WorkQueue and WorkerPool hand it to runs it,
        // and a new thread is started only as the pool's rules allow.
        workQueue.addWorkToDo( wu);

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "startWorkerThread433");
    } // startWorkerThread


    /**
     * Returns ThreadPool's inactivityTimeout property.
     */
    public long getInactivityTimeout(){
        return inactivityTimeout;
    } // getInactivityTimeout

    /**
     * Returns ThreadPool's isGrowable property.
     */
    public boolean isGrowable(){
        return isGrowable;
    } // isGrowable

    /**
     * Returns ThreadPool's maxPoolSize property.
     */
    public int getMaxPoolSize(){
        return maxPoolSize;
    } //getMaxPoolSize
        

    /**
     * Returns ThreadPool's minPoolSize property.
     */
    public int getMinPoolSize(){    
        return minPoolSize;
    } //getMinPoolSize
} // ThreadPoolImpl
