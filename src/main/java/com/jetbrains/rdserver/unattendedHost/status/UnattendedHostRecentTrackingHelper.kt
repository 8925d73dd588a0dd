/*
 * Writes the process id, the direct link and the current time to a status file in the system
 * folder. It writes once at start, then every minute on a daemon timer thread.
 */
package com.jetbrains.rdserver.unattendedHost.status

import com.intellij.openapi.application.PathManager
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.fixedRateTimer

// Keeps this host's status file in the system folder fresh, so that tools on this machine see it alive
object UnattendedHostRecentTrackingHelper {
  const val STATUS_FILE_NAME = "unattended-host-status.txt"
  private const val RENEWAL_PERIOD_MS = 60_000L

  private val started = AtomicBoolean(false)

  fun startCommonStatusRenewal() {
    // Only the first call passes compareAndSet and starts the timer; later calls return at once.
    if (!started.compareAndSet(false, true)) return
    writeStatus()
    fixedRateTimer("unattended host status", daemon = true, initialDelay = RENEWAL_PERIOD_MS, period = RENEWAL_PERIOD_MS) {
      writeStatus()
    }
  }

  private fun writeStatus() {
    // Before initUnattendedMode this is null, and the file then reads link=null.
    val link = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()
    Files.writeString(PathManager.getSystemDir().resolve(STATUS_FILE_NAME),
                      "pid=${ProcessHandle.current().pid()}\nlink=$link\ntime=${Instant.now()}\n")
  }
}
