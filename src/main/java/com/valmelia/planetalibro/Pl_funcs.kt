/*
 * Top-level helpers for the book app's screens: they open the list, detail, reader and mail
 * screens through intents, scan the app's external files folder for downloaded .epub files, pick a
 * random quote with a background colour, post a notification and keep string values in the
 * "app_vars" SharedPreferences file. The folder returned by pl_get_books_folder is shared state:
 * the library listing, the download check, the send-to-Kindle mail and the image cache all build
 * file paths from it. Downloads happen in two ways, through the system DownloadManager or through
 * app_archivo_descargar on a background thread. A single Volley queue is created lazily and reused
 * by every caller of app_cola_peticiones.
 */
package com.valmelia.planetalibro

import android.app.AlertDialog
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.core.content.ContextCompat.startActivity
import androidx.core.content.FileProvider
import androidx.core.content.edit

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

import java.io.File
import java.net.URL
import java.net.URLEncoder

/**
 * Opens the Listado screen with a search script URL and a title. URLEncoder encodes the query as
 * form data, so "la casa" becomes "la+casa" in the q parameter.
 */
fun pl_buscar_libro(s_buscar: String?, s_titulo: String?, contexto: Context) {
    val i = Intent(contexto, Listado::class.java)
    // An empty query opens nothing. The query text goes into the URL encoded.
    if (s_buscar != "") {
        // Compose the URL with the variable `s_buscar`
        val s_script = "https://lecturas-app.example/app_list_busqueda.php?q=" + URLEncoder.encode(s_buscar, "utf-8")
        i.putExtra("script", s_script)
        i.putExtra("title", s_titulo)
        startActivity(contexto, i, null)
    }
}

/**
 * Always asks for the same reader package; pl_launch_epub_reader decides between launching it and
 * showing the install screen.
 */
fun pl_open_epub_reader(contexto: Context): Unit {
    pl_launch_epub_reader("com.faultexception.reader", contexto)
}

/**
 * Returns 1 only when the text begins with "[{", meaning an array whose first element is an
 * object. "[]", "{}", text with leading whitespace and an empty string all give 0.
 */
fun pl_is_valid_json(s_json: String): Int {
    var b_result = 0
    if (s_json.startsWith("[{")) {
        b_result = 1
    }
    return b_result
}

/**
 * Opens a mail composer with a fixed recipient and a subject taken from resources. The mailto:
 * data limits the chooser to mail apps.
 */
fun pl_reportar_problemas(contexto: Context): Unit {
    val intent = Intent(Intent.ACTION_SENDTO).apply {
        data = Uri.parse("mailto:")
        putExtra(Intent.EXTRA_EMAIL, arrayOf("contacto@lecturas-app.example"))
        putExtra(Intent.EXTRA_SUBJECT, contexto.getString(R.string.mail_app_sugerencias_problemas))
    }
    // resolveActivity returns null when no installed app handles the intent; the function then
    // does nothing and shows no message.
    if (intent.resolveActivity(contexto.getPackageManager()) != null) {
        startActivity(contexto, intent, null)
    }
}

/**
 * Like pl_reportar_problemas, but the body adds the last stored search under "ultima_busqueda". If
 * that value was never saved, app_vars_get returns "" and the body ends in two blank lines.
 */
fun pl_solicite_libro(contexto: Context) {
    val intent = Intent(Intent.ACTION_SENDTO).apply {
        data = Uri.parse("mailto:")
        putExtra(Intent.EXTRA_EMAIL, arrayOf("contacto@lecturas-app.example"))
        putExtra(Intent.EXTRA_SUBJECT, contexto.getString(R.string.mail_app_solicitud_libro))
        putExtra(
            Intent.EXTRA_TEXT,
            contexto.getString(R.string.mail_que_libro_desea) + "\n\n" + app_vars_get(
                "ultima_busqueda",
                contexto
            )
        )
    }
    if (intent.resolveActivity(contexto.getPackageManager()) != null) {
        startActivity(contexto, intent, null)
    }
}

/**
 * getLaunchIntentForPackage returns null when the package is not installed or has no launcher
 * activity. In that case the instalarEpubReader screen is shown instead.
 */
fun pl_launch_epub_reader(packageName: String, contexto: Context): Unit {
    val intent = contexto.getPackageManager().getLaunchIntentForPackage(packageName)
    intent?.addCategory(Intent.CATEGORY_LAUNCHER)
    if (intent != null) {
        contexto.startActivity(intent)
    } else {
        val i = Intent(contexto, instalarEpubReader::class.java)
        // FLAG_ACTIVITY_NEW_TASK lets this start succeed when contexto is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        contexto.startActivity(i)
    }
}

