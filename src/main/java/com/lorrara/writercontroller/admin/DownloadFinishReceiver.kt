/*
 * Handles a download-complete broadcast by checking, on a new thread, whether the download with
 * the broadcast's id succeeded; if so, it stores the file's local path in PrefHelper, marks the
 * presenter's firmware as ready and passes romVersionCode to romUpdateCallback.
 */
package com.lorrara.writercontroller.admin

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.content.ContextCompat

import com.lorrara.writercontroller.common.FileUtils
import com.lorrara.writercontroller.common.PrefHelper

import kotlin.concurrent.thread

import org.koin.standalone.get

import timber.log.Timber

class DownloadFinishReceiver internal constructor(
  private val presenter: WriterPresenter
) : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    val prefHelper: PrefHelper = presenter.get()
    // -1 is used when the intent carries no download id.
    val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
    // The DownloadManager query runs off the thread that delivered the broadcast.
    thread {
      val query = DownloadManager.Query()
      query.setFilterById(id)
      val manager = ContextCompat.getSystemService(presenter.get<Context>(), DownloadManager::class.java)
      if (manager != null) {
        // use closes the cursor even if reading it throws.
        manager.query(query).use {
          if (it.moveToFirst()) {
            val downloadStatus = it.getInt(it.getColumnIndex(DownloadManager.COLUMN_STATUS))
            // Any status other than successful leaves all state unchanged.
            if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
              val uriString = it.getString(it.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
              val uri = Uri.parse(uriString)
              val path = FileUtils.getPath(context, uri)
              prefHelper.downloadFile = path
              Timber.i("download success ${prefHelper.downloadFile}")
              presenter.isFirmwareReady = true
              presenter.romUpdateCallback.invoke(presenter.romVersionCode)
            }
          }
        }
      }
    }
  }
}
