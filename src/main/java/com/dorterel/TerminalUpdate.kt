/*
 * Reports and installs a software update for the connected reader. checkForUpdate reads the update
 * already recorded on the connected Reader and passes it to a completion. installUpdate builds on
 * that result: it installs the update when one exists and emits a failure event otherwise.
 */
package com.dorterel

import com.dorterel.emitters.UpdateEmitter
import com.dorterel.model.LocalErrors
import com.dorterel.utils.Converters
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.models.ReaderSoftwareUpdate
import com.stripe.stripeterminal.external.models.TerminalException

object TerminalUpdate {
  fun checkForUpdate(completion: (ReaderSoftwareUpdate?, TerminalException?) -> Unit) {
    if (!Terminal.isInitialized()) {
      completion(null, null)
      return
    }

    // No connected reader and no pending update both produce (null, null), and this method always
    // passes a null error.
    Terminal.getInstance().connectedReader?.let {
      completion(it.availableUpdate, null)
    } ?: run {
      completion(null, null)
    }
  }

  fun installUpdate() {
    // On the completion of the `checkForUpdate` method, install the available update
    checkForUpdate { update, error: TerminalException? ->
      error?.let { e ->
        UpdateEmitter.onReportReaderSoftwareUpdateFailed(Converters.fromStripeToLocalError(e.errorCode), e.errorMessage)
      }

      when {
        // Because checkForUpdate always passes a null error, this check alone decides the outcome.
        // A missing reader or missing update emits READER_SOFTWARE_UPDATE_FAILED with "Update
        // unavailable".
        Terminal.isInitialized() && update != null -> {
          Terminal.getInstance().installAvailableUpdate()
        }

        else -> {
          // Terminal not initialized or no update available
          UpdateEmitter.onReportReaderSoftwareUpdateFailed(LocalErrors.READER_SOFTWARE_UPDATE_FAILED, "Update unavailable")
        }
      }
    }
  }
}