fun pl_libro_leer(libro: Libro, contexto: Context): Unit {
    pl_open_epub_reader(contexto)
}

/**
 * Passes each field of the book to Libro_ver as its own extra, under the same name as the field.
 */
fun pl_libro_ver_ficha(libro: Libro, contexto: Context): Unit {
    val i = Intent(contexto, Libro_ver::class.java)
    i.putExtra("uri", libro.uri)
    i.putExtra("cover", libro.cover)
    i.putExtra("title", libro.title)
    i.putExtra("author_name", libro.author_name)
    i.putExtra("descripcion", libro.descripcion)
    i.putExtra("book_file_path", libro.book_file_path)
    startActivity(contexto, i, null)
}

/**
 * Returns one quote as a datac_Cita: formatted text, book, author and a random pastel background
 * colour. It prefers entries that match the given author or book when any do.
 */
fun pl_cita_get(p_autor: String = "", p_libro: String = ""): datac_Cita {

    // Room for 100 rows is allocated, but only rows 0 to 66 are filled. Every random range below
    // stops at 66, so the empty rows are never picked.
    val a_citas: Array<Array<String>> = Array(100, { Array(3, { "" }) })
    val a_cita = arrayOf("", "", "")
    a_citas[0] =
        arrayOf(
            "Y sin embargo, no es mi muerte lo que me asombra, sino que mi cuerpo, después de la ruptura siga deseándote",
            "Las mil y una noches",
            "Anónimo"
        )
    a_citas[1] =
        arrayOf(
            "Lo esencial es invisible a los ojos",
            "El Principito",
            "Antoine de Saint-Exupéry"
        )
    a_citas[2] =
        arrayOf(
            "A veces, el mundo no necesita un héroe. A veces, lo que necesita es un monstruo.",
            "Drácula",
            "Bram Stoker"
        )
    a_citas[3] =
        arrayOf(
            "Regla número uno: no critiques, condenes y no te quejes.",
            "Cómo ganar amigos e influir sobre las personas",
            "Dale Carnegie"
        )
    a_citas[4] =
        arrayOf(
            "Cuando tratas con personas, recuerda que no estás tratando con criaturas de lógica, sino con criaturas de la emoción.",
            "Cómo ganar amigos e influir sobre las personas",
            "Dale Carnegie"
        )
    a_citas[5] =
        arrayOf(
            "Mantente ocupado. Es el tipo de medicamento más barato que existe.",
            "Cómo ganar amigos e influir sobre las personas",
            "Dale Carnegie"
        )
    a_citas[6] =
        arrayOf(
            "Siempre la confusión de las personas principio fue del mal de la ciudad",
            "Divina Comedia. Paraíso.",
            "Dante Alighieri"
        )
    a_citas[7] =
        arrayOf(
            "Estás perdido -pensé-. Te precipitas tú mismo hacia tu destino...",
            "Cumbres borrascosas",
            "Emily Brontë"
        )
    a_citas[8] =
        arrayOf(
            "El tirano oprime a sus esclavos, y éstos, en lugar de volverse contra él, se vengan en los que están debajo. ",
            "Cumbres borrascosas",
            "Emily Brontë"
        )
    a_citas[9] =
        arrayOf(
            "En la pobreza, uno conserva la nobleza de sus sentimientos innatos; en la indigencia, nadie puede conservar nada noble.",
            "Crimen y castigo",
            "Fiódor Dostoievski"
        )
    a_citas[10] =
        arrayOf(
            "Lo que se hace por amor siempre está más allá del bien y del mal...",
            "Más allá del bien y del mal",
            "Friedrich Nietzsche "
        )
    a_citas[11] =
        arrayOf(
            "Lo que se hace por amor siempre está más allá del bien y del mal...",
            "Más allá del bien y del mal",
            "Friedrich Nietzsche "
        )
    a_citas[12] =
        arrayOf(
            "Lo que se hace por amor siempre está más allá del bien y del mal...",
            "Más allá del bien y del mal",
            "Friedrich Nietzsche "
        )
    a_citas[13] =
        arrayOf(
            "Lo que se hace por amor siempre está más allá del bien y del mal...",
            "Más allá del bien y del mal",
            "Friedrich Nietzsche "
        )
    a_citas[14] =
        arrayOf(
            "Lo que se hace por amor siempre está más allá del bien y del mal...",
            "Más allá del bien y del mal",
            "Friedrich Nietzsche "
        )
    a_citas[15] =
        arrayOf(
            "Lo que se hace por amor siempre está más allá del bien y del mal...",
            "Más allá del bien y del mal",
            "Friedrich Nietzsche "
        )
    a_citas[16] =
        arrayOf(
            "El poder radica en infligir dolor y humillación.",
            "1984",
            "George Orwell"
        )
    a_citas[17] =
        arrayOf("Todos los animales son iguales, pero algunos son más iguales que otros", "Rebelión en la granja", "George Orwell")
    a_citas[18] =
        arrayOf(
            "Hasta que no tengan conciencia de su fuerza, no se rebelarán, y hasta después de haberse revelado, no serán conscientes. Ese es el problema.",
            "1984",
            "George Orwell"
        )
    a_citas[19] =
        arrayOf("La pobreza no quita a nadie nobleza, sino los haberes. ", "Decamerón", "Giovanni Boccaccio")
    a_citas[20] =
        arrayOf("El hombre sabio no acumula. Cuánto más ayuda a los otros, más se beneficia él mismo.", "Tao Te King", "Lao Tse")
    a_citas[21] =
        arrayOf(
            "Ella no le confesó que había estado enamorada de otro, ni él le dijo que había llegado a olvidarla",
            "Madame Bovary",
            "Gustave Flaubert"
        )
    a_citas[22] =
        arrayOf(
            "Le hubiera gustado poder escaparse como un pájaro que se echa a volar, ir a beber juventud a algún sitio, muy lejos por espacios sin mácula.",
            "Madame Bovary",
            "Gustave Flaubert"
        )
    a_citas[23] =
        arrayOf(
            "...y si, por fin, dos pobres almas se encuentran, todo está organizado para que no puedan unirse... ",
            "Madame Bovary",
            "Gustave Flaubert"
        )
    a_citas[24] =
        arrayOf(
            "...y si, por fin, dos pobres almas se encuentran, todo está organizado para que no puedan unirse... ",
            "Madame Bovary",
            "Gustave Flaubert"
        )
    a_citas[25] =
        arrayOf(
            "...y si, por fin, dos pobres almas se encuentran, todo está organizado para que no puedan unirse... ",
            "Madame Bovary",
            "Gustave Flaubert"
        )
    a_citas[26] =
        arrayOf(
            "Aunque en muchos de sus aspectos este mundo visible parece formado en amor, las esferas invisibles se formaron en terror. ",
            "Moby Dick",
            "Herman Melville"
        )
    a_citas[27] =
        arrayOf(
            "No está en ningún mapa. Los lugares verdaderos nunca lo están",
            "Moby Dick",
            "Herman Melville"
        )
    a_citas[28] =
        arrayOf("No es posible guardar siempre ira en el corazón", "La Ilíada", "Homero")
    a_citas[29] =
        arrayOf("No advierte su mal el insensato hasta después que lo ha sufrido", "La Odisea", "Homero")
    a_citas[30] =
        arrayOf(
            "—He luchado en vano.  Ya no puedo más.  Soy incapaz de contener mis sentimientos...",
            "Orgullo y prejuicio",
            "Jane Austen"
        )
    a_citas[31] =
        arrayOf(
            "—No puedo concretar la hora, ni el lugar, ni la mirada, ni las palabras que pusieron los cimientos de mi amor...",
            "Orgullo y prejuicio",
            "Jane Austen"
        )
    a_citas[32] =
        arrayOf(
            "Hubiera dado el mundo por haber tenido valor para decir la verdad, para vivir la verdad",
            "Orgullo y prejuicio",
            "Jane Austen"
        )
    a_citas[33] =
        arrayOf(
            "Somos pocos los que tenemos suficiente valentía para enamorarnos del todo si la otra parte no nos anima",
            "Orgullo y prejuicio",
            "Jane Austen"
        )
    a_citas[34] =
        arrayOf("Nada grandioso fue jamás conseguido sin peligro.", "", "Maquiavelo")
    a_citas[35] =
        arrayOf("Es mejor actuar y arrepentirse que no actuar y arrepentirse.", "", "Maquiavelo")
    a_citas[36] =
        arrayOf(
            "Todos los caminos me llevan al infierno.\nPero ¡si el infierno soy yo!\n¡Si, por profundo que sea su abismo,\ntengo dentro de mí otro más horrible!",
            "El paraíso perdido",
            "Milton"
        )
    a_citas[37] =
        arrayOf("Un hombre puede ser feliz con cualquier mujer mientras no la ame.", "", "Oscar Wilde")
    a_citas[38] =
        arrayOf("Todos vivimos en las cloacas, pero algunos miramos a las estrellas.", "", "Oscar Wilde")
    a_citas[39] =
        arrayOf(
            "La única manera de librarse de la tentación es ceder ante ella",
            "El retrato de Dorian Gray",
            "Oscar Wilde"
        )
    a_citas[40] = arrayOf("Donde reina el amor sobran las leyes.", "", "Platón")
    a_citas[41] = arrayOf("De noche, especialmente, es hermoso creer en la luz.", "", "Platón")
    a_citas[42] =
        arrayOf("La mejor riqueza es contentarse viviendo con poco.", "", "Platón")
    a_citas[43] =
        arrayOf(
            "El sueño es la realización disfrazada de un deseo reprimido",
            "La interpretación de los sueños",
            "Sigmund Freud"
        )
    a_citas[44] =
        arrayOf("El tiempo de vivir es para todos breve e irreparable.", "", "Virgilio")
    a_citas[45] =
        arrayOf(
            "Si no puedo persuadir a los dioses del cielo, moveré a los de los infiernos",
            "Eneida",
            "Virgilio"
        )
    a_citas[46] =
        arrayOf("El amor no mira con los ojos, sino con el alma.", "", "William Shakespeare")
    a_citas[47] = arrayOf("Ser o no ser, esa es la cuestión.", "Hamlet", "William Shakespeare")
    a_citas[48] =
        arrayOf(
            "Si no recuerdas la más ligera locura en que el amor te hizo caer, es que no has amado.",
            "Como gustéis",
            "William Shakespeare"
        )
    a_citas[49] =
        arrayOf("—Es imposible.\n—Sólo si crees que lo es.", "Alicia en el País de las Maravillas", "Lewis Carroll")
    a_citas[50] =
        arrayOf(
            "—¿Cuánto tiempo es para siempre? \n—A veces, solo un segundo.",
            "Alicia en el País de las Maravillas",
            "Lewis Carroll"
        )
    a_citas[51] =
        arrayOf("La civilización es el triunfo de la persuasión sobre la fuerza.", "", "Platón")
    a_citas[52] =
        arrayOf("Las almas vulgares carecen de destino", "", "Platón")
    a_citas[53] =
        arrayOf("El comienzo es la parte más importante del recorrido", "", "Platón")
    a_citas[54] =
        arrayOf("El hombre embrutecido por la superstición es el más despreciable", "", "Platón")
    a_citas[55] =
        arrayOf(
            "Tanta prisa tenemos por hacer, escribir y dejar oír nuestra voz en el silencio de la eternidad, que olvidamos lo único realmente importante: vivir",
            "",
            "Robert Louis Stevenson"
        )
    a_citas[56] =
        arrayOf(
            "¿Qué es amor? ¿Qué es creación? ¿Qué es anhelo? ¿Qué es estrella? - así pregunta el último hombre, y parpadea.",
            "Así habló Zaratustra",
            "Nietzsche"
        )
    a_citas[57] =
        arrayOf(
            "Yo les enseño el superhombre. El hombre es algo que debe ser superado. ¿Qué han hecho para superarse?",
            "Así habló Zaratustra",
            "Nietzsche"
        )
    a_citas[58] =
        arrayOf(
            "No existe otro tiempo que el ahora, y nunca habrá otro tiempo más que el ahora.",
            "La ciencia de hacerse rico",
            "Wallace D. Wattles"
        )
    a_citas[59] =
        arrayOf(
            "No deje que otras personas decidan lo que usted será. Sea lo que usted siente que quiere ser.",
            "La ciencia de hacerse rico",
            "Wallace D. Wattles"
        )
    a_citas[60] =
        arrayOf(
            "...sin embargo, algún día me moriré, y los trenes seguirán caminando, y la gente irá al teatro como siempre, y yo estaré muerto, bien muerto...",
            "El juguete rabioso",
            "Arlt, Roberto"
        )
    a_citas[61] =
        arrayOf(
            "No hay nada en el mundo que sea equiparable al secreto amor de una mujer que permanece en la penumbra y tiene pocas esperanzas.",
            "24 horas en la vida de una mujer",
            "Zweig Stefan"
        )
    a_citas[62] =
        arrayOf(
            "Creo verla en las facciones de cada mujer...El mundo es para mi una horrenda colección de recuerdos diciéndome que ella vivió y que la he perdido",
            "Cumbres borrascosas",
            "Emily Brontë"
        )
    a_citas[63] =
        arrayOf(
            "La mujer es como una buena taza de café: la primera vez que se toma, no deja dormir.",
            "El Conde de Montecristo",
            "Dumas, Alejandro"
        )
    a_citas[64] =
        arrayOf(
            "—A cambio de tu ayuda, te ofrezco algo invaluable.\n—¿Mi libertad?\n—Nos pueden quitar la libertad, como tú ya sabes. Yo te ofrezco el conocimiento.",
            "El Conde de Montecristo",
            "Dumas, Alejandro"
        )
    a_citas[65] =
        arrayOf(
            "La mujer, amigo mío, es un ser que por más que lo estudies te resulta siempre nuevo.",
            "Ana Karenina",
            "Tolstoi, León"
        )
    a_citas[66] =
        arrayOf(
            "Él sólo podía enamorarse de mujeres hermosas, misteriosas y excepcionales.",
            "Ana Karenina",
            "Tolstoi, León"
        )
    var i_random = 0
    // Matching is exact string equality, trailing spaces included. An empty p_libro matches no
    // entry, so asking by author alone leaves out the lines without a book by other authors.
    if (p_autor != "" || p_libro != "") {
        // Busca entre todas las que coincidan con el autor o el libro,
        // anota el índice en el array de soportes, luego elige una al azar
        var a_soportes = Array(66, { 0 })
        var i_soporte = -1
        for (i in (0..66)) {
            if (p_autor == a_citas[i][2]) {
                i_soporte++
                a_soportes[i_soporte] = i
            }
            // This check is separate from the author check, so an entry that matches both author
            // and book is stored twice and is twice as likely to be picked.
            if (p_libro != "" && p_libro == a_citas[i][1]) {
                i_soporte++
                a_soportes[i_soporte] = i
            }
        }
        // Example: p_autor "Platón" matches entries 40, 41, 42, 51, 52, 53 and 54, so i_soporte
        // ends at 6 and one of the seven slots is drawn. When nothing matches, any of the 67
        // entries can be chosen.
        if (i_soporte > -1) i_random = a_soportes[(0..i_soporte).random()]  else i_random = (0..66).random()
    } else {
        i_random = (0..66).random()
    }
    // The text is the quote in «» guillemets, then the book on its own line when there is one,
    // then the author. Entry 40 has no book, so it gives two lines: the quote, then the author.
    a_cita[0] = "«" + a_citas[i_random][0] + "»"
    if (a_citas[i_random][1] != "") a_cita[0] += "\n" + a_citas[i_random][1]
    a_cita[0] += "\n" + a_citas[i_random][2]
    // libro and autor are returned raw, without the guillemets or line breaks that only the cita
    // text carries.
    a_cita[1] = a_citas[i_random][1]
    a_cita[2] = a_citas[i_random][2]


    // Twenty slots exist but only 0 to 18 are filled. The draw below uses 0..18, so the empty slot
    // 19 is never returned as a colour.
    var a_color = Array(20) { "" }
    a_color[0] = "#ffcdd2"
    a_color[1] = "#f8bbd0"
    a_color[2] = "#e1bee7"
    a_color[3] = "#d1c4e9"
    a_color[4] = "#c5cae9"
    a_color[5] = "#bbdefb"
    a_color[6] = "#b3e5fc"
    a_color[7] = "#b2ebf2"
    a_color[8] = "#b2dfdb"
    a_color[9] = "#c8e6c9"
    a_color[10] = "#dcedc8"
    a_color[11] = "#f0f4c3"
    a_color[12] = "#fff9c4"
    a_color[13] = "#ffecb3"
    a_color[14] = "#ffe0b2"
    a_color[15] = "#ffccbc"
    a_color[16] = "#d7ccc8"
    a_color[17] = "#f5f5f5"
    a_color[18] = "#cfd8dc"
    // i_random is reused here. Its quote index is no longer needed because a_cita already holds
    // the text.
    i_random = (0..18).random()

    var datacita = datac_Cita(cita = a_cita[0], libro = a_cita[1], autor = a_cita[2], color = a_color[i_random])
    return datacita
}

