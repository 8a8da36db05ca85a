package app.util

fun String?.indicesOf(substr: String, ignoreCase:Boolean = true): List<Int> =
    if (this == null) emptyList()
    else {
        // substr is read as a regex pattern, not literal text, and matches never overlap.
        val regex = if (ignoreCase) Regex(substr, RegexOption.IGNORE_CASE) else Regex(substr)
        regex.findAll(this).map { it.range.first }.toList()
    }
