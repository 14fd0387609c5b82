package id.unify.sdk.common;

/**
 * This class is aimed to catch any un-handled exception like OutOfMemoryException and report
 * exception information to sentry. It will not try to handle exception but will pass exception to
 * original default exception handler.
 *
 */
public class UnifyIDSentryUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

  private static final String SDK_PACKAGE_NAME = "id.unify.sdk";
  public static final String UNCAUGHT_EXCEPTION = "Uncaught exception thrown";


  private Thread.UncaughtExceptionHandler originalDefaultExceptionHandler;

  public UnifyIDSentryUncaughtExceptionHandler(Thread.UncaughtExceptionHandler originalDefaultExceptionHandler) {
    this.originalDefaultExceptionHandler = originalDefaultExceptionHandler;
  }

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    // Only the classification differs: both branches report the exception before it is forwarded.
    if (isFromUnifyIdSdk(e)) {
     Logger.reportException(e, UNCAUGHT_EXCEPTION);
    } else {
      Logger.reportIndirectException(e, UNCAUGHT_EXCEPTION);
    }
    // Forwarding keeps the app's normal crash behaviour. With no previous handler, the exception
    // is only reported.
    if (this.originalDefaultExceptionHandler != null) {
      this.originalDefaultExceptionHandler.uncaughtException(t, e);
    }
  }

  /**
   * Replaces the process-wide default handler. Callers pass the current default so it still runs
   * afterwards.
   */
  public static void setup(Thread.UncaughtExceptionHandler originalDefaultExceptionHandler) {
    Thread.UncaughtExceptionHandler sentryExceptionHandler = new UnifyIDSentryUncaughtExceptionHandler(originalDefaultExceptionHandler);
    Thread.setDefaultUncaughtExceptionHandler(sentryExceptionHandler);
  }

  private boolean isFromUnifyIdSdk(Throwable throwable) {
    try {
      for (StackTraceElement element : throwable.getStackTrace()) {
        // Substring match: any frame whose class name contains the SDK package counts as coming
        // from the SDK.
        if (element.getClassName().contains(SDK_PACKAGE_NAME)) {
          return true;
        }
      }
      return false;
    } catch (Throwable t) {
      return true; // in case we hit an exception while analyzing the stack trace, we report it to avoid missing legit crashes
    }
  }
}
