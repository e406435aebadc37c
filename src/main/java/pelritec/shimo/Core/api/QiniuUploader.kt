package pelritec.shimo.Core.api

import com.qiniu.android.common.ServiceAddress
import com.qiniu.android.common.Zone
import com.qiniu.android.http.Proxy
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UploadManager
import pelritec.shimo.Core.socket.UrlConfig
import java.net.URI

class QiniuUploader {
    companion object {
        private val instance = QiniuUploader()

        fun getInstance() : QiniuUploader {
            return QiniuUploader.instance
        }
    }

    /**
     * lazy builds the UploadManager on the first upload, not when the singleton is created.
     */
    private val uploadManagerLazy = lazy {
        // Files above 512 KB upload in 256 KB chunks, so a 1 MB file becomes 4 chunks.
        val cfg = Configuration.Builder()
            .chunkSize(256 * 1024) // 分片上传时，每片的大小
            .putThreshhold(512 * 1024) // 启用分片上传阀值
            .connectTimeout(10) // 链接超时
            .responseTimeout(60) // 服务器响应超时
            // With the base URL setting set, the upload host is that base instead of qiniu's own.
            // qiniu 7.0.9 builds the mkfile URL without the port (and posts before its urlConverter), so the base is the proxy too.
            .also { b ->
                System.getProperty(UrlConfig.BASE_URL_PROPERTY)?.let {
                    b.zone(Zone(ServiceAddress(it), ServiceAddress(it)))
                        .proxy(Proxy(URI(it).host, URI(it).port, "", ""))
                }
            }
            .build()
        UploadManager(cfg)
    }

    private val uploadManager: UploadManager by uploadManagerLazy

    fun upload(
        path: String,
        key : String,
        token: String,
        completionHandler: UpCompletionHandler
    ) {
        // The null argument passes no extra upload options.
        uploadManager.put(path, key, token, completionHandler, null)
    }
}
