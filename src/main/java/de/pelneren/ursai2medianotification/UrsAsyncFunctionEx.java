package de.pelneren.ursai2medianotification;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Runs doWork on a thread of its own, since Android refuses network I/O on its main thread, and
 * hands its result back to the caller of execute once it is done. A run that fails or is
 * interrupted gives null.
 */
abstract class UrsAsyncFunctionEx<A, R> {

  protected abstract R doWork(A arg);

  R execute(final A arg) {
    FutureTask<R> task = new FutureTask<R>(new Callable<R>() {
      @Override
      public R call() {
        return doWork(arg);
      }
    });
    new Thread(task).start();
    try {
      return task.get();
    } catch (Exception e) {
      return null;
    }
  }
}