/**
 * Lists the downloaded books by sending their ids to the server listing script, with the last read
 * book first. The "no books" toast is shown both when the folder is missing and when it holds no
 * .epub file.
 */
fun pl_mi_biblioteca_mostrar(contexto: Context): Unit {
    val s_carpeta_media = pl_get_books_folder(contexto)
    if (File(s_carpeta_media).exists()) {
        val s_ultimo_libro_leido = app_vars_get("ultimo_libro_leido", contexto)
        var s_lista_libros = ""
        var i_cant_libros = 0
        var b_ultimo_libro_leido_listado = false
        // list() returns null when the path cannot be read as a directory, and the empty array
        // stands in for it so the loop simply does not run.
        for (element in File(s_carpeta_media).list() ?: arrayOf()) {
            if (element.endsWith(".epub")) {
                i_cant_libros++
                val s_book_id = element.substring(0, element.indexOf('.'))
                if (s_book_id != s_ultimo_libro_leido) {
                    s_lista_libros += s_book_id + "."
                } else {
                    // El último libro leído deberá estar al principio del listado
                    b_ultimo_libro_leido_listado = true
                }
            }
        }
        // Moves the last read book to the front. With 12.epub and 7.epub in the folder and
        // ultimo_libro_leido "7", the list becomes "7.12.". It is only prepended when its file was actually found in the
        // folder.
        if (b_ultimo_libro_leido_listado) {
            s_lista_libros = s_ultimo_libro_leido + "." + s_lista_libros
        }
        if (i_cant_libros > 0) {
            // The dotted list is added to the URL without encoding, for example q=7.12. The same
            // list also travels as the lista_libros extra.
            val s_script = "https://lecturas-app.example/app_list_libros_usuario.php?q=" + s_lista_libros
            val i = Intent(contexto, Listado::class.java)
            i.putExtra("script", s_script)
            i.putExtra("lista_libros", s_lista_libros)
            i.putExtra("title", contexto.getString(R.string.mis_libros))
            // These extras tell Listado to open the books for reading from the files on the
            // device.
            i.putExtra("funcion", "libro-leer")
            i.putExtra("leer_desde", "device")
            // (0..3).random() gives one of four values, so a quote and its colour are attached to
            // about one opening in four.
            if ((0..3).random() == 2) {
                val cita = pl_cita_get("", "")
                i.putExtra("cita_txt", cita.cita)
                i.putExtra("cita_color", cita.color)
            }
            startActivity(contexto, i, null)
        } else {
            Toast.makeText(
                contexto,
                contexto.getText(R.string.Aun_no_ha_descargado_ningun_libro),
                Toast.LENGTH_LONG
            ).show()
        }
    } else {
        Toast.makeText(
            contexto,
            contexto.getText(R.string.Aun_no_ha_descargado_ningun_libro),
            Toast.LENGTH_LONG
        ).show()
    }
}

