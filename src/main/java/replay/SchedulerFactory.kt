/*
 * Each invocation creates a new executor that runs scheduled tasks on one thread.
 */
package replay

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object SchedulerFactory : () -> ScheduledExecutorService {
    override fun invoke(): ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor()
}
