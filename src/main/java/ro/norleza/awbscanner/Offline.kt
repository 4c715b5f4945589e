/*
 * Keeps a local SQLite cache so scans can be resolved without network, and queues pick operations
 * to send later. syncCatalog and syncOrders replace the product/barcode tables and the
 * order/code-index tables from Api responses, each inside one transaction. resolveProduct and
 * resolveOrder answer scans from those tables. Picks are written to pickq with a companion
 * pickq_op row, and trimite later sends them in id order, deleting rows once the result allows it.
 * Every access goes through db(), which lazily builds one shared Helper; trimite runs under
 * flushLock so only one send pass runs at a time.
 */
package ro.norleza.awbscanner

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cache SQLite pentru modul offline: catalog (sku/cod -> locatie) + comenzile recente
 * (cod -> articole), plus coada de operatii de colectare, trimisa cand reapare conexiunea.
 */
object Offline {
    private const val DB = "offline_cache.db"
    /**
     * Raising this runs Helper.onUpgrade, which has branches for old versions 1, 2 and 3 and a
     * full rebuild for anything else.
     */
    private const val VER = 4

    /**
     * Volatile so the unlocked fast path in db() sees a helper published by another thread.
     */
    @Volatile private var helper: Helper? = null
    /**
     * A separate lock from the one db() uses, so a long send pass does not block first-time
     * database setup.
     */
    private val flushLock = Any()

    /**
     * Double-checked init: the fast path skips the lock once helper is set, and the synchronized
     * block re-checks so only one Helper is ever built.
     */
    private fun db(ctx: Context): SQLiteDatabase {
        helper?.let { return it.writableDatabase }
        synchronized(this) {
            if (helper == null) {
                val h = Helper(ctx.applicationContext)
                // Set before the first open so the connection uses write-ahead logging, which lets
                // reads proceed while a sync transaction is writing.
                h.setWriteAheadLoggingEnabled(true)
                // index COLLATE NOCASE pentru cautarea dupa sku din productBySku
                runCatching { h.writableDatabase.execSQL("CREATE INDEX IF NOT EXISTS ix_prod_sku_nocase ON products(sku COLLATE NOCASE)") }
                // tabela ajutatoare: op-ul, raftul si numele raftului pentru fiecare rand din coada
                runCatching { h.writableDatabase.execSQL(T_OP) }
                // Published only after the index and pickq_op statements ran, so the fast path
                // never hands out a database that skipped them; failures in either statement are
                // swallowed by runCatching and helper is still set.
                helper = h
            }
            return helper!!.writableDatabase
        }
    }

    /**
     * Created from db() with IF NOT EXISTS rather than in onCreate, so it is added on every
     * process start whatever schema version the file came from.
     */
    private const val T_OP = "CREATE TABLE IF NOT EXISTS pickq_op(id INTEGER PRIMARY KEY, op TEXT, raft TEXT, raft_nume TEXT)"

    /**
     * Returns null when the key has no row.
     */
    private fun meta(ctx: Context, k: String): String? =
        db(ctx).rawQuery("SELECT v FROM meta WHERE k=?", arrayOf(k)).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * Takes the open database rather than a Context so the write joins the caller's transaction
     * and commits or rolls back with the data.
     */
    private fun setMeta(d: SQLiteDatabase, k: String, v: String) {
        d.execSQL("INSERT OR REPLACE INTO meta(k,v) VALUES(?,?)", arrayOf(k, v))
    }

    /**
     * Keeps only digit characters, e.g. "AWB 81-234" -> "81234".
     */
    private fun digits(s: String) = s.filter { it.isDigit() }