/**
 * Same scan as pl_mi_biblioteca_mostrar, but the ids stay in folder order. It passes no
 * lista_libros, leer_desde or quote extras.
 */
fun pl_mi_biblioteca_mostrar_FROMSERVER(contexto: Context): Unit {
    val s_carpeta_media = pl_get_books_folder(contexto)
    if (File(s_carpeta_media).exists()) {
        var s_lista_libros = ""
        var i_cant_libros = 0
        for (element in File(s_carpeta_media).list() ?: arrayOf()) {
            if (element.endsWith(".epub")) {
                i_cant_libros++
                val s_book_id = element.substring(0, element.indexOf('.'))
                s_lista_libros += s_book_id + "."
            }
        }
        if (i_cant_libros > 0) {
            val s_script = "https://lecturas-app.example/app_list_libros_usuario.php?q=" + s_lista_libros
            val i = Intent(contexto, Listado::class.java)
            i.putExtra("script", s_script)
            i.putExtra("title", contexto.getString(R.string.mis_libros))
            i.putExtra("funcion", "libro-leer")
            startActivity(contexto, i, null)
        } else {
            Toast.makeText(
                contexto,
                contexto.getText(R.string.Aun_no_ha_descargado_ningun_libro),
                Toast.LENGTH_LONG
            ).show()
        }
    } else {
        Toast.makeText(
            contexto,
            contexto.getText(R.string.Aun_no_ha_descargado_ningun_libro),
            Toast.LENGTH_LONG
        ).show()
    }
}

