// Stand-in for the app's backend and the YouTube Data API v3 videos call: answers from stubs/data.json.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Answers requests on a local HTTP server from stubs/data.json, logging each URI and posted
 * resource; unknown paths get 404.
 */
class StubServer(private val port: Int = 8089) {

    private val data = JsonParser.parseString(File("stubs/data.json").readText()).asJsonObject
    val requests = mutableListOf<String>()
    val resources = mutableListOf<JsonObject>()
    private var server: HttpServer? = null

    fun start() = apply {
        server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            createContext("/") { exchange ->
                val uri = exchange.requestURI
                requests.add(uri.toString())
                val query = uri.rawQuery.orEmpty().split("&")
                    .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                val answer = answer(uri.path, query, exchange.requestBody.reader().readText())
                val bytes = (answer ?: "{}").toByteArray()
                exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
    }

    private fun answer(path: String, query: Map<String, String>, body: String): String? = when (path) {
        "/org/settings" -> JsonObject().apply { add("orgSettings", data["orgs"].asJsonObject[query["orgId"]]) }.toString()
        "/youtube/v3/videos" -> {
            val items = JsonArray()
            // The id value is one lookup key, so a comma-separated id list, which the YouTube Data
            // API accepts, gives no items here.
            data["videos"].asJsonObject[query["id"]]?.let { items.add(it.deepCopy().asJsonObject.apply { addProperty("id", query["id"]) }) }
            JsonObject().apply { add("items", items) }.toString()
        }
        "/tags" -> data["tags"].toString()
        "/resources" -> {
            val resource = JsonParser.parseString(body).asJsonObject
            resources.add(resource)
            JsonObject().apply {
                addProperty("id", resources.size)
                add("title", resource["title"])
                addProperty("shareLink", "https://learn.valmera.co/resource/${resources.size}")
            }.toString()
        }
        else -> null
    }
}
