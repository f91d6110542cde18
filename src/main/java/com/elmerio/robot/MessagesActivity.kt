/*
 * Shows the stored inbox as one card per message and rebuilds the whole screen on every resume,
 * which also clears the unread counter. Each card shows sender, source and time. Tapping a card
 * opens the sending app only when its package is in the approved apps from Rules and has a launch
 * intent.
 */
package com.elmerio.robot

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Danh sách tin nhắn đã lưu, mới nhất trước. */
class MessagesActivity : Activity() {
    override fun onResume() {
        super.onResume()
        // The counter is cleared before drawing, so it resets whenever this screen becomes
        // visible, even when the list is empty.
        Inbox.markRead(this)
        render()
    }

    private fun render() {
        val ctx: Context = this
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(context, 20), Ui.dp(context, 28), Ui.dp(context, 20), Ui.dp(context, 20))
        }
        root.addView(Ui.text(ctx, "💬 Tin nhắn", 28f, bold = true))
        // Gives the time in 24-hour form, then day and month, with no year.
        val fmt = SimpleDateFormat("HH:mm dd/MM", Locale.US)
        val rules = Rules(ctx)
        val items = Inbox.list(ctx)
        if (items.isEmpty()) {
            root.addView(Ui.text(ctx, "Chưa có tin nhắn nào.", 20f, Ui.MUTED)
                .apply { setPadding(0, Ui.dp(context, 24), 0, 0) })
        }
        // Cards follow the order of Inbox.list, which is already newest first.
        for (m in items) {
            val card = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.rounded(Color.WHITE, Ui.dp(context, 18))
                setPadding(Ui.dp(context, 16), Ui.dp(context, 12), Ui.dp(context, 16), Ui.dp(context, 12))
                addView(Ui.text(ctx, "${m.from}  •  ${m.source}  •  ${fmt.format(Date(m.time))}",
                    14f, Ui.MUTED))
                addView(Ui.text(ctx, m.text, 20f))
                // bấm để mở app gửi tin — chỉ với app đã duyệt
                if (m.pkg in rules.approvedApps) {
                    val launch = packageManager.getLaunchIntentForPackage(m.pkg)
                    // With no launch intent, for example when the package is no longer installed,
                    // no click handler is set.
                    if (launch != null) setOnClickListener {
                        // runCatching swallows a failed launch, so a tap can never crash the
                        // screen.
                        runCatching { startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    }
                }
            }
            root.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = Ui.dp(ctx, 10) })
        }
        // The content view is replaced outright, so the scroll position returns to the top on each
        // resume.
        setContentView(ScrollView(ctx).apply { background = Ui.background(); addView(root) })
    }
}
