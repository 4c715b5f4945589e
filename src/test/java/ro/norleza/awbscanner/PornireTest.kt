package ro.norleza.awbscanner

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PornireTest {
    private val s = TestApp.server()
    @After fun oprire() = s.opreste()

    @Test fun meniulDeschideContulMeu() {
        val p = TestApp.deschide("Contul meu", ProfilActivity::class.java)
        assertEquals("Contul meu", p.findViewById<android.widget.TextView>(R.id.title)!!.text.toString())
    }
}
