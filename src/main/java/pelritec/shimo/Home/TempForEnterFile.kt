package pelritec.shimo.Home

data class TempForEnterFile(val guid:String){


    /**
     * Only guid decides equality and hash, the same as the generated data-class versions.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || other is TempForEnterFile && this.guid == other.guid

    }

    override fun hashCode(): Int {
        return guid.hashCode()
    }
}
