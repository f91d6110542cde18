/*
 * Shows a child-facing dialler that only reaches numbers the parents allow: an incoming tel:
 * intent is checked against the parent contact list and the emergency rules before any call is
 * placed. The screen is rebuilt in onResume from the current Rules, listing one large tile per
 * contact, a warning when this app is not the default dialler, and a fixed row of emergency tiles.
 * Intent handling and rendering are separate, so a dial request can arrive on creation or on a
 * later onNewIntent without redrawing anything.
 */
package com.elmerio.robot

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * Trình gọi điện theo luật bố mẹ: chỉ gọi được người trong danh bạ bố mẹ hoặc số khẩn cấp.
 */
class PhoneActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A launch by a tel: link is handled here; any other launch just falls through to render
        // in onResume.
        handleDial(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Runs the same check when the already-open activity receives another dial request.
        handleDial(intent)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume picks up contacts that parents changed while the screen was
        // hidden.
        render()
    }

    /** Xử lý lệnh gọi tel:, chỉ cho gọi số trong danh bạ bố mẹ hoặc số khẩn cấp. */
    private fun handleDial(i: Intent?) {
        // Returns early unless the intent carries data with the tel scheme, so an ordinary launch
        // dials nothing.
        val number = i?.data?.takeIf { it.scheme == "tel" }?.schemeSpecificPart ?: return
        val r = Rules(this)
        // A saved contact is checked first, so a number that is both a contact and an emergency
        // number gets the contact's name in the prompt.
        val known = r.findByPhone(number)
        when {
            known != null -> Ui.confirm(this, "Gọi cho ${known.name}?", "Gọi") {
                // Dials the stored phone of the match rather than the raw incoming text.
                Phone.call(this, known.phone)
            }
            Rules.isEmergency(number) -> Ui.confirm(this, "Gọi số khẩn cấp $number?", "Gọi") {
                Phone.call(this, number)
            }
            else -> Ui.toast(this, "Số $number chưa được bố mẹ cho phép gọi")
        }
    }

    private fun render() {
        val r = Rules(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(context, 20), Ui.dp(context, 28), Ui.dp(context, 20), Ui.dp(context, 20))
            addView(Ui.text(this@PhoneActivity, "📞 Gọi cho ai nào?", 28f, bold = true))
        }

        // Mỗi liên hệ là một ô to có tên và màu riêng
        val grid = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 84)).apply {
            topMargin = Ui.dp(this@PhoneActivity, 12)
        }
        // With an empty list the explanatory text is added and the loop below adds no tiles.
        val contacts = r.contacts
        if (contacts.isEmpty()) {
            root.addView(Ui.text(this, "Bố mẹ chưa thêm ai vào danh bạ của con.", 20f, Ui.MUTED).apply {
                setPadding(0, Ui.dp(this@PhoneActivity, 24), 0, 0)
            })
        }
        for ((i, c) in contacts.withIndex()) {
            // Colours cycle by index: with five colours, the sixth contact (i = 5) gets colour 0
            // again. Unlike the intent path, a tile tap calls straight away with no confirmation.
            root.addView(Ui.pill(this, c.name, Ui.TILE_COLORS[i % Ui.TILE_COLORS.size], "👤") {
                Phone.call(this, c.phone)
            }, grid)
        }

        // The warning goes to parents and appears only while another app is the default dialler.
        if (!Phone.isDefaultDialer(this)) {
            root.addView(Ui.text(
                this,
                "Bố mẹ: Mimi chưa là app gọi điện mặc định nên chưa chặn được số lạ. " +
                    "Vào phần Phụ huynh → Gọi điện để bật.",
                15f, 0xFFB00020.toInt(),
            ).apply { setPadding(0, Ui.dp(this@PhoneActivity, 20), 0, 0) })
        }

        // Số khẩn cấp thật sự (113/114/115) thì bao giờ cũng được gọi
        root.addView(Ui.text(this, "Khẩn cấp (chỉ gọi khi thật sự nguy hiểm)", 16f, Ui.MUTED).apply {
            setPadding(0, Ui.dp(this@PhoneActivity, 28), 0, 0)
        })
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            listOf(
                "113" to "Công an",
                "114" to "Cứu hoả",
                "115" to "Cấp cứu",
            ).forEach { (num, name) ->
                addView(
                    Ui.tile(this@PhoneActivity, "$name $num", 0xFF9E9E9E.toInt(), "🚨") {
                        // These tiles ask for confirmation but do not consult Rules, so they work
                        // with an empty contact list.
                        Ui.confirm(
                            this@PhoneActivity,
                            "Gọi $name ($num)? Chỉ gọi khi thật sự nguy hiểm nhé.",
                            "Gọi",
                        ) { Phone.call(this@PhoneActivity, num) }
                    },
                    LinearLayout.LayoutParams(0, Ui.dp(this@PhoneActivity, 110), 1f).apply {
                        setMargins(Ui.dp(this@PhoneActivity, 4), Ui.dp(this@PhoneActivity, 8), Ui.dp(this@PhoneActivity, 4), 0)
                    },
                )
            }
        })

        // Replaces the whole content view, so each render starts from an empty layout.
        setContentView(ScrollView(this).apply {
            background = Ui.background()
            addView(root)
        })
    }
}
