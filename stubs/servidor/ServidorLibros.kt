/*
 * Stand-in for the book server (https://libreria-app.example and https://lecturas-app.example),
 * which can't be had here. JDK's HttpsServer on 127.0.0.1:443, reached through the hosts file and
 * the keystore that the pom gives the test JVM. It answers from stubs/catalogo.tsv.
 */
package servidor

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Collections
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ServidorLibros {
    val carpeta = File(System.getProperty("stubs.dir", "stubs"))
    /** uri, title, author_uri, author_name, descargas, fecha, recomendado, descripcion */
    val libros = File(carpeta, "catalogo.tsv").readLines().drop(1).filter { it.isNotBlank() }.map { it.split("\t") }
    val peticiones: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val hilos = Executors.newFixedThreadPool(4)
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    fun iniciar(): ServidorLibros {
        val clave = System.getProperty("stubs.pass").toCharArray()
        val almacen = KeyStore.getInstance("PKCS12")
        File(System.getProperty("stubs.keystore")).inputStream().use { almacen.load(it, clave) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(almacen, clave)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { responder(it) }
        server.executor = hilos
        server.start()
        return this
    }

    fun detener() {
        server.stop(0)
        hilos.shutdownNow()
    }

    private fun responder(ex: HttpExchange) {
        val ruta = ex.requestURI.path
        peticiones.add(ex.requestURI.toString())
        val q = (ex.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val cant = q["cant"]?.toInt() ?: Int.MAX_VALUE
        val uri = ruta.substringAfterLast("/").substringBeforeLast(".")
        val respuesta: Pair<String, ByteArray>? = when (ruta) {
            "/app_list_libros_top.php" -> json(libros.sortedByDescending { it[4].toInt() }.take(cant))
            "/app_list_libros_novedades.php" -> json(libros.sortedByDescending { it[5] }.take(cant))
            "/app_list_libros_recomendados.php" -> json(libros.filter { it[6] == "1" }.take(cant))
            "/app_list_autores_top.php" -> autores(cant)
            "/app_list_busqueda.php" -> busqueda(q["q"].orEmpty().lowercase())
            "/app_list_libros_usuario.php" ->
                json(q["q"].orEmpty().split(".").mapNotNull { u -> libros.find { it[0] == u } })
            "/ebooks/images/authors/$uri.jpg", "/ebooks/images/covers/$uri.jpg" ->
                "image/png" to File(carpeta, "portada.png").readBytes()
            "/ebooks/files/$uri.epub" -> libros.find { it[0] == uri }?.let { "application/epub+zip" to epub(it) }
            else -> null
        }
        if (respuesta == null) {
            ex.sendResponseHeaders(404, -1)
        } else {
            ex.responseHeaders.add("Content-Type", respuesta.first)
            ex.sendResponseHeaders(200, respuesta.second.size.toLong())
            ex.responseBody.use { it.write(respuesta.second) }
        }
        ex.close()
    }

    private fun texto(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private fun objeto(vararg campos: Pair<String, String>) =
        campos.joinToString(",", "{", "}") { texto(it.first) + ":" + texto(it.second) }

    private fun libroJson(l: List<String>) = objeto(
        "cover" to "https://libreria-app.example/ebooks/images/covers/${l[0]}.jpg", "title" to l[1],
        "author_name" to l[3], "uri" to l[0], "descripcion" to l[7],
        "book_file_path" to "https://lecturas-app.example/ebooks/files/${l[0]}.epub")

    private fun json(lista: List<List<String>>) =
        "application/json; charset=utf-8" to lista.joinToString(",", "[", "]") { libroJson(it) }.toByteArray()

    private fun autores(cant: Int) = "application/json; charset=utf-8" to libros.groupBy { it[2] }
        .entries.sortedByDescending { e -> e.value.sumOf { it[4].toInt() } }.take(cant)
        .joinToString(",", "[", "]") { objeto("uri" to it.key, "author_name" to it.value[0][3]) }.toByteArray()

    private fun busqueda(q: String): Pair<String, ByteArray> {
        val hallados = libros.filter { l -> listOf(l[1], l[3], l[2]).any { it.lowercase().contains(q) } }
        if (hallados.isNotEmpty()) return json(hallados)
        return "application/json; charset=utf-8" to ("[" + objeto("cover" to "", "title" to "", "author_name" to "",
            "uri" to "sin-libros", "descripcion" to "", "book_file_path" to "") + "]").toByteArray()
    }

    /** A small EPUB container: its mimetype and one text page with the book's title and author. */
    private fun epub(l: List<String>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("mimetype"))
            zip.write("application/epub+zip".toByteArray())
            zip.putNextEntry(ZipEntry("OEBPS/libro.txt"))
            zip.write((l[1] + "\n" + l[3] + "\n\n" + l[7]).toByteArray())
            zip.closeEntry()
        }
        return bytes.toByteArray()
    }
}
