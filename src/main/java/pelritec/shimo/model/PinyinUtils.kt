package pelritec.shimo.model

// Drops apostrophes and everything before the first '|', then the leading character
fun String.normalizePinyin(): String {
    // For example "zhang'san|zs" becomes "zhangsan|zs", then "|zs", then "zs". Without a '|',
    // "li'si" becomes "isi". An empty string makes removeRange throw.
    return replace("'", "").replaceBefore("|", "").removeRange(0..0).toString()
}