/**
 * getExternalFilesDir returns null when shared storage is unavailable. The safe call then yields
 * null, and toString turns it into the text "null", which callers use as a relative path.
 */
fun pl_get_books_folder(contexto: Context): String {
    /* Carpeta externa de archivos de la app, donde se guardan los libros */
    val s_carpeta_libros = contexto.getExternalFilesDir(null)
    return s_carpeta_libros?.absolutePath.toString()
}

/**
 * Returns 1 when a file named exactly libro_uri plus ".epub" is in the books folder, and 0
 * otherwise. For example, "12" matches "12.epub" but not "12.EPUB" or "012.epub". A missing or
 * empty folder gives 0.
 */
fun pl_libro_esta_descargado(contexto: Context, libro_uri: String): Int {
    // return 0: sin descargar / 1: descargado
    var i_result: Int = 0
    val s_epub_book = libro_uri + ".epub"
    val s_carpeta_media = pl_get_books_folder(contexto)
    if (File(s_carpeta_media).exists()) {
        if (File(s_carpeta_media).list()?.size == 0) {
            i_result = 0
        } else {
            for (element in File(s_carpeta_media).list() ?: arrayOf()) {
                if (element == s_epub_book) {
                    i_result = 1
                }
            }
        }
    }
    return i_result
}

