package pelritec.shimo.model

class FileInfoHolder {
    /**
     * Both lists stay null until assigned, so readers must treat null apart from empty.
     */
    var fileList: ArrayList<FileInfo>? = null
    var folderList: ArrayList<FileInfo>? = null
}
