/*
 * Downloads an APK from the start intent's URL and shows percentage progress in one notification.
 * It then checks the file's MD5 and launches the system installer on a match. onHandleIntent
 * drives the flow: it opens an HTTP connection, streams the body into the update directory, and
 * calls showProgress as it copies. Any connection, copy or hash error, or an MD5 mismatch, ends in
 * showFailure. A companion flag allows one download at a time and is cleared only in onDestroy.
 */
package pelritec.shimo.Home.update

import android.app.IntentService
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.app.NotificationCompat
import android.util.Log
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.Md5Util
import pelritec.shimo.Core.hash.StoragePaths
import pelritec.shimo.shimowendang.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.TypeCastException

/**
 * 安装包下载，下载过程中显示进度，下载完成后自动安装。
 */
class UpdateDownloadService : IntentService("UpdateDownloadService") {

    companion object {
        const val EXTRA_APK_URL = "intent_key_apk_download_url"
        const val EXTRA_APK_MD5 = "intent_key_apk_md5"

        /**
         * Lives in the companion object, so it is shared by onHandleIntent and onDestroy and
         * outlives a single service instance.
         */
        private var isRunningFlag = false

        fun setRunning(isRunning: Boolean) {
            isRunningFlag = isRunning
        }

        fun isRunning(): Boolean {
            return isRunningFlag
        }
    }

    private val TAG = "UpdateDownloadService"
    private val bufferSize = 10240

    /**
     * Always 0, so progress, failure and the final cancel all update the same notification.
     */
    private var notificationId: Int = 0
    private var notificationManager: NotificationManager? = null
    private var notificationBuilder: NotificationCompat.Builder? = null

    /**
     * Draws a progress bar out of 100. The content action built from an empty Intent means a tap
     * during download does not re-send the download intent.
     */
    private fun showProgress(progress: Int) {
        val title = getString(R.string.android_auto_update_download_progress, progress)
        notificationBuilder!!.setContentText(title).setProgress(100, progress, false)
        val emptyIntent = PendingIntent.getActivity(this, 0, Intent(), PendingIntent.FLAG_CANCEL_CURRENT)
        notificationBuilder!!.setContentIntent(emptyIntent)
        notificationManager!!.notify(notificationId, notificationBuilder!!.build())
    }

    private fun showFailure(intent: Intent) {
        notificationBuilder!!.setContentText("下载失败，点击重新下载").setProgress(100, 0, false)
        // Tapping the failure notification restarts this service with a copy of the original
        // intent, which carries the same URL and MD5 extras.
        val retryIntent = PendingIntent.getService(
                this, 0, intent.clone() as Intent, PendingIntent.FLAG_UPDATE_CURRENT)
        notificationBuilder!!.setContentIntent(retryIntent)
        notificationManager!!.notify(notificationId, notificationBuilder!!.build())
    }

    private fun installApk(file: File) {
        val intent = Intent(Intent.ACTION_VIEW)

        try {
            // Gives the owner read/write and everyone else read access to the file. An IOException
            // when starting the process is ignored, and installation still goes ahead.
            val command = arrayOf("chmod", "644", file.toString())
            val builder = ProcessBuilder(*command)
            builder.start()
        } catch (ex: IOException) {
        }

        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
        // Needed because the activity is started from a Service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    private fun checkMd5(file: File, desiredMd5: String): Boolean {
        // The computed hash is lowercased before an exact comparison, so the expected MD5 must be
        // lowercase to match. A null hash throws, and the caller's catch turns this into a failure
        // notification.
        val check: String = Md5Util.hashFile(file)?.lowercase()
                ?: throw TypeCastException("null cannot be cast to non-null type java.lang.String")
        return check == desiredMd5
    }

    override fun onDestroy() {
        super.onDestroy()
        // The flag is cleared here rather than at the end of onHandleIntent. Intents queued behind
        // a running download therefore still see it set and return at once, because IntentService
        // is destroyed only after its queue empties.
        setRunning(false)
    }

    override fun onHandleIntent(intent: Intent) {
        if (isRunning()) return

        setRunning(true)

        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationBuilder = NotificationCompat.Builder(this)
        val appName = getString(applicationInfo.labelRes)
        val appIcon = applicationInfo.icon
        notificationBuilder!!.setContentTitle(appName).setSmallIcon(appIcon)

        val apkUrl = intent.getStringExtra(EXTRA_APK_URL)
        val apkMd5 = intent.getStringExtra(EXTRA_APK_MD5)
        var apkData: InputStream? = null
        var apkOutput: FileOutputStream? = null
        try {
            var errorHappened = false
            var connectionTotalLength = 0

            try {
                val url = URL(apkUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.doOutput = false
                // Connect and read timeouts are 10 seconds each, and a timeout is caught as a
                // connection error.
                connection.connectTimeout = 1000 * 10
                connection.readTimeout = 1000 * 10
                connection.setRequestProperty("Connection", "Keep-Alive")
                connection.setRequestProperty("Charset", "UTF-8")
                connection.setRequestProperty("Accept-Encoding", "gzip, deflate")
                connection.connect()
                connectionTotalLength = connection.contentLength
                apkData = connection.inputStream
            } catch (ex: Exception) {
                errorHappened = true
            }

            if (!errorHappened) {
                try {
                    val apkDir = StoragePaths.updateDir
                    // The file name is the text after the last slash, e.g. a/b/app.apk gives
                    // app.apk.
                    val apkName = apkUrl.substring(apkUrl.lastIndexOf("/") + 1, apkUrl.length)
                    val apkFile = File(apkDir, apkName)
                    // Any earlier file with the same name is removed, so the copy starts from an
                    // empty file.
                    if (apkFile.exists()) {
                        apkFile.delete()
                    }

                    apkFile.createNewFile()
                    Logger.info("dev", "download apk path:" + apkFile.toString())
                    apkOutput = FileOutputStream(apkFile)
                    val data = ByteArray(bufferSize)
                    var totalBytesCopied: Long = 0
                    var bytesCopied = apkData!!.read(data)
                    var lastProgressValue = 0
                    while (bytesCopied != -1) {
                        totalBytesCopied += bytesCopied
                        apkOutput.write(data, 0, bytesCopied)
                        // Computes the percentage copied, e.g. 10240 of 1024000 bytes gives 1. The
                        // notification is refreshed only when this integer changes.
                        val currentProgressValue = (totalBytesCopied * 100 / connectionTotalLength).toInt()
                        if (currentProgressValue != lastProgressValue) {
                            showProgress(currentProgressValue)
                        }
                        lastProgressValue = currentProgressValue
                        bytesCopied = apkData!!.read(data)
                    }

                    if (checkMd5(apkFile, apkMd5)) {
                        installApk(apkFile)
                        notificationManager!!.cancel(notificationId)
                    } else {
                        showFailure(intent)
                    }

                } catch (ex: Exception) {
                    errorHappened = true
                }
            }

            // Both connection and copy errors end here. The return still runs the finally block,
            // which closes both streams and ignores close errors.
            if (errorHappened) {
                Log.e(TAG, "download apk file error")
                showFailure(intent)
                return
            }

        } finally {
            try {
                apkOutput?.close()
            } catch (ex: IOException) {
            }

            try {
                apkData?.close()
            } catch (ex: IOException) {
            }
        }
    }
}
