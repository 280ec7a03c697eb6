package json

import com.google.gson.stream.JsonReader
import java.io.Reader

/**
 * Reads the one JSON string that evaluateJavascript hands back (a quoted, escaped value) and
 * returns its content, itself often JSON.
 */
class JsonStringReader(reader: Reader) {
    private val reader = JsonReader(reader).apply { isLenient = true }

    fun readString(): String = reader.nextString()

    fun readJson(): String = readString()
}