/**
 * Shows the activity_ajustes layout inside a cancelable dialog. When its save button is tapped,
 * the typed address is stored through MisAjustes.set_kindle_mail and the dialog closes. Cancelling
 * the dialog stores nothing.
 */
fun pl_pedir_kindle_mail(contexto: Context) : String {
    var s_result = ""
    val mDialogView = LayoutInflater.from(contexto).inflate(R.layout.activity_ajustes, null)
    val mBuilder = AlertDialog.Builder(contexto)
        .setView(mDialogView)
        .setTitle(contexto.getString(R.string.ingrese_mail_de_send_to_kindle))
        .setCancelable(true)
    val mAlertDialog = mBuilder.show()
    var b_guardar = mDialogView.findViewById<Button>(R.id.b_guardar_ajustes)
    b_guardar.setOnClickListener {
        mAlertDialog.dismiss()
        val s_mail = mDialogView.findViewById<EditText>(R.id.et_kindle_mail).text.toString()
        s_result = s_mail
        MisAjustes(contexto).set_kindle_mail(s_mail)
    }
    return s_result
}

/**
 * Uses the deprecated activeNetworkInfo. It returns false when there is no active network or when
 * that network reports it is not connected.
 */
fun app_isonline(contexto: Context): Boolean {
    val connectivityManager = contexto.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetworkInfo = connectivityManager.activeNetworkInfo
    return activeNetworkInfo != null && activeNetworkInfo.isConnected
}

