/*
 * Guards parent-only actions behind a PIN typed on a keypad whose digit keys are shuffled each
 * time it opens. layout builds the key order, and ask turns that order into a dialog of 3-key
 * rows, collects up to 12 digits and compares them with the stored PIN on OK. Failed attempts are
 * counted through Rules; the fifth one starts a five-minute lock that ask checks before showing
 * anything.
 */
package com.elmerio.robot

import android.app.Activity
import android.app.AlertDialog
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout

import kotlin.random.Random

/**
 * Cổng PIN bố mẹ.
 *
 * Các ô số bị xáo chỗ mỗi lần mở; ô xoá và ô "OK" luôn đứng đúng chỗ.
 */
object PinGate {

    const val DEL = "⌫"
    const val OK = "OK"

    /** Một lần bày ô: 10 số xáo, dưới trái là xoá, dưới phải là OK. */
    fun layout(random: Random = Random.Default): List<String> {
        val digits = ('0'..'9').map(Char::toString).shuffled(random).toMutableList()
        return buildList {
            // Slots 0–8 and 10 take digits in shuffled order, while 9 and 11 stay fixed; chunked
            // into threes, the last row is delete, one digit, OK.
            for (i in 0 until 12) {
                add(
                    when (i) {
                        9 -> DEL
                        11 -> OK
                        else -> digits.removeAt(0)
                    }
                )
            }
        }
    }

    /** Hỏi PIN rồi gọi [onOk] nếu đúng. Nhập sai 5 lần là khoá 5 phút. */
    fun ask(a: Activity, onOk: () -> Unit) {
        val r = Rules(a)
        val p = Prefs(a)
        val lockedFor = r.pinLockedUntil - System.currentTimeMillis()
        if (lockedFor > 0) {
            // Rounds the remaining time up: 90,000 ms left gives 90,000 / 60,000 + 1 = 2 minutes,
            // and 30,000 ms gives 1.
            Ui.toast(a, "Nhập sai nhiều lần. Thử lại sau ${lockedFor / 60_000 + 1} phút.")
            return
        }

        val typed = StringBuilder()
        val shown = Ui.text(a, "", 30f, bold = true).apply {
            gravity = Gravity.CENTER
            hint = "PIN bố mẹ"
            setPadding(0, 0, 0, Ui.dp(a, 12))
        }
        val dialogView = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(a, 20), Ui.dp(a, 8), Ui.dp(a, 20), 0)
            addView(shown)
        }
        val dialog = AlertDialog.Builder(a)
            .setTitle("Dành cho bố mẹ")
            .setView(dialogView)
            .setNegativeButton("Huỷ", null)
            .create()

        // The dialog is dismissed before checking, so every OK press ends the attempt, right or
        // wrong.
        fun submit() {
            dialog.dismiss()
            if (typed.toString() == p.pin) {
                // A correct PIN clears earlier failures, so only five wrong attempts in a row
                // trigger the lock.
                r.pinFails = 0
                onOk()
            } else {
                val fails = r.pinFails + 1
                // On the fifth failure the count is reset and the lock is set 300,000 ms ahead.
                if (fails >= 5) {
                    r.pinFails = 0
                    r.pinLockedUntil = System.currentTimeMillis() + 5 * 60_000
                    Events.add(a, "khoa_may", "Nhập sai PIN bố mẹ 5 lần")
                } else r.pinFails = fails
                Ui.toast(a, "Sai PIN")
            }
        }

        for (row in layout().chunked(3)) {
            dialogView.addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                for (key in row) {
                    addView(Button(a).apply {
                        text = key
                        textSize = 24f
                        isAllCaps = false
                        setOnClickListener {
                            when (key) {
                                DEL -> if (typed.isNotEmpty()) typed.setLength(typed.length - 1)
                                // Returns without updating the dots, since the dialog is already
                                // gone.
                                OK -> return@setOnClickListener submit()
                                else -> if (typed.length < 12) typed.append(key)
                            }
                            shown.text = "●".repeat(typed.length)
                        }
                    }, LinearLayout.LayoutParams(0, Ui.dp(a, 64), 1f))
                }
            })
        }

        // Chặn chụp màn hình hộp nhập PIN
        dialog.window?.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
        )
        dialog.show()
    }
}
