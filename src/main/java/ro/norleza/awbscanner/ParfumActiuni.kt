package ro.norleza.awbscanner

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Scrierile ecranelor de cutie și de locație de parfum: adăugare, mutare, scoatere, corectare, golire. */
class ParfumActiuni(
    val a: Activity,
    val progres: (Boolean) -> Unit,
    val reincarca: () -> Unit,
    val camera: () -> Unit,
) {
    /** O destinație de ales: [tip] restrânge lista, [exclus] e locația de plecare. */
    class Alegere(val titlu: String, val exclus: String, val tip: String?, val laAles: (String, String) -> Unit)

    private var alegere: Alegere? = null
    private var dlgAlegere: AlertDialog? = null
    private var locatiiAlegere: List<JSONObject> = emptyList()

    fun statie(): String? = Statia.curenta(a)
    fun viu() = !a.isFinishing && !a.isDestroyed
    fun toast(m: String, lung: Boolean = false) =
        Toast.makeText(a, m, if (lung) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()

    fun esecScriere(e: Api.ApiException?) { Feedback.error(a); toast(e?.message ?: "Eroare", true) }

    /** Motorul de scriere: rulează [apel] cu [cid] pe un thread prin ScrieRunner. */
    fun scrie(cid: String, apel: (String) -> JSONObject, rezultat: (JSONObject?, Api.ApiException?) -> Unit) {
        progres(true)
        thread { ScrieRunner(apel, cid, this, rezultat)() }
    }

    /** Rezultatul unei scrieri simple: sunet, mesaj, reîncărcare. */
    private fun rezultat(sunet: String?, mesaj: (JSONObject) -> String, dupa: () -> Unit = { reincarca() }) =
        { data: JSONObject?, e: Api.ApiException? ->
            when {
                data == null -> esecScriere(e)
                data.optBoolean("test_mode") -> dupa()
                else -> { Feedback.ok(a, sunet); toast(mesaj(data)); dupa() }
            }
        }

    private fun cod(c: JSONObject) = c.txt("cod").orEmpty()

    // ── adăugare ──

    /** Trimite o cutie nouă; un 409 cu altă locație întreabă dacă o mută. */
    fun trimite(corp: JSONObject, cid: String, aiciNume: String, ok: (JSONObject) -> Unit, renunta: () -> Unit,
                eroare: (Api.ApiException, () -> Unit) -> Unit) =
        scrie(cid, { k -> Api.parfumAdaugaCutie(a, JSONObject(corp.toString()).put("cid", k)) },
            TrimiteCallback(corp, ok, renunta, this, aiciNume, eroare, cid))

    fun succesAdaugare(data: JSONObject, locNume: String) {
        if (data.optBoolean("test_mode")) { reincarca(); return }
        Feedback.ok(a, "shelf-put")
        val c = data.optJSONObject("cutie")?.txt("cod") ?: data.txt("cod")
        toast(listOfNotNull("Adăugată", c, locNume).joinToString(" · "))
        reincarca()
    }

    /** Cutia [cod] se pune pe locația scanată: dialog precompletat din date, altfel formular manual. */
    fun adaugaScanata(locCod: String, locNume: String, cod: String, gata: () -> Unit) {
        progres(true)
        thread {
            val r = runCatching { Api.parfumCutie(a, cod) }
            a.runOnUiThread {
                progres(false)
                if (!viu()) { gata(); return@runOnUiThread }
                val j = r.getOrElse {
                    gata(); esecScriere(it as? Api.ApiException ?: Api.ApiException(0, it.message ?: "Eroare"))
                    return@runOnUiThread
                }
                val date = listOfNotNull(j.optJSONObject("scentum"), j.optJSONObject("cutie"))
                    .firstOrNull { it.txt("parfum") != null && it.optInt("capacitate") > 0 }
                val dlg = if (date != null) dialogPrecompletat(date, cod, locCod, locNume) else formularManual(cod, locCod, locNume)
                dlg.setOnDismissListener { gata() }
            }
        }
    }

    private fun eroareTv() = ParfumStil.text(a, "", 14f, Pal.c(R.color.softDangerText), true).apply { visibility = View.GONE }

    private fun eticheta(s: String) = ParfumStil.text(a, s, 13f, Pal.c(R.color.textSub)).apply {
        setPadding(0, Parfum.dp(a, 8), 0, Parfum.dp(a, 2))
    }

    private fun dialogPrecompletat(d: JSONObject, cod: String, loc: String, locNume: String): AlertDialog {
        val brand = Ref.ObjectRef<String>().apply { element = d.txt("brand").orEmpty() }
        val tip = Ref.ObjectRef<String>().apply { element = d.txt("cutie") ?: "galben" }
        val cap = d.optInt("capacitate"); val flac = if (d.isNull("qty")) cap else d.optInt("qty")
        val fParfum = Parfum.camp(a, "Parfum", false).apply { setText(d.txt("parfum")) }
        val fCap = Parfum.camp(a, "Capacitate", true).apply { setText("$cap") }
        val fFlac = Parfum.camp(a, "Flacoane", true).apply { setText("$flac") }
        val fBuc = Parfum.camp(a, "Cutii", true).apply { setText("1") }
        val err = eroareTv()
        val col = Parfum.coloana(a, ParfumStil.text(a, Parfum.rezumat(JSONObject(d.toString()).put("cod", cod)), 15f, Pal.c(R.color.ink1), true),
            eticheta("Parfum"), fParfum, eticheta("Capacitate"), fCap, eticheta("Flacoane"), fFlac, eticheta("Cutii"), fBuc, err)
        val dlg = AlertDialog.Builder(a).setTitle("Adaugă pe $locNume").setView(ScrollView(a).apply { addView(col) })
            .setPositiveButton("Adaugă", null).setNegativeButton("Renunță", null).create()
        dlg.setOnShowListener(ParfumActiuniDialogAfisare(dlg, fParfum, fCap, fFlac, fBuc, brand, cod,
            Parfum.codCutie(cod) ?: cod, tip, loc, cap, flac, this, err, locNume))
        dlg.show(); return dlg
    }

    private fun formularManual(cod: String, loc: String, locNume: String): AlertDialog {
        val brand = Ref.ObjectRef<String?>()
        val tip = Ref.ObjectRef<String>().apply { element = "galben" }
        val programatic = Ref.BooleanRef(); val capAtinsa = Ref.BooleanRef(); val flacAtinse = Ref.BooleanRef()
        val adauga = Ref.ObjectRef<View>(); val cid = Ref.ObjectRef<String>().apply { element = Parfum.cid() }
        val fParfum = Parfum.camp(a, "Parfum (ex. 20-01)", false)
        val numeTv = ParfumStil.text(a, "", 13f, Pal.c(R.color.violetText), true)
        val fCap = Parfum.camp(a, "Capacitate", true); val fFlac = Parfum.camp(a, "Flacoane", true)
        val fBuc = Parfum.camp(a, "Cutii", true).apply { setText("1") }
        val err = eroareTv()
        formularManualPune(programatic, fCap, 90); formularManualPune(programatic, fFlac, 90)
        fParfum.addTextChangedListener(ParfumActiuniFormularManualNumeWatcher(brand, fParfum, numeTv))
        fCap.addTextChangedListener(ParfumActiuniFormularManualCapWatcher(programatic, capAtinsa, flacAtinse, fCap, fFlac))
        fFlac.addTextChangedListener(ParfumActiuniFormularManualFlacWatcher(programatic, flacAtinse))
        val butoane = LinearLayout(a)
        val col = Parfum.coloana(a, ParfumStil.text(a, cod, 18f, Pal.c(R.color.ink1), true), eticheta("Brand"),
            Parfum.chipuri(a, Parfum.branduri, null, true, ParfumActiuniFormularManualBrand(brand, fParfum, numeTv)),
            eticheta("Parfum"), fParfum, numeTv, eticheta("Cutie"),
            Parfum.comutatorTip(a, "galben", ParfumActiuniFormularManualTip(tip, capAtinsa, fCap, flacAtinse, programatic, fFlac)),
            eticheta("Capacitate"), fCap, eticheta("Flacoane"), fFlac, eticheta("Cutii"), fBuc, err, butoane)
        val dlg = AlertDialog.Builder(a).setTitle("Adaugă pe $locNume").setView(ScrollView(a).apply { addView(col) }).create()
        adauga.element = ParfumStil.buton(a, "Adaugă", ParfumStil.Ton.PLIN, R.drawable.fe_parfum_ic_plus,
            ParfumActiuniFormularManualTrimite(err, brand, fParfum, fCap, fFlac, cod, fBuc, tip, loc, this, adauga, cid, locNume, dlg))
        butoane.addView(Parfum.rand(a, ParfumStil.buton(a, "Renunță", ParfumStil.Ton.TONAL, null, ParfumActiuniFormularManualInchide(dlg)),
            adauga.element), LinearLayout.LayoutParams(-1, -2))
        Parfum.incarcaCatalog(a, ParfumActiuniFormularManualActualizeaza(brand, fParfum, numeTv))
        dlg.show(); return dlg
    }

    /** Corpul unei adăugări; null după ce a arătat eroarea în [err]. */
    private fun corpAdaugare(err: TextView, brand: String?, fParfum: EditText, fCap: EditText, fFlac: EditText,
                             fBuc: EditText, cod: String, tip: String, loc: String, sursa: String): JSONObject? {
        val parfum = fParfum.text.toString().trim(); val cap = fCap.text.toString().trim().toIntOrNull()
        val flac = fFlac.text.toString().trim().toIntOrNull(); val buc = fBuc.text.toString().trim().toIntOrNull()
        val gresit = when {
            brand.isNullOrBlank() -> "Brand: alege unul"
            parfum.isEmpty() -> "Parfum: lipsă"
            cap == null || cap <= 0 -> "Capacitate: număr > 0"
            flac == null || flac < 0 || flac > cap -> "Flacoane: între 0 și $cap"
            buc == null || buc < 1 -> "Cutii: minim 1"
            else -> null
        }
        if (gresit != null) { formularManualArata(err, gresit); return null }
        err.visibility = View.GONE
        return JSONObject().put("cod", cod).put("locatie", loc).put("brand", brand).put("parfum", parfum)
            .put("cutie", tip).put("capacitate", cap).put("qty", flac).put("buc", buc).put("sursa", sursa)
            .also { c -> statie()?.let { c.put("statie", it) } }
    }

    // ── mutare ──

    fun dialogAltaLocatie(cod: String, dinNume: String, inNume: String, da: () -> Unit, nu: () -> Unit) {
        AlertDialog.Builder(a).setTitle("Cutia e pe altă locație")
            .setMessage("$cod e pe $dinNume. O muți pe $inNume?")
            .setCancelable(false)
            .setPositiveButton("Mută") { _, _ -> da() }
            .setNegativeButton("Nu") { _, _ -> nu() }
            .show()
    }

    fun trimiteMutare(cod: String, dinNume: String, inCod: String, inNume: String, gata: () -> Unit) {
        val r = rezultat("shelf-put", { d -> "Mutată: $cod · ${d.optJSONObject("din")?.txt("nume") ?: dinNume} → " +
            (d.optJSONObject("in")?.txt("nume") ?: inNume) })
        scrie(Parfum.cid(), { k -> Api.parfumMuta(a, cod, inCod, k, statie()) }) { d, e -> gata(); r(d, e) }
    }

    fun muta(cutie: JSONObject, locCod: String, locNume: String) {
        val c = cod(cutie)
        alegeDestinatie(Alegere("Mută $c de pe $locNume", locCod, null) { inCod, inNume ->
            trimiteMutare(c, locNume, inCod, inNume) {}
        })
    }

    /** Dialogul de alegere a destinației: lista locațiilor, camera sau codul tastat. */
    fun alegeDestinatie(al: Alegere) {
        alegere = al; locatiiAlegere = emptyList()
        val lista = ParfumStil.cardLista(a)
        val camp = Parfum.camp(a, "Cod locație", false)
        val col = Parfum.coloana(a, ParfumStil.butonScan(a, ParfumStil.Ton.TONAL, 48, ParfumActiuniAlegeDestinatieCamera(this)),
            camp, ParfumStil.buton(a, "Alege codul tastat", ParfumStil.Ton.TONAL) {
                camp.text.toString().trim().takeIf { it.isNotEmpty() }?.let { ParfumActiuniAlegeDestinatieTaste(this)(it) }
            }, lista)
        ParfumStil.spatiere(col, Parfum.dp(a, 8))
        val dlg = AlertDialog.Builder(a).setTitle(al.titlu).setView(ScrollView(a).apply { addView(col) })
            .setNegativeButton("Renunță", null).create()
        dlg.setOnDismissListener { if (dlgAlegere === dlg) { alegere = null; dlgAlegere = null } }
        dlgAlegere = dlg; dlg.show()
        progres(true)
        thread {
            val r = runCatching { Api.parfumLocatii(a, al.tip) }
            a.runOnUiThread {
                progres(false)
                if (!viu() || dlgAlegere !== dlg) return@runOnUiThread
                val arr = r.getOrNull()?.optJSONArray("locatii")
                if (arr == null) { lista.addView(ParfumStil.gol(a, r.exceptionOrNull()?.message ?: "Eroare")); return@runOnUiThread }
                locatiiAlegere = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                    .filter { !it.txt("cod").equals(al.exclus, true) }
                if (locatiiAlegere.isEmpty()) lista.addView(ParfumStil.gol(a, "Locații: 0"))
                locatiiAlegere.forEach { l ->
                    val c = cod(l); val n = l.txt("nume") ?: c
                    ParfumStil.adaugaRand(lista, ParfumStil.randLista(a, n, listOfNotNull(l.txt("tip"),
                        "Cutii: ${l.optInt("cutii")}").joinToString(" · "), R.drawable.fe_parfum_ic_palet,
                        ParfumActiuniAlegeDestinatieAlege(this, al, c, n)))
                }
            }
        }
    }

    fun alege(al: Alegere, cod: String, nume: String) {
        dlgAlegere?.dismiss(); alegere = null; dlgAlegere = null
        if (cod.equals(al.exclus, true)) { Feedback.warn(a, "deja"); toast("Deja pe $nume"); return }
        al.laAles(cod, nume)
    }

    /** Un cod scanat sau tastat în timpul unei alegeri devine destinația; altfel false. */
    fun primesteDestinatie(cod: String): Boolean {
        val al = alegere ?: return false
        if (Parfum.codCutie(cod) != null) return false
        val c = cod.trim().uppercase(Locale.ROOT)
        val l = locatiiAlegere.firstOrNull { it.txt("cod").equals(c, true) || it.txt("nume").equals(cod.trim(), true) }
        alege(al, l?.let { cod(it) } ?: c, l?.txt("nume") ?: c)
        return true
    }

    /** Toate cutiile de pe [dinCod] trec pe o locație aleasă. */
    fun mutaTot(dinCod: String, dinNume: String, cutii: Int) =
        alegeDestinatie(Alegere("Mută tot de pe $dinNume", dinCod, null) { inCod, inNume ->
            AlertDialog.Builder(a).setMessage("Mut $cutii cutii de pe $dinNume pe $inNume?")
                .setPositiveButton("Mută") { _, _ ->
                    scrie(Parfum.cid(), MutaTotApel(this, dinCod, inCod), MutaTotRezultat(this, dinNume, inNume, cutii))
                }.setNegativeButton("Nu", null).show()
        })

    // ── scoatere, corectare, anulare, golire ──

    /** Dialog cu motiv; [obligatoriu] cere text. */
    private fun cuMotiv(titlu: String, mesaj: String, buton: String, obligatoriu: Boolean, extra: View? = null,
                        gata: (String) -> Boolean) {
        val motiv = Parfum.camp(a, if (obligatoriu) "Motiv" else "Motiv (opțional)", false)
        val col = Parfum.coloana(a, *listOfNotNull(ParfumStil.text(a, mesaj, 15f, Pal.c(R.color.ink1)), extra, motiv).toTypedArray())
        ParfumStil.spatiere(col, Parfum.dp(a, 8))
        val dlg = AlertDialog.Builder(a).setTitle(titlu).setView(col).setPositiveButton(buton, null)
            .setNegativeButton("Renunță", null).create()
        dlg.setOnShowListener {
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val m = motiv.text.toString().trim()
                if (obligatoriu && m.isEmpty()) { motiv.error = "Motiv: obligatoriu"; return@setOnClickListener }
                if (gata(m)) dlg.dismiss()
            }
        }
        Parfum.cuTastatura(dlg, motiv); dlg.show()
    }

    fun scoateCutia(cutie: JSONObject) {
        val c = cod(cutie)
        cuMotiv("Scoate cutia", "Scot $c din stoc?", "Scoate", false) { m ->
            scrie(Parfum.cid(), ScoateCutiaApel(this, c, m), ScoateCutiaRezultat(this, c)); true
        }
    }

    fun scoateFlacoane(cutie: JSONObject) {
        val c = cod(cutie); val qty = cutie.optInt("qty")
        val fN = Parfum.camp(a, "Flacoane (din $qty)", true)
        cuMotiv("Scoate flacoane", "$c · Flacoane: $qty", "Scoate", false, fN) { m ->
            val n = fN.text.toString().trim().toIntOrNull()
            if (n == null || n < 1 || n > qty) { fN.error = "Între 1 și $qty"; false }
            else { scrie(Parfum.cid(), ScoateFlacoaneApel(this, c, n, m), ScoateFlacoaneRezultat(this, c, qty, n)); true }
        }
    }

    fun corecteaza(cutie: JSONObject) {
        val c = cod(cutie)
        val brand = Ref.ObjectRef<String>().apply { element = cutie.txt("brand").orEmpty() }
        val tip = Ref.ObjectRef<String>().apply { element = cutie.txt("cutie") ?: "galben" }
        val fParfum = Parfum.camp(a, "Parfum", false).apply { setText(cutie.txt("parfum").orEmpty()) }
        val fCap = Parfum.camp(a, "Capacitate", true).apply { setText("${cutie.optInt("capacitate")}") }
        val fQty = Parfum.camp(a, "Flacoane", true).apply { setText("${cutie.optInt("qty")}") }
        val campuri = Parfum.coloana(a, Parfum.chipuri(a, Parfum.branduri, brand.element, true, ParfumActiuniCorecteazaBrand(brand)),
            fParfum, Parfum.comutatorTip(a, tip.element, ParfumActiuniCorecteazaTip(tip)), fCap, fQty).apply { setPadding(0, 0, 0, 0) }
        ParfumStil.spatiere(campuri, Parfum.dp(a, 8))
        cuMotiv("Corectează $c", "Datele cutiei", "Salvează", true, campuri) { m ->
            val j = JSONObject().put("brand", brand.element).put("parfum", fParfum.text.toString().trim()).put("cutie", tip.element)
            fCap.text.toString().trim().toIntOrNull()?.let { j.put("capacitate", it) }
            fQty.text.toString().trim().toIntOrNull()?.let { j.put("qty", it) }
            scrie(Parfum.cid(), ParfumActiuniCorecteazaCerere(this, c, j, m), ParfumActiuniCorecteazaRezultat(this, c)); true
        }
    }

    fun anuleaza(cutie: JSONObject) {
        val c = cod(cutie)
        cuMotiv("Anulează cutia", "Anulez $c?", "Anulează", true) { m ->
            scrie(Parfum.cid(), ParfumActiuniAnuleazaCerere(this, c, m), ParfumActiuniAnuleazaRezultat(this, c)); true
        }
    }

    fun goleste(cod: String, nume: String, cutii: Int) =
        cuMotiv("Golește locația", "Scot toate cele $cutii cutii de pe $nume?", "Golește", false) { m ->
            scrie(Parfum.cid(), GolesteLocatiaApel(this, cod, m), GolesteLocatiaRezultat(this, nume)); true
        }

    // ── locații ──

    /** Pune paletul pe un raft ales sau, cu [peRaft] dat, îl ia de pe el. */
    fun peRaft(cod: String, nume: String, peRaft: String?) {
        if (peRaft != null) {
            AlertDialog.Builder(a).setMessage("Iau $nume de pe $peRaft?").setPositiveButton("Ia de pe raft") { _, _ ->
                scrie(Parfum.cid(), { k -> Api.parfumPeRaft(a, cod, "", k, statie()) },
                    rezultat("shelf-take", { "De pe raft: $nume" }))
            }.setNegativeButton("Nu", null).show()
            return
        }
        alegeDestinatie(Alegere("Pune $nume pe raft", cod, "raft") { raft, raftNume ->
            scrie(Parfum.cid(), { k -> Api.parfumPeRaft(a, cod, raft, k, statie()) },
                rezultat("shelf-put", { "Pe raft: $nume → $raftNume" }))
        })
    }

    fun redenumeste(cod: String, nume: String) {
        val f = Parfum.camp(a, "Nume nou", false).apply { setText(nume) }
        val dlg = AlertDialog.Builder(a).setTitle("Redenumește $nume").setView(Parfum.coloana(a, f))
            .setPositiveButton("Salvează") { _, _ ->
                val n = f.text.toString().trim()
                if (n.isNotEmpty() && n != nume) scrie(Parfum.cid(), { k -> Api.parfumRedenumeste(a, cod, n, k, statie()) },
                    rezultat(null, { "Redenumită: $n" }))
            }.setNegativeButton("Renunță", null).create()
        Parfum.cuTastatura(dlg, f); dlg.show()
    }

    /** Șterge locația, apoi [gata] (de obicei închide ecranul). */
    fun sterge(cod: String, nume: String, gata: () -> Unit) {
        AlertDialog.Builder(a).setMessage("Șterg locația $nume?").setPositiveButton("Șterge") { _, _ ->
            scrie(Parfum.cid(), { k -> Api.parfumStergeLocatie(a, cod, k, statie()) }, rezultat(null, { "Ștearsă: $nume" }, gata))
        }.setNegativeButton("Nu", null).show()
    }

    companion object {
        fun laAfisare(dlg: AlertDialog, fParfum: EditText, fCap: EditText, fFlac: EditText, fBuc: EditText,
                      brand: Ref.ObjectRef<String>, codDat: String, cod: String, tip: Ref.ObjectRef<String>, loc: String,
                      cap: Int, flac: Int, parfum: ParfumActiuni, eroareTv: TextView, locNume: String, di: DialogInterface?) {
            Parfum.cuTastatura(dlg, fBuc)
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(ParfumActiuniDialogClic(fParfum, fCap, fFlac,
                fBuc, brand, codDat, cod, tip, loc, cap, flac, dlg, parfum, eroareTv, locNume))
        }

        /** Trimite dialogul precompletat; sursa rămâne Scentum doar cât capacitatea și flacoanele sunt cele primite. */
        fun laClic(fParfum: EditText, fCap: EditText, fFlac: EditText, fBuc: EditText, brand: Ref.ObjectRef<String>,
                   codDat: String, cod: String, tip: Ref.ObjectRef<String>, loc: String, cap: Int, flac: Int,
                   dlg: AlertDialog, parfum: ParfumActiuni, eroareTv: TextView, locNume: String, view: View?) {
            val schimbat = fCap.text.toString().trim().toIntOrNull() != cap || fFlac.text.toString().trim().toIntOrNull() != flac
            val corp = parfum.corpAdaugare(eroareTv, brand.element, fParfum, fCap, fFlac, fBuc, codDat, tip.element, loc,
                if (schimbat) "manual" else "scentum") ?: return
            val btn = view ?: return
            ParfumStil.activ(btn, false)
            val adauga = Ref.ObjectRef<View>().apply { element = btn }
            val cid = Ref.ObjectRef<String>().apply { element = Parfum.cid() }
            parfum.trimite(corp, cid.element, locNume, FormularManualTrimiteSucces(parfum, locNume, dlg),
                { ParfumStil.activ(btn, true) }, FormularManualTrimiteEroare(adauga, cid, parfum, eroareTv))
        }

        fun formularManualActualizeazaNume(brand: Ref.ObjectRef<String?>, fParfum: EditText, numeTv: TextView) {
            val n = Parfum.numeParfum(brand.element, fParfum.text.toString())
            numeTv.text = n.orEmpty(); numeTv.visibility = if (n == null) View.GONE else View.VISIBLE
        }

        fun formularManualArata(eroareTv: TextView, mesaj: String) {
            eroareTv.text = mesaj; eroareTv.visibility = View.VISIBLE
        }

        /** Scrie [v] în câmp fără să conteze ca editare a utilizatorului. */
        fun formularManualPune(programatic: Ref.BooleanRef, f: EditText, v: Int) {
            programatic.element = true
            try { f.setText(v.toString()) } finally { programatic.element = false }
        }

        fun formularManualTrimiteFormular(eroareTv: TextView, brand: Ref.ObjectRef<String?>, fParfum: EditText,
                                          fCap: EditText, fFlac: EditText, codDat: String, fBuc: EditText,
                                          tip: Ref.ObjectRef<String>, loc: String, parfum: ParfumActiuni,
                                          adauga: Ref.ObjectRef<View>, cid: Ref.ObjectRef<String>, locNume: String,
                                          dlg: AlertDialog) {
            val corp = parfum.corpAdaugare(eroareTv, brand.element, fParfum, fCap, fFlac, fBuc, codDat, tip.element, loc,
                "manual") ?: return
            ParfumStil.activ(adauga.element, false)
            parfum.trimite(corp, cid.element, locNume, FormularManualTrimiteSucces(parfum, locNume, dlg),
                { ParfumStil.activ(adauga.element, true) }, FormularManualTrimiteEroare(adauga, cid, parfum, eroareTv))
        }
    }
}