// One Volley queue for the whole app, so its dispatcher threads start once and are reused.
private var cola_peticiones: RequestQueue? = null

/**
 * The application context is used so that the queue, which outlives any one screen, does not keep
 * an Activity alive.
 */
fun app_cola_peticiones(contexto: Context): RequestQueue {
    if (cola_peticiones == null) cola_peticiones = Volley.newRequestQueue(contexto.applicationContext)
    return cola_peticiones!!
}

/**
 * Builds a share intent that carries the downloaded .epub of libro as an attachment and addresses
 * it to the address saved by pl_pedir_kindle_mail, then opens an app chooser.
 */
fun pl_libro_send_to_kindle(contexto: Context, libro: Libro) {
    val s_kindle_mail = MisAjustes(contexto).get_kindle_mail()
    val s_epub_book = libro.uri + ".epub"
    val f = File(pl_get_books_folder(contexto), s_epub_book)
    Intent(Intent.ACTION_SEND).apply {
        type = "vnd.android.cursor.dir/email"
        val to = arrayOf(s_kindle_mail)
        putExtra(Intent.EXTRA_EMAIL, to)
        putExtra(Intent.EXTRA_SUBJECT, "Convert")
        // Lets the receiving mail app read the content URI of the attachment without needing
        // storage permission.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // attachment
        try {
            // FileProvider.getUriForFile throws when the authority is not a provider declared for
            // the app or when the file lies outside the paths that provider exposes.
            putExtra(
                Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(
                    contexto,
                    "com.valmelia.planetalibro.fileprovider",
                    f
                )
            )
        } catch (e: Exception) {
            mp_toast(e.message.toString(), contexto)
            // apply is inline, so this return leaves pl_libro_send_to_kindle itself. After showing
            // the exception message, no chooser is opened.
            return
        }
        // createChooser makes the system ask which app to use every time, instead of opening the
        // default sender.
        contexto.startActivity(Intent.createChooser(this, "Send email..."))
    }
}

/**
 * Converts the file to a content URI through the "com.valmelia.planetalibro.provider" authority
 * and shows that URI in a toast. Nothing is opened.
 */
fun pl_open_file(file: File, context: Context) {
    Toast.makeText(context, "pl_open_file", Toast.LENGTH_LONG).show()
    val k = FileProvider.getUriForFile(
        context,
        "com.valmelia.planetalibro.provider",
        file)

    Toast.makeText(context, k.toString(), Toast.LENGTH_LONG).show()
}

fun pl_open_folder(carpeta: String, contexto: Context) {
}

/**
 * Shows msg as a long toast and also writes it to the log under the tag "kindle".
 */
fun mp_debug(msg: String, contexto: Context) {
    Toast.makeText(contexto, msg, Toast.LENGTH_LONG).show()
    Log.d("kindle", msg)
}

fun mp_toast(msg: String, contexto: Context) : Unit {
    Toast.makeText(contexto, msg, Toast.LENGTH_LONG).show()
}


/**
 * Posts a notification that opens the Ajustes screen when tapped. On Android O and later it first
 * registers a high-importance channel, without vibration, whose id is the package name.
 */
