package com.valmelia.planetalibro

/**
 * Package-wide layout ids. The list classes overwrite them before each load, so their value
 * depends on the last list that was requested.
 */
var autor_layout :Int = R.layout.autor_layoutv
var libro_layout: Int = R.layout.libro_layoutv
