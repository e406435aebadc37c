package pelritec.shimo.Core.hash

import android.os.Environment

import java.io.File

class StoragePaths {

    companion object {
        /**
         * Computed once, when the class loads, from the external storage root.
         */
        private var rootDir = Environment.getExternalStorageDirectory().toString() + "/shimo"

        val rootDir2: String
            get() {
                return rootDir
            }
        const val updateSubdir = "/update"

        /**
         * Creates the directory on each access if it is missing. The path is returned whether or
         * not mkdirs succeeded.
         */
        val updateDir: String
            get() {
                val file = File(rootDir2 + updateSubdir)
                if (!file.exists()) {
                    file.mkdirs()
                }
                return file.absolutePath
            }

        const val exportSubdir = "/export"

        val exportDir: String
            get() {
                val file = File(rootDir2 + exportSubdir)
                if (!file.exists()) {
                    file.mkdirs()
                }
                return file.absolutePath
            }
    }
}
