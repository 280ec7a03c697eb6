/*
 * Reads JSON text whose top-level value is itself a string that holds JSON. A lenient JsonReader
 * pulls out that outer string, and fromJson passes the inner text to Gson with the given type
 * token. For example, the input "\"[1,2]\"" yields the inner text [1,2], which is then parsed as a
 * list.
 */
package app.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import java.io.IOException
import java.io.StringReader
import java.util.ArrayList

class JsonUtils {
  companion object {
    fun <T : ArrayList<U>, U> fromJson(jsonString: String, typeToken: TypeToken<T>): T? {
      try {
        val reader = JsonReader(StringReader(jsonString))
        reader.isLenient = true
        // nextString throws IllegalStateException when the first token is not a string or number,
        // which is logged and turns into null. Gson's parse errors are not IllegalStateException,
        // so they are rethrown.
        return Gson().fromJson(reader.nextString(), typeToken.type)
      } catch (e: IllegalStateException) {
        e.printStackTrace()
      } catch (e: Exception) {
        throw e
      }
      return null
    }

    fun readString(jsonString: String): String? {
      try {
        val reader = JsonReader(StringReader(jsonString))
        reader.isLenient = true
        return reader.nextString()
      } catch (e: IOException) {
        e.printStackTrace()
      } catch (e: IllegalStateException) {
        e.printStackTrace()
      } catch (e: Exception) {
        throw e
      }
      return null
    }
  }
}
