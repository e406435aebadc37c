package pelritec.shimo.Home

interface HomeItemListener{
    /**
     * HomeAdapter passes whether the row shows the shared folder icon as isFavour.
     */
    fun onFileClicked(guid:String,status:Int,isFavour:Boolean)
}
