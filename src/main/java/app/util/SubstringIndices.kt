package app.util

fun String?.indicesOf(substr: String, ignoreCase:Boolean = true): List<Int> =
    if (this == null) emptyList()
    else {
        // substr is read as literal text, and matches never overlap.
        val regex = if (ignoreCase) Regex(Regex.escape(substr), RegexOption.IGNORE_CASE) else Regex(Regex.escape(substr))
        regex.findAll(this).map { it.range.first }.toList()
    }
