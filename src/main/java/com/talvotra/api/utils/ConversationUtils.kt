/*
 * Prepares media folders so their files are kept out of the device media scan, and sets or clears
 * the favourite flag of messages by ID. Favourite changes are passed straight to
 * FlyDatabaseManager.MESSAGE, which stores the flag.
 */
package com.talvotra.api.utils

import com.contus.flycommons.LogMessage
import com.talvotra.FlyDatabaseManager

import java.io.File
import java.io.FileWriter
import java.io.IOException

/**
 * Util class to manage conversation media
 *
 */

object ConversationUtils {
  val TAG = ConversationUtils::class.simpleName


  /**
   * Creates a .nomedia file in the given folder
   *
   * @param rootPath path of app location
   */
  fun createDotNoMediaFile(rootPath: String) {
    val sentMedia = File(rootPath)
    // The folder and any missing parents are created first so the marker file has a directory to
    // live in.
    if (!sentMedia.exists()) {
      sentMedia.mkdirs()
    }
    val noMediaFile = File(sentMedia, ".nomedia")
    if (!noMediaFile.exists()) {
      try {
        // Opening the FileWriter creates an empty .nomedia file; nothing is written, and the
        // writer is only logged before use closes it.
        FileWriter(noMediaFile).use { writer ->
          LogMessage.d(
              TAG, "createNoMedia: $writer"
          )
        }
      } catch (e: IOException) {
        // Write failures are logged and not rethrown, so callers are not told when the file could
        // not be created.
        LogMessage.e(e)
      }
    }
  }

  /**
   * Used to mark messages as favourite
   * @param msgIdList - list of MsgIds to favourite
   */
  fun markAsFavourites(msgIdList: List<String>) {
    // Passing true marks every listed ID as favourite; removeFromFavourites passes false through
    // the same call.
    FlyDatabaseManager.MESSAGE.updateMessageFavouriteOrUnFavouriteStatus(
        msgIdList, true
    )
  }

  /**
   * Used to remove messages from favourites
   * @param msgIdList - list of MsgIds to remove favourites
   */
  fun removeFromFavourites(msgIdList: List<String>) {
    FlyDatabaseManager.MESSAGE.updateMessageFavouriteOrUnFavouriteStatus(
        msgIdList, false
    )
  }
}
