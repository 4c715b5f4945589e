package ro.norleza.awbscanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import ro.norleza.awbscanner.databinding.ActivityActionsBinding

/** Coada cererilor la raft (stația Parfumuri): cere, preia, adu, istoric și culoare. */
class AlertaRaftActivity : BazaActivity() {
    lateinit var b: ActivityActionsBinding
    val ui = Handler(Looper.getMainLooper())
    var vizibil = false
    var ultima: JSONObject? = null
    var istoric = false
    var ultimaIstoric: JSONObject? = null
    var cerereIstoric = 0
    var ziIeri = false
    var toataStatia = false
    var helperFiltru = ""
    val alese = mutableMapOf<Int, Int>()
    var selectata: Int? = null
    val scanatePeCerere = mutableMapOf<Int, MutableList<String>>()
    val nematuratConfirmat = mutableSetOf<Int>()
    var scanInZbor = false
    val helperAles: HelperAles by lazy(HelperAlesFactory(this))
    private val reimprospatare = AlertaRaftReimprospatare(this)
    private var receptor: BroadcastReceiver? = null
    /** Primește scanările cât timp un dialog de scanare e deschis. */
    private var dialogScaner: ((String) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityActionsBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.title.text = "Cereri la raft"
        b.btnBack.setOnClickListener { finish() }
        b.btnHome.setOnClickListener { acasa() }
        b.btnRefresh.visibility = View.VISIBLE
        b.btnRefresh.setOnClickListener { incarca() }
        AscultRaftService.asigura(this)
        arataAlarma(intent)
        incarca()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        arataAlarma(intent)
    }

    override fun onResume() {
        super.onResume()
        vizibil = true
        receptor = HardwareScan.register(this, AlertaRaftOnResume(this))
        ui.removeCallbacks(reimprospatare)
        ui.postDelayed(reimprospatare, 10_000)
        CosRaft.arataBara(this)
    }

    override fun onPause() {
        super.onPause()
        vizibil = false
        ui.removeCallbacks(reimprospatare)
        HardwareScan.unregister(this, receptor)
        receptor = null
    }

