/*
 * Copies a file into the DCIM/camera folder of external storage under its own name, overwriting
 * any existing file.
 */
package pelritec.shimo.Core.hash

import android.content.Context
import android.os.Environment

import java.io.File

class CameraAlbumHelper {

    companion object {
        fun saveToCameraAlbum(context: Context, file: File) {
            file.copyTo(File(Environment.getExternalStorageDirectory().absolutePath + "/DCIM/camera/" + file.name), true)
        }
    }

}
