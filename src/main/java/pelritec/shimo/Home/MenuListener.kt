/*
 * Drawer menu callbacks from MenuAdapter; openTeam receives the tapped team's name.
 */
package pelritec.shimo.Home

interface MenuListener{

    fun openTeam(name:String)

    fun openFavour()

    fun openPersonal()

    fun openRecent()

    fun openBusiness()

    fun openSettings()
}
