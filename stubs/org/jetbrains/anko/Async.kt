/* Stand-in for anko's doAsync (not served here): runs the block on a background thread. */
package org.jetbrains.anko

import java.util.concurrent.Executors
import java.util.concurrent.Future

private val executor = Executors.newCachedThreadPool()

fun <T> T.doAsync(task: T.() -> Unit): Future<*> = executor.submit { task() }
