/*
 * Resolves the app's folder on external storage and its update and export subfolders. Each
 * subfolder getter creates its folder when absent before returning the absolute path.
 */
package pelritec.shimo.Core.hash

import android.os.Environment

import java.io.File

class StoragePaths {

    companion object {
        /**
         * Computed once with the companion; rootDir alone creates nothing, but mkdirs in the
         * subfolder getters creates it too.
         */
        private var rootPath = Environment.getExternalStorageDirectory().toString() + "/shimo"

        val rootDir: String
            get() {
                return rootPath
            }
        const val updateSubdir = "/update"

        val updateDir: String
            get() {
                val file = File(rootDir + updateSubdir)
                if (!file.exists()) {
                    file.mkdirs()
                }
                return file.absolutePath
            }

        const val exportSubdir = "/export"

        val exportDir: String
            get() {
                val file = File(rootDir + exportSubdir)
                if (!file.exists()) {
                    file.mkdirs()
                }
                return file.absolutePath
            }
    }
}