    // ---------------- sincronizare catalog (cu versionare) ----------------
    /** Re-scrie catalogul local doar daca s-a schimbat versiunea. */
    fun syncCatalog(ctx: Context): Boolean {
        // Any exception from Api.catalog, or a null result, returns false with the local catalog
        // untouched.
        val cat = runCatching { Api.catalog(ctx) }.getOrNull() ?: return false
        // A missing version gives "", which is never treated as a match, so the catalog is always
        // rewritten in that case.
        val sv = cat.optString("version")
        // versiune neschimbata => catalogul local ramane cum e
        if (sv.isNotBlank() && sv == meta(ctx, "catalog_version")) return true
        // Without a products array nothing is deleted and the result is false.
        val arr = cat.optJSONArray("products") ?: return false
        val d = db(ctx)
        // Deletes and inserts commit together; readers see either the old catalog or the new one.
        d.beginTransaction()
        try {
            d.execSQL("DELETE FROM products"); d.execSQL("DELETE FROM barcodes")
            for (i in 0 until arr.length()) {
                val p = arr.getJSONObject(i)
                // products is keyed by (sku, brand), so one sku under two brands gives two rows; a
                // repeated sku+brand pair keeps the last one.
                val sku = p.optString("sku"); val brand = p.optString("brand")
                val titlu = p.optString("title"); val img = p.optString("image")
                val locs = p.optJSONArray("locations") ?: JSONArray()
                val codes = p.optJSONArray("barcodes") ?: JSONArray()
                // cheia-brand vine de la server
                d.execSQL(
                    "INSERT OR REPLACE INTO products(sku,brand,title,image,locations,barcodes) VALUES(?,?,?,?,?,?)",
                    arrayOf(sku, brand, titlu, img, locs.toString(), codes.toString())
                )
                // barcodes is keyed by barcode alone, so a code listed under several products
                // points to whichever was inserted last.
                for (j in 0 until codes.length()) {
                    val c = codes.optString(j); if (c.isNotBlank())
                        d.execSQL("INSERT OR REPLACE INTO barcodes(barcode,sku,brand) VALUES(?,?,?)", arrayOf(c, sku, brand))
                }
            }
            // Stored in the same transaction: if the loop throws, the rollback keeps the old
            // version and the next call rewrites again.
            setMeta(d, "catalog_version", sv)
            setMeta(d, "catalog_at", System.currentTimeMillis().toString())
            // An exception before this line propagates to the caller after endTransaction rolls
            // everything back.
            d.setTransactionSuccessful()
        } finally { d.endTransaction() }
        // True both when the version was unchanged and when the catalog was rewritten.
        return true
    }

