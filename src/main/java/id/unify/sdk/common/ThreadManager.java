/*
 * Runs jobs on two background HandlerThreads, one for database work and one for everything else,
 * each thread running its posted jobs one at a time in posting order. The threads are created when
 * the class loads but started only on first submission, and each Handler is built once after its
 * thread starts. The getters return the thread object, which may not have been started yet.
 */
package id.unify.sdk.common;

import android.os.Handler;
import android.os.HandlerThread;

public class ThreadManager {

  public static final String DB_OPERATION_T_NAME = "unifyid_db_operation_thread";
  public static final String MISC_OPERATION_T_NAME = "unifyid_misc_operation_thread";

  private static HandlerThread dbOperationT = new HandlerThread(DB_OPERATION_T_NAME);
  private static Handler dbOperationHandler = null;

  private static HandlerThread miscOperationT = new HandlerThread(MISC_OPERATION_T_NAME);
  private static Handler miscOperationHandler = null;

  /**
   * Synchronized on the class so that two first callers cannot both call start, which would throw
   * on the second call.
   */
  private static synchronized void startThreadIfNotAlive(final HandlerThread ht) {
    if (!ht.isAlive()) {
      ht.start();
    }
  }

  public static synchronized void runOnDatabaseOperationThread(Runnable job) {
    startThreadIfNotAlive(dbOperationT);
    if (dbOperationHandler == null) {
      // getLooper waits until the started thread has prepared its looper, so the Handler is always
      // bound to a live looper.
      dbOperationHandler = new Handler(dbOperationT.getLooper());
    }
    dbOperationHandler.post(job);
  }

  public static HandlerThread getDatabaseOperationThread() {
    return dbOperationT;
  }

  public static void runOnMiscOperationThread(Runnable job) {
    startThreadIfNotAlive(miscOperationT);
    synchronized (ThreadManager.class) {
      if (miscOperationHandler == null) {
        miscOperationHandler = new Handler(miscOperationT.getLooper());
      }
    }
    miscOperationHandler.post(job);
  }

  public static HandlerThread getMiscOperationThread() {
    return miscOperationT;
  }

}
