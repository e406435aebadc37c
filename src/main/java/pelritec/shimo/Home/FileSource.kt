/*
 * Sections the home screen can show; FolderActivity switches on them.
 */
package pelritec.shimo.Home

enum class FileSource {
    TEAM, PERSONAL, FAVOUR, RECENT, BUSINESS, SETTING
}
