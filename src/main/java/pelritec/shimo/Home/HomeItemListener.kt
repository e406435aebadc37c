package pelritec.shimo.Home

interface HomeItemListener{
    /**
     * HomeAdapter passes whether the row shows the shared folder icon as isShared.
     */
    fun onFileClicked(guid:String,fileId:Int,isShared:Boolean)
}
