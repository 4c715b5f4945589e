/*
 * Builds a shelf-stock chip for a JSON row, coloured by comparing stock_raft with the row's
 * quantity; rows marked parfum, or with missing or null stock, get no chip.
 */
package ro.norleza.awbscanner

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.widget.TextView
import org.json.JSONObject

/** Stoc pe rafturi. */
object Stoc {
    /** Chip-ul cu stocul de pe raft pentru un rand; null daca nu exista stoc sau e parfum. */
    fun chip(
        ctx: Context, it: JSONObject, dp: (Int) -> Int,
        parfum: Boolean = false,
    ): TextView? {
        if (parfum) return null
        val stock = if (it.has("stock_raft") && !it.isNull("stock_raft"))
            it.optInt("stock_raft", -1) else -1
        if (stock < 0) return null
        // qty may arrive as text such as "2.0": the suffix is dropped and the rest parsed, so
        // "2.0" gives 2, and anything absent or unparsable counts as 1.
        val qty = (it.opt("qty")?.toString() ?: "1").removeSuffix(".0").toDoubleOrNull()?.toInt() ?: 1
        // Stock 2 with qty 3 takes the shortage branch and its label gets "(lipsă)"; stock 3 with
        // qty 3 takes the second branch.
        val (fundal, text) = when {
            stock < qty -> Pal.c(R.color.dangerSoft) to Pal.c(R.color.softDangerText)     // lipsa
            stock == qty -> Pal.c(R.color.amberSoft) to Pal.c(R.color.softAmberText)      // la limita
            else -> Pal.c(R.color.card6) to Pal.c(R.color.textFaint)                      // surplus: neutru
        }
        return TextView(ctx).apply {
            this.text = if (stock < qty) "raft $stock (lipsă)" else "raft $stock"
            textSize = 13f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(text)
            setBackgroundResource(R.drawable.qty_bg)
            backgroundTintList = ColorStateList.valueOf(fundal)
            setPadding(dp(9), dp(4), dp(9), dp(4))
        }
    }
}
