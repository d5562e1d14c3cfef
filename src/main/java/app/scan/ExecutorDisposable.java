/*
 * Ties an executor to a Compose disposable effect and shuts it down on dispose.
 */
package app.scan;

import androidx.compose.runtime.DisposableEffectResult;

import java.util.concurrent.ExecutorService;

public final class ExecutorDisposable implements DisposableEffectResult {
   public final ExecutorService executor;

   public ExecutorDisposable(final ExecutorService executor) {
      this.executor = executor;
   }

   public void dispose() {
      // Queued tasks still run, but new ones are refused.
      this.executor.shutdown();
   }
}
