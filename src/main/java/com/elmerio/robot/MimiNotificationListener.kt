package com.elmerio.robot

import android.app.Notification
import android.provider.Telephony
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Đọc thông báo tin nhắn (app SMS mặc định, Zalo): người trong danh bạ → Inbox,
 * người lạ → sự kiện "tin_la" cho bố mẹ. Thông báo của app khác bỏ qua.
 */
class MimiNotificationListener : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val pkg = sbn.packageName
        if (pkg != ZALO && pkg != Telephony.Sms.getDefaultSmsPackage(this)) return
        val extras = sbn.notification.extras
        val sender = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: return
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: return
        val app = runCatching { packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString() }
            .getOrDefault(pkg)
        val contact = Rules(this).findBySender(sender)
        if (contact != null) Inbox.add(this, Inbox.Message(sbn.postTime, contact.name, text, app, pkg))
        else Events.add(this, "tin_la", "Tin nhắn lạ từ $sender ($app)", text)
    }

    companion object { const val ZALO = "com.zing.zalo" }
}
