// Stand-in for Sentry's task queue io.sentry.hints.i, which no served artifact holds.
package io.sentry.hints

import java.util.concurrent.Executor

/** Runs each task that it is given. */
class i : Executor {
    override fun execute(task: Runnable) = task.run()
}