    /** Ecranul roșu al alarmei puternice, peste ecranul blocat. */
    private fun arataAlarma(i: Intent?) {
        if (i?.getBooleanExtra(AlarmaRaft.EXTRA, false) != true || !AlarmaRaft.pornita) return
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true) }
        else @Suppress("DEPRECATION") window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        addContentView(TextView(this).apply {
            text = "CERERE LA RAFT\n\nAtinge ca să oprești alarma"
            textSize = 26f; gravity = Gravity.CENTER; setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD); setBackgroundColor(0xFFB71C1C.toInt())
            setOnClickListener { AlarmaRaft.opreste(this@AlertaRaftActivity); (parent as? ViewGroup)?.removeView(this) }
        }, ViewGroup.LayoutParams(-1, -1))
    }

    fun incarca(tacut: Boolean = false) {
        if (istoric) { incarcaIstoric(tacut); return }
        if (!tacut) b.progress.visibility = View.VISIBLE
        thread { IncarcaTask(this, tacut).invoke() }
    }

    fun incarcaIstoric(tacut: Boolean = false) {
        val zi = if (!ziIeri) "" else SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.time)
        if (!tacut) b.progress.visibility = View.VISIBLE
        val mine = ++cerereIstoric
        thread { AlertaRaftIncarcaIstoric(this, zi, helperFiltru, toataStatia, mine, tacut).invoke() }
    }

    fun mesaj(t: String) {
        b.box.removeAllViews()
        b.box.addView(text(this, t, 15f, false, Pal.c(R.color.softDangerText)).apply { setOnClickListener { incarca() } })
    }

    fun toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()

    fun eroareTare(t: String) {
        Feedback.error(this)
        AlertDialog.Builder(this).setTitle("Atenție").setMessage(t).setPositiveButton("OK", null).show()
    }

    /** "2024-05-14…" → "14.05"; gol rămâne gol. */
    fun ziLuna(s: String): String {
        if (s.isBlank() || s == "null") return ""
        return runCatching {
            SimpleDateFormat("dd.MM", Locale.US).format(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s.take(10))!!)
        }.getOrDefault(s)
    }

    private fun ui(k: String) = getSharedPreferences("alerta_raft_ui", Context.MODE_PRIVATE).getBoolean(k, false)

    private fun taburi() = rand(this,
        chip(this, "Coadă", !istoric, BarTabIstoricOn(this)),
        chip(this, "Istoric", istoric, BarTabIstoricOff(this)))

    private fun cerere(id: Int): JSONObject? {
        val arr = ultima?.optJSONArray("cereri") ?: return null
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.firstOrNull { it.optInt("id") == id }
    }

    fun deseneaza(r: JSONObject) {
        if (istoric) return
        val box = b.box
        box.removeAllViews()
        val compact = ui("compact")
        val peCuloare = ui("culoar")
        val laCos = AlertaRaft.scanareLaCos(this)
        val admin = Prefs.isAdmin(this)
        val da = AlertaRaft.disponibil
        box.addView(taburi())
        box.addView(rand(this,
            chip(this, if (da) "Disponibil" else "Indisponibil", da, ButonDisponibilAction(da, this)),
            chip(this, "Compact", compact, AlertaRaftVedereCompact(this, !compact)),
            chip(this, "Pe culoare", peCuloare, if (peCuloare) SeteazaCuloarFalse(true, this) else SeteazaCuloarTrue(false, this)),
            chip(this, "Scan → coș", laCos, if (laCos) AlertaRaftModScanareOff(this) else AlertaRaftModScanareOn(this))))
        box.addView(rand(this,
            butonV(this, "Scan ca să ceri", ScanCaSaCeriClick(this)),
            butonV(this, "Cer ce vreau", CerCeVreauClick(this)),
            chip(this, "Fără scan", false, CereFaraScanAction(this))).apply {
            if (admin) addView(chip(this@AlertaRaftActivity, "Helperi", false, HelperiPickeriAction(this@AlertaRaftActivity)))
        })
        if (!CosRaft.gol(this)) box.addView(text(this, CosRaft.text(this), 15f, true, Color.WHITE).apply {
            setBackgroundColor(0xFFC2185B.toInt()); setPadding(dp(12), dp(10), dp(12), dp(10))
            onClickOnce { CardCosAction(this@AlertaRaftActivity).invoke() }
        })
        r.optJSONArray("traseu")?.let { tr ->
            if (tr.length() > 0) box.addView(rand(this, *Array(tr.length()) { i -> chip(this, CardTraseuCulori(tr)(i).toString(), false) {} }))
        }
        val cereri = r.optJSONArray("cereri").let { a -> (0 until (a?.length() ?: 0)).mapNotNull { a?.optJSONObject(it) } }
        val urgente = cereri.count(UrgentSelector)
        box.addView(text(this, "${cereri.size} cereri" + (if (urgente > 0) " · $urgente urgente" else ""), 13f, false, Pal.c(R.color.textSub)))
        recomandari(r, admin)
        if (cereri.isEmpty()) box.addView(text(this, "Nicio cerere acum.", 15f, false, Pal.c(R.color.textFaint)))
        if (!peCuloare) {
            cereri.sortedWith(compareBy(ListaUrgentKey, DeseneazaListaSortareTraseu)).forEach { card(it, compact, admin) }
            return
        }
        val stapani = r.optJSONArray("culoare").let { a -> (0 until (a?.length() ?: 0)).mapNotNull { a?.optJSONObject(it) } }
            .associateBy { it.optString("culoar") }
        cereri.groupBy { it.optString("culoar") }.entries.sortedBy { e -> e.value.minOf(DeseneazaListaSortareTraseu) }.forEach { (cul, grup) ->
            antet(cul, stapani[cul], admin)
            grup.sortedWith(compareBy(GrupUrgentKey, TraseuOrdineKey)).forEach { card(it, compact, admin) }
        }
    }

    /** Antetul culoarului: cine îl are și butonul Iau / Eliberez. */
    private fun antet(cul: String, s: JSONObject?, admin: Boolean) {
        val cine = s?.txt("helper")
        val nume = s?.optString("nume").orEmpty().ifBlank { cine.orEmpty() }
        val eu = cine == Prefs.user(this)
        val r = rand(this, text(this, (cul.ifBlank { "Fără culoar" }) + (if (cine != null) " · $nume" else ""), 16f, true, Pal.c(R.color.ink1)))
        if (cul.isNotBlank()) r.addView(when {
            eu -> chip(this, "Eliberez", false, AntetGrupEliberezAction(this, cul))
            cine == null -> chip(this, "Iau", false, AntetGrupIauFaraConfirmAction(this, cul))
            else -> chip(this, "Iau", false, AntetGrupIauAction(admin, this, cul, nume))
        })
        b.box.addView(r)
    }

    private fun recomandari(r: JSONObject, admin: Boolean) {
        val rec = r.optJSONArray("recomandari") ?: return
        if (rec.length() == 0) return
        b.box.addView(rand(this, text(this, "Recomandate", 16f, true, Pal.c(R.color.ink1))).apply {
            if (admin) addView(chip(this@AlertaRaftActivity, "Pentru: " + helperAles.nume.ifBlank { "oricine" }, false) {
                helperAles.alege { ultima?.let { deseneaza(it) } }
            })
        })
        for (i in 0 until rec.length()) {
            val o = rec.optJSONObject(i) ?: continue
            val id = o.optInt("id"); val sug = o.optInt("sugerat", 1)
            b.box.addView(text(this, o.optString("aroma") + " · " + o.optString("motiv"), 15f, false, Pal.c(R.color.ink1)))
            b.box.addView(rand(this, stepper(this, AlertaRaftRecomandareSugerat(this, id, sug), AlertaRaftRecomandareSet(this, id), 10),
                butonV(this, "Cere", AlertaRaftRecomandareAproba(this, id, sug)),
                chip(this, "Nu", false, AlertaRaftRecomandareAnuleaza(this, id))))
        }
    }

    private fun card(c: JSONObject, compact: Boolean, admin: Boolean) {
        val id = c.optInt("id")
        val stare = c.optString("stare", "nou")
        val eu = c.optString("preluat_de") == Prefs.user(this)
        val cine = c.txt("preluat_nume")
        val scan = scanatePeCerere[id].orEmpty()
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(if (compact) 6 else 10), dp(12), dp(if (compact) 6 else 10))
            setBackgroundResource(R.drawable.card_bg)
            if (c.optBoolean("urgent")) setBackgroundColor(Pal.c(R.color.dangerSoft))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) }
            setOnClickListener(AlertaRaftDetaliuCerereClick(eu, admin, this@AlertaRaftActivity, id, c, c.optString("cheie")))
        }
        val cutii = c.optInt("cutii")
        col.addView(text(this, (if (c.optBoolean("urgent")) "URGENT · " else "") + c.optString("aroma") +
            " · $cutii ${if (cutii == 1) "cutie" else "cutii"}", if (compact) 15f else 17f, true, Pal.c(R.color.ink1)))
        if (!compact) col.addView(text(this, listOfNotNull(c.optString("culoar").ifBlank { null },
            when (stare) { "nou" -> "nepreluată"; "luat" -> "luată de pe raft"; else -> "preluată" } + (cine?.let { " · $it" } ?: ""),
            if (selectata == id || scan.isNotEmpty()) "scanate ${scan.size}/$cutii" else null).joinToString(" · "),
            13f, false, Pal.c(R.color.textSub)))
        val act = rand(this)
        when {
            stare == "nou" -> {
                act.addView(buton(this, "Preiau", AlertaRaftActiunePrincipalaPreia(this, id)))
                if (admin) act.addView(chip(this, "Anulează", false, AlertaRaftActiunePrincipalaAnuleaza(this, id)))
            }
            stare == "luat" && eu -> {
                act.addView(buton(this, "Adus", AlertaRaftActiunePrincipalaAdus(this, id)))
                act.addView(chip(this, "Anulează luat", false, AnuleazaLuatConfirm(this, id)))
            }
            eu -> {
                act.addView(buton(this, "Scanez cutii", AlertaRaftActiunePrincipalaScanCutii(this, id)))
                if (scan.isNotEmpty()) act.addView(buton(this, "Trimit scanate", AlertaRaftActiunePrincipalaTrimiteScanate(this, id)))
                act.addView(chip(this, "Locații", false) {}.apply { setOnClickListener(AlertaRaftLocatiiClick(eu, admin, this@AlertaRaftActivity, id, c, c.optString("cheie"))) })
                act.addView(chip(this, "Anulează", false, AlertaRaftRandAnulareMea(this, id)))
            }
            admin -> act.addView(chip(this, "Anulează", false, AlertaRaftRandAnulareAdmin(this, id)))
        }
        if (act.childCount > 0) col.addView(act)
        b.box.addView(col)
    }

    fun deseneazaIstoric(r: JSONObject) {
        val box = b.box
        box.removeAllViews()
        box.addView(taburi())
        box.addView(rand(this,
            chip(this, "Azi", !ziIeri, DeseneazaIstoricZiIeriFalse(this)),
            chip(this, "Ieri", ziIeri, DeseneazaIstoricZiIeriTrue(this)),
            chip(this, "Ale mele", !toataStatia, DeseneazaIstoricToataStatiaFalse(this)),
            chip(this, "Toată stația", toataStatia, DeseneazaIstoricToataStatiaTrue(this))))
        if (helperFiltru.isNotBlank()) box.addView(chip(this, "Helper: $helperFiltru ✕", true, DeseneazaIstoricRandResetFiltru(this)))
        val arr = r.optJSONArray("facute")
        val facute = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }
        box.addView(text(this, "${facute.size} cereri · ${facute.sumOf { it.optInt("cutii") }} cutii", 13f, false, Pal.c(R.color.textSub)))
        if (facute.isEmpty()) box.addView(text(this, "Nicio cerere făcută.", 15f, false, Pal.c(R.color.textFaint)))
        for (f in facute) {
            val u = f.optString("helper")
            box.addView(text(this, f.optString("aroma") + " · ${f.optInt("cutii")} cutii · " +
                f.optString("helper_nume").ifBlank { u } + " · " + f.optString("ora") +
                (if (f.optString("stare") == "negasit") " · negăsit" else ""), 15f, false, Pal.c(R.color.ink1)).apply {
                if (u.isNotBlank()) onClickOnce { DeseneazaIstoricRandFiltru(this@AlertaRaftActivity, u).invoke() }
            })
        }
    }

    fun laScanare(cod: String) {
        dialogScaner?.let { it(cod); return }
        val c = cod.trim().uppercase()
        val sel = selectata
        if (sel != null && (c.startsWith("CUT-") || c.startsWith("PCM-") || c.startsWith("PCI-"))) { laCutie(sel, c); return }
        if (AlertaRaft.scanareLaCos(this)) { CosRaft.adaugaScanat(this, c, dupa = AlertaRaftLaScanare(this)); return }
        cereScan(c, false, null)
    }

    private fun cereScan(cod: String, urgent: Boolean, d: AlertDialog?) {
        if (cod.isBlank() || scanInZbor) return
        scanInZbor = true
        b.progress.visibility = View.VISIBLE
        val op = Api.opNou()
        thread { CereScanRequest(this, cod.trim(), urgent, op, d).invoke() }
    }

    fun dialogScanCereri() {
        val col = coloana(this)
        val cod = EditText(this).apply { hint = "Cod parfum"; inputType = InputType.TYPE_CLASS_TEXT }
        val urgent = CheckBox(this).apply { text = "Urgent" }
        col.addView(text(this, "Scanează codul de pe parfum; cererea pleacă imediat.", 14f, false, Pal.c(R.color.textSub)))
        col.addView(cod); col.addView(urgent)
        val d = AlertDialog.Builder(this).setTitle("Scan ca să ceri").setView(col).setNegativeButton("Închide", null).create()
        col.addView(buton(this, "Cere") { cereScan(cod.text.toString(), urgent.isChecked, d) })
        dialogScaner = { cereScan(it, urgent.isChecked, d) }
        d.setOnDismissListener { dialogScaner = null }
        d.show()
    }

    fun deschideCer(q: String) {
        val col = coloana(this)
        val cauta = EditText(this).apply { hint = "Aromă sau cod"; setText(q) }
        val rezultate = coloana(this)
        col.addView(cauta); col.addView(rezultate)
        val d = AlertDialog.Builder(this).setTitle("Cer ce vreau").setView(ScrollView(this).apply { addView(col) })
            .setNegativeButton("Închide", null).create()
        val cerere = Ref.IntRef()
        val amanare = Runnable {
            val t = cauta.text.toString().trim()
            if (t.length >= 2) { val nr = ++cerere.element; thread { CautaRequest(this, t, nr, cerere, rezultate, d).invoke() } }
        }
        cauta.addTextChangedListener(DeschideCerWatcher(this, amanare))
        d.setOnDismissListener { ui.removeCallbacks(amanare) }
        d.show()
        if (q.isNotBlank()) amanare.run()
    }

    fun cer(sku: String, aroma: String, cutii: Int, dialog: AlertDialog, cheie: String) {
        val op = Api.opNou()
        val corp = JSONObject().put("statie", "Parfumuri").put("sku", sku).put("aroma", aroma)
            .put("cutii", cutii).put("client_id", op)
        if (cheie.isNotBlank()) corp.put("cheie", cheie)
        b.progress.visibility = View.VISIBLE
        thread { CerRequest(this, corp, dialog).invoke() }
    }

    fun actiune(id: Int, ce: String, locatie: String? = null, nematurat: Boolean = false, cutii: List<String> = emptyList(), cate: Int = 0) {
        b.progress.visibility = View.VISIBLE
        val op = Api.opNou()
        thread { AlertaActiuneAction(this, id, ce, locatie, nematurat, cutii, cate, op).invoke() }
    }

    fun confirmaAnulare(id: Int) {
        AlertDialog.Builder(this).setMessage("Anulezi cererea?")
            .setPositiveButton("Anulează") { _, _ -> actiune(id, "anuleaza") }.setNegativeButton("Nu", null).show()
    }

    fun confirmaNegasit(id: Int) {
        AlertDialog.Builder(this).setMessage("Nu găsești parfumul nicăieri? Cererea se marchează negăsit.")
            .setPositiveButton("Negăsit") { _, _ -> negasit(id, "", null) }.setNegativeButton("Nu", null).show()
    }

    fun negasit(id: Int, locatie: String, dupa: ((JSONObject) -> Unit)?) {
        b.progress.visibility = View.VISIBLE
        thread { AlertaRaftNegasit(this, id, locatie, dupa).invoke() }
    }

    fun anuleazaLuat(id: Int) {
        b.progress.visibility = View.VISIBLE
        val op = Api.opNou()
        thread { AnuleazaLuatAction(this, id, op).invoke() }
    }

    fun aproba(id: Int, cutii: Int) {
        b.progress.visibility = View.VISIBLE
        val op = Api.opNou()
        thread { AprobaAction(this, id, cutii, op).invoke() }
    }

    fun iau(cul: String, forteaza: Boolean) {
        b.progress.visibility = View.VISIBLE
        thread { AlertaActiuneCuloarAction(IauCall(this, cul, forteaza), this).invoke() }
    }

    fun eliberez(cul: String) {
        b.progress.visibility = View.VISIBLE
        thread { AlertaActiuneCuloarAction(EliberezCall(this, cul), this).invoke() }
    }

    fun seteazaCuloar(on: Boolean) {
        getSharedPreferences("alerta_raft_ui", Context.MODE_PRIVATE).edit().putBoolean("culoar", on).apply()
        ultima?.let { deseneaza(it) }
    }

    fun incarcaLocatii(id: Int, d: AlertDialog, gata: (List<JSONObject>) -> Unit) {
        thread { AlertaRaftIncarcaLocatii(this, id, d, gata).invoke() }
    }

    fun verificaCutie(id: Int, cod: String, gata: (Boolean, JSONObject) -> Unit) {
        val progres = AlertaRaftScanCutie(this)
        progres(true)
        thread {
            val r = runCatching { Api.alertaVerificaCutie(this, id, cod) }
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                progres(false)
                r.onSuccess { gata(it.optBoolean("nematurat"), it) }
                r.onFailure { Feedback.error(this); toast(it.message.toString()) }
            }
        }
    }

    private fun laCutie(id: Int, cod: String) {
        val c = cerere(id) ?: return
        val lista = scanatePeCerere.getOrPut(id) { mutableListOf() }
        if (cod in lista) { toast("$cod e deja scanată"); return }
        verificaCutie(id, cod, AplicaCutieAction(this, id, lista, cod, c))
    }

    fun dialogScanCutie(id: Int) {
        val c = cerere(id) ?: return
        val cod = EditText(this).apply { hint = "CUT-…" }
        AlertDialog.Builder(this).setTitle(c.optString("aroma"))
            .setMessage("Scanează cutiile (${scanatePeCerere[id].orEmpty().size}/${c.optInt("cutii")}).")
            .setView(cod).setPositiveButton("Adaugă") { _, _ -> laCutie(id, cod.text.toString().trim().uppercase()) }
            .setNegativeButton("Gata", null).show()
        ultima?.let { deseneaza(it) }
    }

    fun trimiteScanate(id: Int) {
        val cutii = scanatePeCerere[id].orEmpty().toList()
        if (selectata == id) selectata = null
        actiune(id, "adus", null, id in nematuratConfirmat, cutii, 0)
    }

    fun dialogLocatii(c: JSONObject) {
        val id = c.optInt("id")
        val cerute = c.optInt("cutii").coerceAtLeast(1)
        val col = coloana(this); val lista = coloana(this); val actiuni = coloana(this)
        val cod = EditText(this).apply { hint = "Scanează cutia (CUT-…)"; isSingleLine = true }
        col.addView(cod); col.addView(lista); col.addView(actiuni)
        val d = AlertDialog.Builder(this).setTitle(c.optString("aroma") + " · $cerute cutii")
            .setView(ScrollView(this).apply { addView(col) }).setNegativeButton("Închide", null).create()
        val locatii = Ref.ObjectRef<List<JSONObject>>().apply { element = emptyList() }
        val ales = Ref.ObjectRef<String>().apply { element = "" }
        val scanate = ArrayList<String>()
        val redeseneaza = Ref.ObjectRef<() -> Unit>().apply { element = RedeseneazaNoop }
        val luate = Ref.IntRef().apply { element = cerute }
        val nematurScanat = Ref.BooleanRef()
        redeseneaza.element = DialogLocatiiReafiseaza(lista, actiuni, locatii, this, ales, scanate, cerute, redeseneaza, luate, d, id, nematurScanat)
        val laCod = DialogLocatiiCod(this, scanate, id, nematurScanat, lista, redeseneaza)
        cod.setOnEditorActionListener { _, _, _ -> laCod(cod.text.toString()); cod.setText(""); true }
        dialogScaner = laCod
        d.setOnDismissListener { dialogScaner = null }
        d.show()
        incarcaLocatii(id, d, DialogLocatiiIncarcat(locatii, ales, lista, actiuni, this, scanate, cerute, redeseneaza, luate, d, id, nematurScanat))
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        fun arata(rezultate: LinearLayout, a: AlertaRaftActivity, dialog: AlertDialog, r: JSONObject, q: String) {
            rezultate.removeAllViews()
            val v = r.optJSONArray("variante")
            if (v == null || v.length() == 0) {
                rezultate.addView(text(a, "Nimic pentru „$q”", 14f, false, Pal.c(R.color.textFaint))); return
            }
            for (i in 0 until v.length()) {
                val p = v.optJSONObject(i) ?: continue
                val cutii = Ref.IntRef().apply { element = 1 }
                rezultate.addView(text(a, p.optString("aroma") + " · " + p.optString("sku"), 15f, true, Pal.c(R.color.ink1)))
                rezultate.addView(rand(a, stepper(a, CutiiGetter(cutii), CutiiSetter(cutii), 10), butonV(a, "Cer", ArataClick(a, p, cutii, dialog))))
            }
        }

        fun dialogLocatiiDeseneazaLocatii(
            lista: LinearLayout, actiuni: LinearLayout, locatii: Ref.ObjectRef<List<JSONObject>>, a: AlertaRaftActivity,
            ales: Ref.ObjectRef<String>, scanate: ArrayList<String>, cerute: Int, redeseneaza: Ref.ObjectRef<() -> Unit>,
            luate: Ref.IntRef, d: AlertDialog, id: Int, nematurScanat: Ref.BooleanRef,
        ) {
            lista.removeAllViews()
            if (locatii.element.isEmpty()) lista.addView(text(a, "Nicio locație cunoscută.", 14f, false, Pal.c(R.color.textFaint)))
            for (l in locatii.element) {
                val cod = l.optString("cod")
                val gata = a.ziLuna(l.optString("gata_la"))
                val row = rand(a, text(a, l.optString("eticheta").ifBlank { l.optString("nume") } +
                    (if (l.optJSONObject("negasit") != null) " · negăsit" else "") +
                    (if (l.optBoolean("nematurat")) " · nematurată" + (if (gata.isBlank()) "" else " (gata $gata)") else ""),
                    16f, cod == ales.element, Pal.c(R.color.ink1)))
                if (cod == ales.element) row.setBackgroundColor(Pal.c(R.color.primarySoft))
                row.setOnClickListener(AlertaRaftAlegeLocatie(ales, cod, row, lista, locatii,
                    a, scanate, id, redeseneaza, luate, d, cerute, nematurScanat))
                lista.addView(row)
            }
            actiuni.removeAllViews()
            if (scanate.isNotEmpty()) actiuni.addView(text(a, "Scanate ${scanate.size}/$cerute: " + scanate.joinToString(", "), 14f, false, Pal.c(R.color.textSub)))
            if (ales.element.isNotBlank()) {
                if (cerute > 1 && scanate.isEmpty()) actiuni.addView(stepper(a, DialogLocatiiLuate(luate), LuateSetter(luate), cerute))
                val ia = IaCallback(scanate, d, a, id, ales, nematurScanat, { ArrayList(scanate) }, locatii, cerute, luate)
                actiuni.addView(rand(a, buton(a, "Iau de aici", NematuratDialog(locatii, a, ia, ales)),
                    chip(a, "Nu e aici", false, NegasitRunner(a, id, ales, d, locatii, lista, actiuni, scanate, cerute, redeseneaza, luate, nematurScanat))))
            }
            actiuni.addView(rand(a, chipV(a, "Negăsit nicăieri", DialogLocatiiNegasitClick(d, a, id)),
                chip(a, "Adus", false, DialogLocatiiAdusDupaInchidere(d, a, id))))
        }

        /** Alegerea unei locații: o marchează aleasă și redesenează dialogul. */
        @Suppress("UNUSED_PARAMETER")
        fun alegeLocatie(ales: Ref.ObjectRef<String>, cod: String, row: LinearLayout, container: LinearLayout, locatii: Ref.ObjectRef<List<JSONObject>>,
                      a: AlertaRaftActivity, scanate: ArrayList<String>, id: Int, redeseneaza: Ref.ObjectRef<() -> Unit>, luate: Ref.IntRef,
                      d: AlertDialog, cerute: Int, nematur: Ref.BooleanRef, v: View) {
            ales.element = cod
            redeseneaza.element()
        }

        /** Detaliile cererii: locații, urgent, adus, negăsit, anulare. */
        @Suppress("UNUSED_PARAMETER")
        fun detaliuCerere(eu: Boolean, admin: Boolean, a: AlertaRaftActivity, id: Int, c: JSONObject, cod: String, v: View) {
            val optiuni = ArrayList<Pair<String, () -> Unit>>()
            if (eu || admin) optiuni.add("Locații" to DetaliuCerereLocatii(a, c))
            if (!c.optBoolean("urgent")) optiuni.add("Urgent" to DetaliuCerereUrgent(a, id))
            if (eu) { optiuni.add("Adus" to DetaliuCerereAdus(a, id)); optiuni.add("Negăsit" to DetaliuCerereNegasit(a, id)) }
            if (eu || admin) optiuni.add("Anulează" to DetaliuCerereAnulare(a, id))
            lateinit var d: AlertDialog
            d = AlertDialog.Builder(a).setTitle(c.optString("aroma") + " · ${c.optInt("cutii")} cutii")
                .setItems(optiuni.map { it.first }.toTypedArray()) { _, i -> DetaliuCerereInchide(d, optiuni[i].second)() }
                .setNegativeButton("Închide", null).create()
            d.show()
        }

        /** Butonul Locații al cardului: doar cine a preluat cererea (sau adminul) merge la raft. */
        @Suppress("UNUSED_PARAMETER")
        fun locatiiCerere(eu: Boolean, admin: Boolean, a: AlertaRaftActivity, id: Int, c: JSONObject, cod: String, v: View) {
            if (eu || admin) a.dialogLocatii(c) else a.toast("Preia cererea întâi")
        }

        private fun dp(a: Context, v: Int) = (v * a.resources.displayMetrics.density).toInt()

        internal fun text(a: Context, t: String, sp: Float, bold: Boolean, c: Int) = TextView(a).apply {
            text = t; textSize = sp; setTextColor(c)
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(a, 4), dp(a, 8), dp(a, 4))
        }

        internal fun coloana(a: Context) = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(a, 16), dp(a, 8), dp(a, 16), dp(a, 8))
        }

        internal fun rand(a: Context, vararg v: View) = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            v.forEach { addView(it) }
        }

        internal fun buton(a: Context, t: String, f: () -> Unit) = butonV(a, t) { f() }

        internal fun chipV(a: Context, t: String, f: (View) -> Unit) = chip(a, t, false) {}.apply { onClickOnce(actiune = f) }

        internal fun butonV(a: Context, t: String, f: (View) -> Unit) = TextView(a).apply {
            text = t; textSize = 15f; setTextColor(Color.WHITE); setTypeface(typeface, Typeface.BOLD)
            setBackgroundColor(0xFF00695C.toInt()); setPadding(dp(a, 14), dp(a, 10), dp(a, 14), dp(a, 10))
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply { setMargins(0, dp(a, 4), dp(a, 8), dp(a, 4)) }
            onClickOnce(actiune = f)
        }

        internal fun chip(a: Context, t: String, activ: Boolean, f: () -> Unit) = TextView(a).apply {
            text = t; textSize = 14f
            setTextColor(if (activ) Color.WHITE else Pal.c(R.color.ink1))
            setBackgroundResource(R.drawable.chip_bg)
            if (activ) setBackgroundColor(Pal.c(R.color.primary))
            setPadding(dp(a, 12), dp(a, 8), dp(a, 12), dp(a, 8))
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply { setMargins(0, dp(a, 4), dp(a, 6), dp(a, 4)) }
            onClickOnce { f() }
        }

        /** − n + ; 0 nu se poate alege. */
        internal fun stepper(a: Context, get: () -> Int, set: (Int) -> Unit, max: Int): LinearLayout {
            val n = text(a, get().toString(), 17f, true, Pal.c(R.color.ink1)).apply { gravity = Gravity.CENTER; minWidth = dp(a, 36) }
            fun pas(d: Int) = chip(a, if (d < 0) "−" else "+", false) { set((get() + d).coerceIn(1, max)); n.text = get().toString() }
            return rand(a, pas(-1), n, pas(1))
        }
    }
}
