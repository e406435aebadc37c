/*
 * Callbacks that report whether the user picked the camera or the gallery as the photo source.
 */
package pelritec.shimo.Setting

interface PhotoSourceListener {
    fun onCameraClick()
    fun onGalleryClick()
}
