/*
 * An opened file identified by its guid alone, so two instances with the same guid are
 * interchangeable in sets and maps.
 */
package pelritec.shimo.Home

data class OpenedFile(val guid:String){


    /**
     * Only guid decides equality and hash, the same as the generated data-class versions.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || other is OpenedFile && this.guid == other.guid

    }

    override fun hashCode(): Int {
        return guid.hashCode()
    }
}