    // ---------------- sincronizare comenzi recente (zile configurabile) ----------------
    fun syncOrders(ctx: Context, days: Int = 3): Boolean {
        // A failed request or a response without "orders" returns false and leaves the cached
        // orders as they were.
        val arr = (runCatching { Api.orders(ctx, days) }.getOrNull())?.optJSONArray("orders") ?: return false
        val d = db(ctx)
        d.beginTransaction()
        try {
            // All three tables are cleared together so codeidx and prefix10 never point at orders
            // from an earlier sync.
            d.execSQL("DELETE FROM orders"); d.execSQL("DELETE FROM codeidx"); d.execSQL("DELETE FROM prefix10")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Orders without a number are skipped together with their codes.
                val onum = o.optString("order"); if (onum.isBlank()) continue
                d.execSQL(
                    "INSERT OR REPLACE INTO orders(o,store,status,awb,isReturn,lines,parfum) VALUES(?,?,?,?,?,?,?)",
                    // parfum: -1 cand campul lipseste din raspuns
                    arrayOf(
                        onum, o.optString("store"), o.optString("status"), o.optString("awb"),
                        if (o.optBoolean("is_return")) 1 else 0, (o.optJSONArray("lines") ?: JSONArray()).toString(),
                        if (!o.has("parfum")) -1 else if (o.optBoolean("parfum")) 1 else 0
                    )
                )
                val codes = o.optJSONArray("codes") ?: JSONArray()
                for (j in 0 until codes.length()) {
                    val c = codes.optString(j); if (c.isBlank()) continue
                    // Codes are stored trimmed; orderName trims the scanned code before the same
                    // exact lookup.
                    d.execSQL("INSERT OR REPLACE INTO codeidx(code,o) VALUES(?,?)", arrayOf(c.trim(), onum))
                    val dig = digits(c)
                    // Indexes the first 10 digits of long codes starting with 81 or 85, e.g.
                    // "8512345678901" -> "8512345678"; plain INSERT, so several orders may share a
                    // prefix.
                    if (dig.length >= 11 && (dig.startsWith("81") || dig.startsWith("85")))
                        d.execSQL("INSERT INTO prefix10(p,o) VALUES(?,?)", arrayOf(dig.substring(0, 10), onum))
                }
            }
            // orders_at is what lastSync returns.
            setMeta(d, "orders_at", System.currentTimeMillis().toString())
            setMeta(d, "orders_days", days.toString())
            d.setTransactionSuccessful()
        } finally { d.endTransaction() }
        return true
    }

    // ---------------- cautari offline ----------------
    /**
     * Cheia brandului din adresa magazinului = primul label al host-ului, doar litere si cifre
     * ("https://magazin.example/abc" -> "magazin").
     */
    fun brandKey(store: String?): String {
        return store.orEmpty().lowercase().trim()
            .removePrefix("https://").removePrefix("http://")
            .substringBefore("/").substringBefore(".")
            .filter { it.isLetterOrDigit() }
    }


    /**
     * Among rows with the same sku (case-insensitive), prefers an exact brand-key match, then a
     * row with no brand, then any other brand; null when none exist.
     */
    private fun productBySku(ctx: Context, sku: String, shop: String?): JSONObject? {
        val c = db(ctx).rawQuery(
            "SELECT sku,title,image,locations,barcodes FROM products WHERE sku=? COLLATE NOCASE " +
            "ORDER BY CASE WHEN brand=? THEN 0 WHEN brand='' OR brand IS NULL THEN 1 ELSE 2 END LIMIT 1",
            arrayOf(sku, brandKey(shop))
        )
        return c.use {
            // Returning from inside use still closes the cursor.
            if (!it.moveToFirst()) return null
            val locs = JSONArray(it.getString(3) ?: "[]")
            // Only the first stored location is exposed, wrapped as {"label": ...}; with no
            // locations the value is null and put drops the key.
            val loc = if (locs.length() > 0) JSONObject().put("label", locs.optString(0)) else null
            JSONObject().put("sku", it.getString(0)).put("title", it.getString(1))
                .put("image", it.getString(2)).put("location", loc)
                .put("barcodes", JSONArray(it.getString(4) ?: "[]"))
        }
    }

    /**
     * Public entry point; store is reduced with brandKey inside productBySku.
     */
    fun productInfo(ctx: Context, sku: String, store: String? = null): JSONObject? = productBySku(ctx, sku, store)

    /** Rezolvare offline pentru un barcode de produs. */
    fun resolveProduct(ctx: Context, code: String): JSONObject? {
        val raw = code.trim()
        // Candidates tried in order: raw text, its digits, then digits without leading zeros, e.g.
        // "0 5901234" -> "05901234" -> "5901234"; a code with no digits leaves the last two blank
        // and they are skipped.
        val cands = listOf(raw, digits(raw), digits(raw).trimStart('0'))
        var sku: String? = null
        var brand: String? = null
        for (c in cands) {
            if (c.isBlank()) continue
            db(ctx).rawQuery("SELECT sku, brand FROM barcodes WHERE barcode=?", arrayOf(c)).use {
                if (it.moveToFirst()) { sku = it.getString(0); brand = it.getString(1) }
            }
            // The first candidate with a barcode row wins.
            if (sku != null) break
        }
        val s = sku ?: return null
        // The brand from the barcode row is run through brandKey before ranking; a barcode whose
        // product row is missing gives null.
        val info = productBySku(ctx, s, brand) ?: return null
        val loc = info.optJSONObject("location")
        // Single line with qty 1, matching the item shape built by resolveOrder.
        val item = JSONObject().put("sku", info.optString("sku")).put("title", info.optString("title"))
            .put("qty", 1).put("image", info.opt("image")).put("location", loc)
        // "barcode" carries the trimmed scan, not the candidate that matched.
        return JSONObject().put("source", "product").put("kind", "product")
            .put("offline", true)
            .put("sku", info.optString("sku")).put("title", info.optString("title"))
            .put("image", info.opt("image")).put("location", loc).put("barcode", raw)
            .put("items", JSONArray().put(item))
    }

    /**
     * Tries, in order, the exact trimmed code, its digits, then 10-digit prefixes; the first hit
     * returns its order number.
     */
    private fun orderName(ctx: Context, code: String): String? {
        val raw = code.trim()
        db(ctx).rawQuery("SELECT o FROM codeidx WHERE code=?", arrayOf(raw)).use { if (it.moveToFirst()) return it.getString(0) }
        val dig = digits(raw)
        db(ctx).rawQuery("SELECT o FROM codeidx WHERE code=?", arrayOf(dig)).use { if (it.moveToFirst()) return it.getString(0) }
        // prefixe de 10 cifre: inceputul codului si orice fereastra de 14 cifre care incepe cu 81/85
        val prefixes = mutableListOf<String>()
        // The leading prefix uses the same rule as syncOrders, so a code indexed there is found
        // here.
        if (dig.length >= 11 && (dig.startsWith("81") || dig.startsWith("85"))) prefixes.add(dig.substring(0, 10))
        // Slides a 14-digit window over the digits; with fewer than 14 digits the range is empty.
        // For 20 digits the windows start at 0 through 6.
        for (i in 0..(dig.length - 14)) {
            val w = dig.substring(i, i + 14)
            if (w.startsWith("81") || w.startsWith("85")) {
                val p = w.substring(0, 10); if (p !in prefixes) prefixes.add(w.substring(0, 10))
            }
        }
        // prima comanda gasita dupa prefix
        for (pre in prefixes)
            // Prefixes are tried in the order collected; if several orders share a prefix, one is
            // returned without any ordering imposed.
            db(ctx).rawQuery("SELECT o FROM prefix10 WHERE p=? LIMIT 1", arrayOf(pre)).use { if (it.moveToFirst()) return it.getString(0) }
        return null
    }

    /** Comanda din cache dupa cod; articolele agregate pe sku (qty sumat). */
    fun resolveOrder(ctx: Context, code: String): JSONObject? {
        // Null when no code matches, and also when the index points to an order row that is
        // missing.
        val name = orderName(ctx, code) ?: return null
        val comanda = db(ctx).rawQuery(
            "SELECT o,store,status,awb,isReturn,lines,parfum FROM orders WHERE o=?", arrayOf(name)
        ).use { c ->
            if (!c.moveToFirst()) return null
            val lines = JSONArray(c.getString(5) ?: "[]")
            val shopUrl = c.getString(1)          // store = adresa magazinului -> cheia-brand

            val agg = LinkedHashMap<String, Pair<String, Int>>()
            for (i in 0 until lines.length()) {
                val ln = lines.getJSONObject(i)
                val sku = ln.optString("sku"); if (sku.isBlank()) continue
                // Accepts numbers or numeric strings and truncates: 2, "2" and "2.7" give 2;
                // missing or non-numeric gives 1.
                val qty = ln.opt("qty")?.toString()?.toDoubleOrNull()?.toInt() ?: 1
                // Lines are merged case-insensitively keeping the first spelling, e.g. "AB1" qty 2
                // and "ab1" qty 1 -> "AB1" qty 3.
                val k = sku.lowercase()
                val prev = agg[k]
                agg[k] = Pair(prev?.first ?: sku, (prev?.second ?: 0) + qty)
            }
            val items = JSONArray()
            for ((sku, q) in agg.values) {
                // The order's store URL selects the brand row; an sku missing from the catalog
                // keeps the sku as title and gets empty barcodes.
                val info = productBySku(ctx, sku, shopUrl)
                items.put(
                    JSONObject().put("sku", sku).put("title", info?.optString("title") ?: sku).put("qty", q)
                        .put("image", info?.opt("image")).put("location", info?.optJSONObject("location"))
                        .put("barcodes", info?.optJSONArray("barcodes") ?: JSONArray())
                )
            }
            // "parfum": -1 = necunoscut (camp lipsa); 0/1 = valoarea serverului
            val p = if (c.isNull(6)) -1 else c.getInt(6)
            val jo = JSONObject().put("offline", true)
            // With parfum unknown the key is left out instead of being sent as a boolean.
            if (p == 0 || p == 1) jo.put("parfum", p == 1)
            jo.put("order", c.getString(0)).put("store", c.getString(1)).put("status", c.getString(2))
                .put("awb", c.getString(3)).put("is_return", c.getInt(4) == 1).put("items", items)
        }
        // cantitatile deja puse in coada locala pentru aceasta comanda
        comanda.put("picked_items", localPicked(ctx, name))
        return comanda
    }

    // ---------------- coada de colectare (sync cand reapare reteaua) ----------------
    // "user" = utilizatorul (Prefs.user) care a pus randul in coada; citirile si trimiterea
    // iau doar randurile lui sau pe cele fara user.
    // "op" = id-ul operatiei, salvat in pickq_op la adaugare si refolosit la fiecare retrimitere.

    fun queuePick(ctx: Context, code: String, order: String, sku: String, qty: Int, op: String = Api.opNou()) {
        // sku is lowercased here, matching areInCoada and localPicked, which look up pick-item
        // rows by lowercase sku; op defaults to a fresh Api.opNou() per call.
        adauga(ctx, code, order, sku.lowercase(), qty, "pick-item", op, null, null)
    }

    /** Colectare offline din raft: op-ul, raftul si numele raftului se salveaza pe rand. */
    fun queueRaft(ctx: Context, awb: String, order: String, sku: String, qty: Int, raft: String, raftNume: String, op: String) {
        // sku is stored as given, not lowercased, unlike queuePick.
        adauga(ctx, awb, order, sku, qty, "pick-from-shelf", op, raft, raftNume)
    }


    /**
     * Writes the pickq row and its pickq_op row in one transaction so the op id is saved before
     * any send can pick the row up.
     */
    private fun adauga(ctx: Context, code: String, order: String, sku: String, qty: Int, action: String, op: String, raft: String?, raftNume: String?) {
        val d = db(ctx)
        d.beginTransaction()
        try {
            val cv = ContentValues().apply {
                put("code", code); put("o", order); put("sku", sku); put("qty", qty)
                put("action", action); put("ts", System.currentTimeMillis().toString()); put("user", Prefs.user(ctx))
            }
            val id = d.insert("pickq", null, cv)  // id-ul randului leaga op-ul din pickq_op
            // insert returns -1 on failure; then no op row is written and the empty transaction
            // still commits.
            if (id > 0L) d.execSQL("INSERT OR REPLACE INTO pickq_op(id,op,raft,raft_nume) VALUES(?,?,?,?)", arrayOf(id, op, raft, raftNume))
            d.setTransactionSuccessful()
        } finally {
            d.endTransaction()
        }
        // Called after endTransaction so the new row is already committed when Drenor is asked.
        Drenor.cere(ctx, "linie în coadă")
    }

    /** Articolul comenzii e deja in coada proprie (pick-item)? */
    fun areInCoada(ctx: Context, order: String, sku: String): Boolean =
        db(ctx).rawQuery(
            "SELECT 1 FROM pickq WHERE o=? AND sku=? AND action=? AND (user IS NULL OR user=?) LIMIT 1",
            arrayOf(order, sku.lowercase(), "pick-item", Prefs.user(ctx))
        ).use { it.moveToFirst() }

    /** Comanda are randuri in coada proprie? */
    fun areInCoadaComanda(ctx: Context, order: String): Boolean {
        // A blank order returns false without querying.
        if (order.isBlank()) return false
        return db(ctx).rawQuery(
            "SELECT 1 FROM pickq WHERE o=? AND (user IS NULL OR user=?) LIMIT 1",
            arrayOf(order, Prefs.user(ctx))
        ).use { it.moveToFirst() }
    }

    /** Cate randuri are userul curent in coada (plus cele fara user). */
    fun numara(ctx: Context): Int =
        db(ctx).rawQuery("SELECT count(*) FROM pickq WHERE (user IS NULL OR user=?)", arrayOf(Prefs.user(ctx)))
            .use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /** Cantitatile din coada proprie, per sku, la aceasta comanda; la acelasi sku ramane ultimul rand. */
    private fun localPicked(ctx: Context, order: String): JSONObject {
        // Rows are read in id order and each put overwrites, so the latest row's qty wins rather
        // than a sum; keys are the stored lowercase skus.
        val m = JSONObject()
        db(ctx).rawQuery(
            "SELECT sku, qty FROM pickq WHERE o=? AND action='pick-item' AND (user IS NULL OR user=?) ORDER BY id ASC",
            arrayOf(order, Prefs.user(ctx))
        ).use { while (it.moveToNext()) m.put(it.getString(0), it.getInt(1)) }
        return m
    }

    /**
     * Removes each id from both pickq and pickq_op in one transaction.
     */
    private fun sterge(ctx: Context, ids: List<Int>) = db(ctx).let { d ->
        d.beginTransaction()
        try { for (id in ids) { d.execSQL("DELETE FROM pickq WHERE id=?", arrayOf(id)); d.execSQL("DELETE FROM pickq_op WHERE id=?", arrayOf(id)) }; d.setTransactionSuccessful() } finally { d.endTransaction() }
    }

    // un rand din coada, cu op/raft/raft_nume din pickq_op
    private class QRow(val id: Int, val code: String, val o: String, val sku: String, val qty: Int, val action: String, var op: String?, var raft: String?, var raftNume: String?)

    /**
     * Persists an op generated during sending so a later retry of the same row reuses it.
     */
    private fun tine(ctx: Context, r: QRow) {
        db(ctx).execSQL("INSERT OR REPLACE INTO pickq_op(id,op,raft,raft_nume) VALUES(?,?,?,?)", arrayOf(r.id, r.op, r.raft, r.raftNume))
    }

    /** Trimite coada persistenta, in ordine, pana la prima oprire. */
    fun trimite(ctx: Context, pas: Drenor.Pas, rez: Drenor.Runda) { synchronized(flushLock) {
        val me = Prefs.user(ctx)
        // Clears pickq_op rows whose pickq row is gone before reading the queue.
        runCatching { db(ctx).execSQL("DELETE FROM pickq_op WHERE id NOT IN (SELECT id FROM pickq)") } // sterge op-urile orfane
        val toate = ArrayList<QRow>()
        db(ctx).rawQuery(
            "SELECT p.id,p.code,p.o,p.sku,p.qty,p.action,x.op,x.raft,x.raft_nume "
            + "FROM pickq p LEFT JOIN pickq_op x ON x.id=p.id "
            + "WHERE (p.user IS NULL OR p.user=?) ORDER BY p.id ASC", arrayOf(me)
        ).use { while (it.moveToNext()) toate.add(QRow(it.getInt(0), it.getString(1) ?: "", it.getString(2) ?: "", it.getString(3) ?: "", it.getInt(4), it.getString(5) ?: "", it.getString(6), it.getString(7), it.getString(8))) }

        // randurile pick-item grupate pe comanda+sku: se trimite doar cel mai nou rand, apoi se sterg toate
        val agg = LinkedHashMap<Pair<String, String>, MutableList<QRow>>()
        // Groups pick-item rows by order and lowercase sku, keeping first-seen order.
        for (r in toate) { if (r.action != "pick-item") continue; agg.getOrPut(r.o to r.sku.lowercase()) { mutableListOf() }.add(r) }
        val tratate = HashSet<Pair<String, String>>()

        for (r in toate) {
            val itemIds: List<Int>
            val resp: Result<Any?>
            if (r.action == "pick-item") {
                // The first row of a group triggers the send; later rows of the same group are
                // skipped here.
                val cheie = r.o to r.sku.lowercase(); if (!tratate.add(cheie)) continue  // cheia asta a fost deja tratata
                val grup = agg[cheie] ?: continue
                // Only the newest row's qty is sent, e.g. id 5 qty 1 and id 9 qty 3 send qty 3,
                // and both ids are later deleted.
                val celMaiNou = grup.maxByOrNull { it.id } ?: continue
                // The op is saved before the request so a retry after a failure sends the same op.
                if (celMaiNou.op.isNullOrBlank()) { celMaiNou.op = Api.opNou(); tine(ctx, celMaiNou) }
                pas.asteapta()
                // Falls back to the order number when the row has no code.
                resp = runCatching { Api.pickItem(ctx, celMaiNou.code.ifBlank { celMaiNou.o }, celMaiNou.sku, celMaiNou.qty, celMaiNou.o, celMaiNou.op) }
                itemIds = grup.map { it.id }
            } else if (r.action == "pick-from-shelf") {
                // Shelf rows without a shelf are dropped without any request.
                if (r.raft.isNullOrBlank()) { Drenor.log("raft: rând fără raft (${r.sku}, ${r.o}), scos"); sterge(ctx, listOf(r.id)); continue }
                if (r.op.isNullOrBlank()) { r.op = Api.opNou(); tine(ctx, r) }
                pas.asteapta()
                resp = runCatching { Api.pickFromShelf(ctx, r.code.ifBlank { r.o }, r.sku, r.raft ?: "", r.qty, r.op) }
                itemIds = listOf(r.id)
            } else { sterge(ctx, listOf(r.id)); continue }

            val fel = Drenor.fel(resp)
            when (fel) {
                // trimiseLinii counts requests sent, not queue rows deleted.
                Drenor.Fel.OK -> { sterge(ctx, itemIds); rez.trimiseLinii++ }
                Drenor.Fel.TERMINAL -> sterge(ctx, itemIds)   // randul nu se mai retrimite
                // The loop continues with the next row; this one stays for a later pass.
                Drenor.Fel.PASTREAZA -> { /* ramane in coada pentru urmatoarea trimitere */ }
                else -> { rez.oprire = Drenor.oprire(fel); return }
            }
        }
    } }

    // ---------------- stats / clear ----------------
    private fun statsCnt(ctx: Context, tbl: String, where: String = ""): Int =
        db(ctx).rawQuery("SELECT count(*) FROM $tbl $where", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    /**
     * Counts all products, all orders and all queued pick-item rows, without filtering by user.
     */
    fun stats(ctx: Context): Triple<Int, Int, Int> = Triple(statsCnt(ctx, "products"), statsCnt(ctx, "orders"), statsCnt(ctx, "pickq", "WHERE action='pick-item'"))
    /**
     * Timestamp in milliseconds of the last orders sync, as a string.
     */
    fun lastSync(ctx: Context): String? = meta(ctx, "orders_at")

    /**
     * Each table is emptied on its own so one failing DELETE does not stop the others; clearing
     * meta also drops catalog_version, so the next syncCatalog rewrites.
     */
    fun clear(ctx: Context) {
        val d = db(ctx)
        for (t in listOf("products", "barcodes", "orders", "codeidx", "prefix10", "meta", "pickq", "pickq_op"))
            runCatching { d.execSQL("DELETE FROM $t") }
    }

    private class Helper(ctx: Context) : SQLiteOpenHelper(ctx, DB, null, VER) {
        /**
         * pickq_op is not created here; db() adds it on first use.
         */
        override fun onCreate(d: SQLiteDatabase) {
            d.execSQL("CREATE TABLE products(sku TEXT, brand TEXT, title TEXT, image TEXT, locations TEXT, barcodes TEXT, PRIMARY KEY(sku, brand))")
            d.execSQL("CREATE TABLE barcodes(barcode TEXT PRIMARY KEY, sku TEXT, brand TEXT)")
            d.execSQL("CREATE TABLE orders(o TEXT PRIMARY KEY, store TEXT, status TEXT, awb TEXT, isReturn INTEGER, lines TEXT, parfum INTEGER)")
            d.execSQL("CREATE TABLE codeidx(code TEXT PRIMARY KEY, o TEXT)")
            d.execSQL("CREATE TABLE prefix10(p TEXT, o TEXT)")
            d.execSQL("CREATE INDEX ix_pref ON prefix10(p)")
            d.execSQL("CREATE TABLE meta(k TEXT PRIMARY KEY, v TEXT)")
            // AUTOINCREMENT keeps deleted ids from being reused, so id order stays insertion order
            // and stale pickq_op rows cannot attach to a new row.
            d.execSQL("CREATE TABLE pickq(id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT, o TEXT, sku TEXT, qty INTEGER, action TEXT, ts TEXT, user TEXT)")
        }

        /**
         * Traced: from 3 only parfum is added; from 2 parfum is added and the catalog tables
         * rebuilt; from 1 parfum and user are added and the catalog rebuilt; any other old version
         * drops every listed table, pickq included, and runs onCreate.
         */
        override fun onUpgrade(d: SQLiteDatabase, old: Int, new: Int) {
            // 3->4: coloana orders.parfum
            if (old <= 3 && new >= 4) { runCatching { d.execSQL("ALTER TABLE orders ADD COLUMN parfum INTEGER") }; if (old == 3) return }
            // 1->2: coloana pickq.user
            if (old == 1 && new >= 2) { runCatching { d.execSQL("ALTER TABLE pickq ADD COLUMN user TEXT") } }
            if (old <= 2 && new >= 3) {
                // 2->3: catalogul se recreeaza cu coloana brand; pickq si orders raman
                listOf("products", "barcodes").forEach { runCatching { d.execSQL("DROP TABLE IF EXISTS $it") } }
                d.execSQL("CREATE TABLE products(sku TEXT, brand TEXT, title TEXT, image TEXT, locations TEXT, barcodes TEXT, PRIMARY KEY(sku, brand))")
                d.execSQL("CREATE TABLE barcodes(barcode TEXT PRIMARY KEY, sku TEXT, brand TEXT)")
                // Without the stored version, the next syncCatalog fills the new tables instead of
                // skipping.
                runCatching { d.execSQL("DELETE FROM meta WHERE k='catalog_version'") } // forteaza re-sync-ul catalogului
                return
            }
            if (old == 1 && new >= 2) return
            // alte versiuni: se recreeaza toate tabelele
            for (t in listOf("products", "barcodes", "orders", "codeidx", "prefix10", "meta", "pickq")) d.execSQL("DROP TABLE IF EXISTS $t")
            onCreate(d)
        }
    }
}
