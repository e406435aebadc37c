package pelritec.shimo.model

/**
 * Open for subclassing; every field is mutable, starting empty, zero or false.
 */
open class FileInfo {

    var title = ""
    var path = ""
    var owner = ""
    var pageCount = 0
    /**
     * Starts at -1 rather than 0, so an unset version differs from version 0.
     */
    var version = -1
    var icon = ""
    var locked = false
    var hidden = false
    var description = ""
    var sortOrder = 0
}
