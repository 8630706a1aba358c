/*
 * Author data holder: uri, name, image link and record fields, defaulting to empty or zero.
 */
package com.valmelia.planetalibro

public class Autor(var uri: String, var name: String) {

    var autor_imagen: String = ""
    var ebooks_authors_id: Int = 0
    var ebooks_authors_name: String = ""
    var ebooks_authors_surname: String = ""
    var ebooks_authors_fallecimiento: Int = 0
}
