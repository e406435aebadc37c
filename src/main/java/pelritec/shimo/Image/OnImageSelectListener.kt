/*
 * Callback pair for a single-selection image grid: one image picked, or none.
 */
package pelritec.shimo.Image

interface OnImageSelectListener{
    fun onImageSelected(imagePath:String,position:Int)
    fun onSelectionCleared()
}
