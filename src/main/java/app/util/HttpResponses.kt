/*
 * Extension functions that read the whole body of an HttpURLConnection, from either its error
 * stream or its normal input stream, as parsed Gson JSON or as raw text; the use blocks close the
 * reader and stream once the read ends, even if it fails.
 */
package app.util

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection

/**
 * Gson's parseReader throws if the error body is not valid JSON.
 */
fun HttpURLConnection.errorToJson(): JsonElement =
        errorStream.use { eStream ->
            BufferedReader(InputStreamReader(eStream)).use { reader ->
                JsonParser.parseReader(reader)
            }
        }

fun HttpURLConnection.errorToString(): String =
        errorStream.use { eStream ->
            BufferedReader(InputStreamReader(eStream)).use { reader ->
                reader.readText()
            }
        }

fun HttpURLConnection.successToJson(): JsonElement =
    inputStream.use { eStream ->
        BufferedReader(InputStreamReader(eStream)).use { reader ->
            JsonParser.parseReader(reader)
        }
    }

fun HttpURLConnection.successToString(): String =
    inputStream.use { eStream ->
        BufferedReader(InputStreamReader(eStream)).use { reader ->
            reader.readText()
        }
    }