@Suppress("DEPRECATION")
fun pl_notificacion_add(contexto: Context, p_notificationManager: NotificationManager, p_title: String, p_text: String): Unit {
    val i = Intent(contexto, Ajustes::class.java)
    // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse the same PendingIntent and
    // replace its extras.
    val pi = PendingIntent.getActivity(contexto, 0, i, PendingIntent.FLAG_UPDATE_CURRENT)
    val builder: Notification.Builder
    val iconNotify = R.mipmap.ic_launcher_round
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel("com.valmelia.planetalibro", "Notificacion", NotificationManager.IMPORTANCE_HIGH)
        channel.enableLights(true)
        channel.lightColor = Color.RED
        channel.enableVibration(false)
        // Creating a channel that already exists does not reset its importance or the user's
        // settings for it, so calling this on every notification is harmless.
        p_notificationManager.createNotificationChannel(channel)
        builder = Notification.Builder(contexto, "com.valmelia.planetalibro")
            .setContentTitle(p_title)
            .setContentText(p_text)
            .setSmallIcon(iconNotify)
            .setLargeIcon(BitmapFactory.decodeResource(contexto.resources, R.mipmap.ic_launcher))
            .setContentIntent(pi)
    } else {
        // The channel-less constructor is deprecated, which is what the @Suppress on the function
        // covers.
        builder = Notification.Builder(contexto)
            .setContentTitle(p_title)
            .setContentText(p_text)
            .setSmallIcon(iconNotify)
            .setLargeIcon(BitmapFactory.decodeResource(contexto.resources, R.mipmap.ic_launcher))
            .setContentIntent(pi)
    }
    // The notification id is fixed, so each call replaces the previous notification instead of
    // adding a new one.
    p_notificationManager.notify(1234, builder.build())
}

/**
 * The KTX edit block applies the change asynchronously by default, so a read right after this call
 * from the same process already sees the new value.
 */
fun app_vars_set(variable:String, valor:String, contexto: Context): Unit {
    val prefs = contexto.getSharedPreferences("app_vars", Context.MODE_PRIVATE)
    prefs.edit {
        putString(variable, valor)
    }
}

/**
 * Returns "" when the key was never stored. Reads and writes share the "app_vars" file with
 * app_vars_set.
 */
fun app_vars_get(variable: String, contexto:Context) : String {
    var s_result = ""

    var prefs = contexto.getSharedPreferences("app_vars",Context.MODE_PRIVATE)
    if (prefs.contains(variable)) {
        s_result = prefs.getString(variable, "").toString()
    }
    return s_result
}

@Suppress("DEPRECATION")
fun app_img_download(img_path:String, img_uri:String, contexto: Context): Unit {
    val request = DownloadManager.Request(
        Uri.parse(img_path))
        .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
    request.allowScanningByMediaScanner()
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
    }
    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "PlanetaLibro/" + img_uri + ".jpg")

    val manager = contexto.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    manager.enqueue(request)
}

/**
 * Downloads url into destino through a temporary file beside it, renamed once complete, so that a
 * failed download leaves nothing behind and a partial one is never seen under its name. It does
 * network I/O, so it must be called off the main thread.
 */
fun app_archivo_descargar(url: String, destino: File): Boolean {
    // f_tmp is declared outside the try so that the finally block can reach it. It stays null if
    // the failure comes before the temporary file exists.
    var f_tmp: File? = null
    try {
        destino.parentFile?.mkdirs()
        // The temporary file is created in the destination's own directory, so renameTo only moves
        // it within one filesystem.
        f_tmp = File.createTempFile("descarga", ".tmp", destino.parentFile)
        URL(url).openStream().use { entrada -> f_tmp.outputStream().use { entrada.copyTo(it) } }
        // renameTo returns false when the move fails, and that false is the result. The temporary
        // file is then removed in the finally block.
        return f_tmp.renameTo(destino)
    } catch (e: Exception) {
        Log.d("app_archivo_descargar", e.message.toString())
        return false
    } finally {
        // After a successful rename nothing exists under the temporary name any more, so this
        // delete removes nothing. After a failure it removes the partial file.
        f_tmp?.delete()
    }
}

/**
 * Keeps the image at img_path as <books folder>/Planetalibro/<img_uri>.jpg, the file LibroAdapter
 * shows first, downloading it off the main thread; a file already there is left alone.
 */
fun app_img_cache_put(img_path:String, img_uri:String, contexto: Context): Int {
    // The cache file lies in a Planetalibro subfolder of the books folder. That is a different
    // place from the public Downloads path used by app_img_download.
    val f_img = File(pl_get_books_folder(contexto) + "/Planetalibro/" + img_uri + ".jpg")
    if (!f_img.exists()) {
        // A second call made while a download is still running also finds no file and starts
        // another thread. Each thread writes through its own temporary file.
        Thread { app_archivo_descargar(img_path, f_img) }.start()
    }
    // Always returns 1, because the download only finishes later on its own thread and its result
    // is never checked here.
    return 1
}
