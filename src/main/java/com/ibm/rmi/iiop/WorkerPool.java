/*
 * Keeps worker threads that all take work from the WorkQueue given at creation, so setWorkQueue
 * must come before initializeThreads or createThread. Threads up to maxSize are created to stay on
 * the queue and are kept in the pool list. Past that, a growable pool creates extra threads that
 * are not tracked and do not stay on the queue. removeWorkerThread refills the list to minSize
 * until shutdown is requested.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.ras.Trc;

import java.util.LinkedList;

/**
 * Pool of worker threads
 */
final class WorkerPool {
   private static final String CLASS = WorkerPool.class.getName();
   private LinkedList pool;
   private int minSize;
   private int maxSize;
   private boolean isGrowable;
   private long inactivityTimeout;
   private boolean shutdownPending = false;
   private WorkQueue workQueue = null;

   private int threadCounter = 0;
   private boolean initialized = false;

   private WorkerPool() {
   }

   public WorkerPool ( int minSize,
                       int maxSize,
                       long inactivityTimeout,
                       boolean isGrowable) {
      pool = new LinkedList();
      this.minSize = minSize;
      this.maxSize = maxSize;

      // The timeout is remapped: -1 is stored as 0, 0 is stored as -1, and any other value is
      // stored unchanged.
      if (inactivityTimeout == -1) this.inactivityTimeout = 0;
      else if (inactivityTimeout == 0) this.inactivityTimeout = -1;
      else this.inactivityTimeout = inactivityTimeout;

      this.isGrowable = isGrowable;

   }

   synchronized void setWorkQueue (WorkQueue workQueue) {
      this.workQueue = workQueue;
   }

   synchronized void initializeThreads (){
      // Runs once; later calls do nothing even if threads have since been removed.
      if (!initialized){
         for (int i = 0 ; i< minSize ; i++) {
            /* Create Threads in the Pool */
            createThread();
         }
         initialized = true;
      }
   }

   /**
    * Returns true when a thread was made, whether tracked or extra, and false when the pool is
    * full and cannot grow.
    */
   synchronized boolean createThread () {
      if (pool.size() < maxSize) {
         return pool.add(createWorkerThread(true));
      } else if ( isGrowable ) {
         createWorkerThread(false);
         return true;
      } else {
         if (Trc.enabled())
             Trc.info(Trc.FINEST,"Could not create a new Thread to service the request,"
               + "  it will be queued until an existing thread becomes available."
               + " If you see a lot of these messages,  and suspect a Thread "
               + "bottleneck,  please review the com.ibm.CORBA.ThreadPoolImpl "
               + "property settings.",CLASS,"createThread325");
         return false;
      }
   }

   synchronized void removeWorkerThread (WorkerThread worker ){
      if ( pool.remove(worker)) {
          	if (Trc.enabled())
              Trc.info(Trc.FINEST,"Removed WorkerThread " + worker.getName() +" from the ThreadPool.", CLASS, "removeWorkerThread337");
      }
      // Refills one thread when the list drops below minSize, unless shutdown is pending.
      if (!isShutdownPending() && (pool.size()<minSize)){
         pool.add(createWorkerThread(true));
      }
   }

   void shutdown () {
	   setShutdownPending(true);
   }

   // Create a Thread, used for worker thread and secondary thread.
   private WorkerThread createWorkerThread(boolean stayOnQueue) {
      // Names run WT=0, WT=1 and so on across tracked and extra threads; callers hold the pool
      // lock, so each name is used once.
      String name = "WT=" + getThreadCounter();
      incrementThreadCounter();
      return new WorkerThread(inactivityTimeout, stayOnQueue, workQueue, name);
   }

   private synchronized void setShutdownPending(boolean shutdown) {
	   shutdownPending = true;   	   
   }
   
   private synchronized boolean isShutdownPending() {
	   return shutdownPending;
   }
   
   private synchronized int getThreadCounter() {
      return  threadCounter; 
   }
   
   private synchronized void incrementThreadCounter(){
	   threadCounter++;
   }
}
