/*
 * Tests sound and vibration feedback on scans, the sounds screen, and the profile and avatar,
 * under Robolectric with a local server. The server field's initializer also resets static state
 * by reflection: the Personal settings, two Sunete maps, and the shadow vibrator and tone
 * generator. Scans arrive either as a broadcast through scaneaza on the shelf-fill screen or
 * through HardwareScan.ascultator. Played sounds are checked on the SoundPool taken from each
 * object's lazy pool property, and corp and parte read the JSON and multipart bodies the server
 * recorded.
 */
package ro.norleza.awbscanner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.SoundPool
import android.media.ToneGenerator
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.ShadowVibrator

/** Sunetele la scanare, ecranul de sunete, profilul și avatarul, fiecare pornit de unde îl pornește aplicația. */
@RunWith(RobolectricTestRunner::class)
class SuneteTest {
    private val ctx get() = TestApp.ctx
    /**
     * This initializer runs when each test instance is built, so the resets happen before every
     * test body.
     */
    private val s = TestApp.server().also {
        // Obiectele țin stare între teste: alegerile personale și sunetele deja încărcate.
        Personal::class.java.getDeclaredField("settings").apply { isAccessible = true }.set(null, null)
        // Both maps are cleared in place, which is why they are cast to MutableMap.
        for (c in listOf("incarcate", "gata")) (Sunete::class.java.getDeclaredField(c).apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        ShadowVibrator.reset(); ShadowToneGenerator.reset()
    }

    @After fun stop() { s.opreste() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun toate(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { toate(v.getChildAt(it)) } else listOf(v)
    /**
     * Unlike the shelf tests, text matching here is by substring, and click takes the first text
     * that contains t.
     */
    private fun are(root: View, t: String) = TestApp.texte(root).any { it.text.contains(t) }
    private fun click(root: View, t: String) {
        var v: View? = TestApp.texte(root).firstOrNull { it.text.toString().contains(t) } ?: error("lipsește „$t”")
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick(); idle()
    }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun dv() = dialog().window!!.decorView
    private fun alege(t: String) {
        val lv = dialog().listView
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == t }
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, i.toLong()); idle()
    }
    /**
     * At least one matching request must arrive; the body of the latest one is then parsed as
     * JSON.
     */
    private fun corp(metoda: String, cale: String): JSONObject {
        assertTrue("$metoda $cale", TestApp.asteapta { s.la(metoda, cale).isNotEmpty() })
        return JSONObject(s.la(metoda, cale).last().body.readUtf8())
    }
    /**
     * Reads one multipart field: the text after name="nume", past the blank line that ends the
     * part headers, up to the next CRLF. A part named cheie whose value is error yields error.
     */
    private fun parte(corp: String, nume: String) = corp.substringAfter("name=\"$nume\"").substringAfter("\r\n\r\n").substringBefore("\r\n")
    private fun toast(t: String) = assertTrue("toast „$t” ≠ ${ShadowToast.getTextOfLatestToast()}",
        TestApp.asteapta { ShadowToast.getTextOfLatestToast() == t })
    /**
     * Reads the Kotlin lazy delegate field pool$delegate by reflection and takes its value, so the
     * checks run on the same SoundPool the app plays on.
     */
    private fun pool(o: Any) = (o.javaClass.getDeclaredField("pool\$delegate").apply { isAccessible = true }.get(o) as Lazy<*>).value as SoundPool
    private val vibrator get() = shadowOf(ctx.getSystemService(Vibrator::class.java))

    /** Ecranul de umplut raftul, cu o scanare hardware de cod. */
    private fun umple(): ShelfFillActivity =
        Robolectric.buildActivity(ShelfFillActivity::class.java).setup().get().also { dialog().dismiss() }
    private fun scaneaza(cod: String) {
        // Sends the broadcast with the code in barcode_string, then idles so the registered
        // receivers run.
        ctx.sendBroadcast(Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode_string", cod)); idle()
    }

    @Test fun dinMeniu_sunetIncorporatSiVibratiePeEveniment_laScanare() {
        s.ruta("POST", "/api/scan-pref", 200, "{}")
        TestApp.dinMeniu("Sunet pe eveniment")
        // Two picks: the event in the first list, then the sound in the second.
        alege("Reușit: standard"); alege("Clinchet")
        // The choice is saved to the server as lib:clinchet under sunete.ok.
        assertEquals("lib:clinchet", corp("POST", "/api/scan-pref").getJSONObject("sunete").getString("ok"))
        TestApp.dinMeniu("Vibrație")
        alege("Reușit: Normală"); alege("Lungă")
        assertTrue(TestApp.asteapta { s.la("POST", "/api/scan-pref").size == 2 })
        assertEquals("lunga", JSONObject(s.la("POST", "/api/scan-pref")[1].body.readUtf8()).getJSONObject("vibratie").getString("ok"))
        // Marks the clinchet resource as loaded so the pool can play it.
        shadowOf(pool(Biblioteca)).notifyResourceLoaded(R.raw.lib_clinchet, true)
        shadowOf(pool(Biblioteca)).clearPlayed(); ShadowVibrator.reset()
        umple(); scaneaza("LOC-A-12-3")
        assertTrue(shadowOf(pool(Biblioteca)).wasResourcePlayed(R.raw.lib_clinchet))
        // The long vibration lasts 150 ms, and a chosen sound replaces the standard tone.
        assertEquals(150L, vibrator.milliseconds)
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
    }

    @Test fun sunetulPeEveniment_coletScanat_comandaPregatita_retur_scanareInLot() {
        s.ruta("POST", "/api/scan-pref", 200, "{}")
        TestApp.dinMeniu("Sunet pe eveniment")
        alege("Colet scanat: standard"); alege("Xilofon")
        assertEquals("lib:xilofon", corp("POST", "/api/scan-pref").getJSONObject("sunete").getString("scan"))
        // The other events are set directly through Personal.setSunet rather than through the
        // menu.
        Personal.setSunet(ctx, "pick", "lib:harpa"); Personal.setSunet(ctx, "retur", "lib:lemn"); Personal.setSunet(ctx, "batch-scan", "lib:pop")
        val p = shadowOf(pool(Biblioteca))
        for (r in listOf(R.raw.lib_xilofon, R.raw.lib_harpa, R.raw.lib_lemn, R.raw.lib_pop)) p.notifyResourceLoaded(r, true)
        s.ruta("GET", "/api/scan/AWB1", 200, """{"order":"100","awb":"AWB1","items":[{"sku":"S1","qty":1}]}""")
        s.ruta("POST", "/api/scan/AWB1/pick", 200, "{}")
        s.ruta("GET", "/api/scan/RET1", 200, """{"order":"200","is_return":true,"items":[{"sku":"S1","qty":1}]}""")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Clears the played log, runs the action, then requires the expected resource to have
        // played.
        fun canta(sunet: Int, fapta: () -> Unit) { p.clearPlayed(); fapta(); assertTrue(TestApp.asteapta { p.wasResourcePlayed(sunet) }) }
        canta(R.raw.lib_xilofon) { HardwareScan.ascultator(a)!!.invoke("AWB1") }
        canta(R.raw.lib_harpa) { a.b.btnPick.performClick() }
        // RET1 comes back with is_return, so it plays the return sound instead of the scan sound.
        canta(R.raw.lib_lemn) { HardwareScan.ascultator(a)!!.invoke("RET1") }
        a.b.btnBatch.performClick()
        // The batch screen is built from the intent MainActivity started; a scan there plays the
        // batch-scan sound.
        val lot = Robolectric.buildActivity(BatchPickActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        canta(R.raw.lib_pop) { HardwareScan.ascultator(lot)!!.invoke("AWB1") }
    }

    @Test fun scanare_tonStandard_sunetDeLaServer_cheieMuta() {
        s.ruta("GET", "/api/sounds", 200, """{"sunete":[{"cheie":"ok","are_sunet":true,"amprenta":"a1"},{"cheie":"error","stare":"mut"}]}""")
        s.ruta("GET", "/api/sound/ok.mp3", 200, "ID3-ok")
        s.ruta("POST", "/api/locations-fill", 404, """{"message":"Cod necunoscut"}""")
        umple(); scaneaza("LOC-A-12-3")
        // Nimic ales, nimic de la server: beep-ul standard și vibrația de bază.
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().single().type())
        // The base vibration lasts 60 ms.
        assertEquals(60L, vibrator.milliseconds)
        val f = File(ctx.filesDir, "sunete/ok.mp3")
        // sincronizeaza runs on every check until the mp3 is on disk and the _mute set has been
        // written.
        assertTrue(TestApp.asteapta { Sunete.sincronizeaza(ctx, true); f.exists() && ctx.getSharedPreferences("sunete", 0).getStringSet("_mute", null) != null })
        // Sound downloads carry the same bearer token as the other calls.
        assertEquals("Bearer T", s.la("GET", "/api/sound/ok.mp3").first().getHeader("Authorization"))
        shadowOf(pool(Sunete)).notifyPathLoaded(f.absolutePath, true)
        ShadowToneGenerator.reset()
        // Once the file is loaded, a successful scan plays the server's ok sound by path instead
        // of the beep.
        umple(); scaneaza("LOC-B-1")
        assertTrue(shadowOf(pool(Sunete)).wasPathPlayed(f.absolutePath))
        // Cheia mută de pe server: fără sunet, doar vibrația erorii.
        ShadowVibrator.reset()
        // This barcode hits the 404 route, so it is an error scan.
        scaneaza("594000")
        // The error vibration lasts 300 ms.
        assertTrue(TestApp.asteapta { vibrator.milliseconds == 300L })
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
    }

    /**
     * Opens the sounds screen from the menu with every list route set, and waits until the library
     * entry Fluier is shown.
     */
    private fun sunete(): SuneteActivity {
        s.ruta("GET", "/api/sounds", 200, """{"sunete":[{"cheie":"ok","are_sunet":true,"amprenta":"a1"},{"cheie":"error"}]}""")
        s.ruta("GET", "/api/sound/ok.mp3", 200, "ID3-ok")
        s.ruta("GET", "/api/sound-presets", 200, """{"presetari":[{"id":"p1","nume":"Clopot"}]}""")
        s.ruta("GET", "/api/sound-mine", 200, """{"sunete":[{"id":"m1","nume":"Vocea mea"}]}""")
        s.ruta("GET", "/api/sound-library-all", 200, """{"sunete":[{"id":"t1","nume":"Fluier","cine":"ana"}]}""")
        val a = TestApp.deschide("Sunete", SuneteActivity::class.java)
        assertTrue(TestApp.asteapta { are(a.window.decorView, "Fluier") })
        return a
    }

    @Test fun ecranulDeSunete_presetariBiblioteci() {
        s.ruta("POST", "/api/sound-preset", 200, "{}")
        s.ruta("POST", "/api/sound-apply-all", 200, "{}")
        s.ruta("POST", "/api/sound-mine-rename", 200, "{}")
        s.ruta("DELETE", "/api/sound-mine/m1", 200, "{}")
        val root = sunete().window.decorView
        click(root, "Clopot"); click(dv(), "Pune")
        val p = corp("POST", "/api/sound-preset")
        // Without the all-events box, the preset goes only to the tapped key: cheie ok, preset p1,
        // global false.
        assertEquals(listOf("ok", "p1", false), listOf(p.getString("cheie"), p.getString("preset"), p.getBoolean("global")))
        toast("„Clopot” e pus la Reușit")
        // După schimbare sunetele locale se sincronizează: sunetul nou e adus.
        assertTrue(TestApp.asteapta { File(ctx.filesDir, "sunete/ok.mp3").exists() })
        click(root, "Fluier")
        // Ticking Pe toate evenimentele switches the request to sound-apply-all, which carries
        // only the id.
        toate(dv()).filterIsInstance<CheckBox>().first { it.text == "Pe toate evenimentele" }.isChecked = true
        click(dv(), "Pune")
        assertEquals("t1", corp("POST", "/api/sound-apply-all").getString("id"))
        click(root, "Vocea mea"); click(dv(), "Redenumește")
        toate(dv()).filterIsInstance<EditText>().single().setText("Voce nouă")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // The rename sends the new name in the nume field.
        assertEquals("Voce nouă", corp("POST", "/api/sound-mine-rename").getString("nume"))
        toast("Îi spune acum „Voce nouă”")
        click(root, "Vocea mea"); click(dv(), "Scoate din bibliotecă")
        assertTrue(TestApp.asteapta { s.la("DELETE", "/api/sound-mine/m1").isNotEmpty() })
        toast("Scos din bibliotecă")
    }

    @Test fun ecranulDeSunete_mutStergereLinkTonuriVechi_siEroareaServerului() {
        s.ruta("POST", "/api/sound-mut", 200, "{}")
        s.ruta("DELETE", "/api/sound/error", 200, "{}")
        s.ruta("POST", "/api/sound-youtube", 200, "{}")
        s.ruta("POST", "/api/sound-presets-toate", 200, "{}")
        s.ruta("POST", "/api/sound-preset", 404, """{"message":"Presetarea nu mai există"}""")
        val a = sunete(); val root = a.window.decorView
        click(root, "Reușit"); click(dv(), "Fără sunet")
        val m = corp("POST", "/api/sound-mut")
        // Muting sends cheie ok with mut true.
        assertEquals(listOf("ok", true), listOf(m.getString("cheie"), m.getBoolean("mut")))
        click(root, "Eroare"); click(dv(), "Șterge sunetul meu")
        assertTrue(TestApp.asteapta { s.la("DELETE", "/api/sound/error").isNotEmpty() })
        click(root, "Eroare"); click(dv(), "Din link YouTube")
        val c = toate(dv()).filterIsInstance<EditText>()
        c[0].setText("https://youtu.be/x"); c[1].setText("3.5")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        val y = corp("POST", "/api/sound-youtube")
        // Only the link and start fields are typed, so the duration of 2.0 comes from the dialog
        // itself.
        assertEquals(listOf("error", "https://youtu.be/x", 3.5, 2.0), listOf(y.getString("cheie"), y.getString("url"), y.getDouble("start"), y.getDouble("durata")))
        toast("Sunetul din link e pus la Eroare")
        click(root, "Tonurile vechi")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // The old tones are applied with global false.
        assertFalse(corp("POST", "/api/sound-presets-toate").getBoolean("global"))
        toast("Gata — tonurile vechi sunt puse")
        // Serverul refuză: mesajul lui apare, nimic nu se sincronizează.
        assertTrue(TestApp.asteapta { a.findViewById<View>(R.id.progress)!!.visibility == View.GONE })
        val inainte = s.la("GET", "/api/sound-presets").size
        click(root, "Clopot"); click(dv(), "Pune")
        toast("Presetarea nu mai există")
        // A refused preset triggers no new presets fetch.
        assertEquals(inainte, s.la("GET", "/api/sound-presets").size)
    }

    @Test fun ecranulDeSunete_inregistrareSiDecupaj() {
        s.ruta("POST", "/api/sound-upload", 200, "{}")
        shadowOf(TestApp.ctx as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = sunete(); val root = a.window.decorView
        click(root, "Eroare"); click(dv(), "Înregistrează cu microfonul")
        assertTrue(are(dv(), "cel mult 10 secunde"))
        // Microfonul e un dispozitiv: aici scriem noi ce ar fi înregistrat.
        File(a.cacheDir, "inregistrare.m4a").writeBytes(byteArrayOf(1, 2, 3, 4))
        // Confirming uploads whatever file sits in the cache directory under that name.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(TestApp.asteapta { s.la("POST", "/api/sound-upload").isNotEmpty() })
        val inreg = s.la("POST", "/api/sound-upload")[0].body.readUtf8()
        // A recording is uploaded for the error key with start 0.0.
        assertEquals(listOf("error", "0.0"), listOf(parte(inreg, "cheie"), parte(inreg, "start")))
        assertTrue(inreg.contains("filename=\"inregistrare.m4a\"") && inreg.contains("\u0001\u0002\u0003\u0004"))
        toast("Înregistrarea e pusă la Eroare")
        click(root, "Eroare"); click(dv(), "Decupează dintr-un fișier")
        val cerere = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, cerere.intent.action)
        // The picked file is handed back as a file URI, which the trim dialog then reads.
        val sursa = File(a.cacheDir, "ales.mp3").apply { writeBytes(byteArrayOf(9, 8, 7)) }
        shadowOf(a).receiveResult(cerere.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(sursa))); idle()
        // One tap of + 0,5 s makes the trim 1.5 s long, as the durata part shows.
        click(dv(), "+ 0,5 s")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(TestApp.asteapta { s.la("POST", "/api/sound-upload").size == 2 })
        val dec = s.la("POST", "/api/sound-upload")[1].body.readUtf8()
        assertEquals(listOf("error", "1.5"), listOf(parte(dec, "cheie"), parte(dec, "durata")))
        assertTrue(dec.contains("\u0009\u0008\u0007"))
    }

    @Test fun profil_pozaSiSchimbareaContului() {
        val p = TestApp.deschide("Contul meu", ProfilActivity::class.java)
        click(p.window.decorView, "Alege din galerie")
        val cerere = shadowOf(p).nextStartedActivityForResult
        val poza = File(p.cacheDir, "poza.png")
        // A 300x200 PNG written to the cache is returned as the gallery pick.
        poza.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(p).receiveResult(cerere.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(poza))); idle()
        toast("Poza e pusă")
        assertTrue(ProfilPoza.are(p) && are(p.window.decorView, "Scoate poza"))
        click(p.window.decorView, "Schimbă contul")
        val login = shadowOf(p).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // Switching account starts login with FLAG_ACTIVITY_CLEAR_TASK and clears the stored
        // token.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals(null, Prefs.token(ctx))
    }

    @Test fun avatarulAles_reactioneazaLaScanare() {
        s.ruta("POST", "/api/locations-fill", 404, """{"message":"Cod necunoscut"}""")
        val p = TestApp.deschide("Contul meu", ProfilActivity::class.java)
        click(p.window.decorView, "Avatarul meu")
        val av = Robolectric.buildActivity(AvatarActivity::class.java, shadowOf(p).nextStartedActivity).setup().get()
        click(av.window.decorView, "Pisica")
        // The selected avatar is marked with ✓.
        assertTrue(are(av.window.decorView, "✓ 🐱"))
        ShadowToast.reset()
        umple(); scaneaza("LOC-A-12-3")
        // The shelf scan succeeds and shows the cat's success toast; the 404 barcode below shows
        // its failure toast.
        toast("🐱 Miau! Bravo!")
        scaneaza("594000")
        toast("🐱 Mrrr… mai încearcă")
    }
}
