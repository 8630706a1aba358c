package com.valmelia.planetalibro

import android.os.Looper
import com.squareup.picasso.PicassoProvider
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import servidor.ServidorLibros
import java.time.Duration

/** Starts the server stand-in for a test class and does the host's part for Picasso's provider. */
abstract class ConServidor {
    companion object {
        lateinit var servidor: ServidorLibros

        @BeforeClass @JvmStatic
        fun iniciarServidor() {
            servidor = ServidorLibros().iniciar()
        }

        @AfterClass @JvmStatic
        fun detenerServidor() = servidor.detener()
    }

    @Before
    fun prepararPicasso() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.valmelia.planetalibro.com.squareup.picasso")
        servidor.peticiones.clear()
    }

    /**
     * Lets the main looper deliver what Volley, Picasso and the app's threads post, until [hecho];
     * its clock moves on with the wait, so that Picasso's fade-in ends.
     */
    fun esperar(hecho: () -> Boolean): Boolean {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (hecho()) return true
            Thread.sleep(50)
        }
        return false
    }
}
