/*
 * Draws an animated cartoon face with Canvas shapes only, and redraws it continuously because
 * every onDraw ends by asking for the next animation frame. Callers only assign the public
 * properties, such as state, emotion, the text fields, pet, wordCard, accessory, sleeping and
 * levelSource, and the next frame picks them up. Each frame first runs animate to advance blink,
 * gaze and mouth values from the wall clock. It then paints the waves, face, accessory, texts and
 * word card in that order, so later layers cover earlier ones. One Paint, TextPaint, Path and
 * RectF are shared by all helpers, so each helper sets the style and colour it needs, except
 * drawHeart, which uses whatever its caller set.
 */
package com.elmerio.robot

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import kotlin.random.Random

/**
 * Khuôn mặt Mimi: vẽ bằng Canvas, KHÔNG dùng ảnh. Tự nháy mắt, đảo mắt ngẫu nhiên,
 * biểu cảm theo cảm xúc, miệng mở theo âm lượng, sóng âm khi đang nghe.
 * Khi ngủ: mắt híp, chữ Zzz.
 */
class FaceView(context: Context) : View(context) {

    // ---- trạng thái điều khiển từ bên ngoài ----
    var state: Assistant.State = Assistant.State.IDLE
    /**
     * Matched against fixed keywords in drawFace, drawEye, drawBrows and drawMouth; an unknown
     * value gets pale cheeks, plain open eyes, no brows and the smiling closed mouth.
     */
    var emotion: String = "neutral"
    /**
     * Shown at the bottom only in LISTENING, where an empty value falls back to a prompt, and in
     * SPEAKING.
     */
    var subtitle: String = ""
    var clock: String = ""
    var dateLine: String = ""
    /**
     * Drawn centred when it fits the width; otherwise it scrolls using tickerX.
     */
    var ticker: String = ""
    /**
     * Bottom text for every state other than CONNECTING, LISTENING and SPEAKING.
     */
    var notice: String = ""
    /**
     * Must equal one of the six strings in drawAccessory exactly; any other value, including
     * empty, draws nothing.
     */
    var accessory: String = ""
    /**
     * When non-null, a level header and three stat bars are drawn in the top-right corner.
     */
    var pet: VirtualPet.State? = null
    /**
     * first is the large word, second an optional smaller line that is skipped when empty; the
     * card is drawn last, over everything else.
     */
    var wordCard: Pair<String, String>? = null
    /**
     * Forces the "sleepy" expression whatever emotion holds, and dims the clock.
     */
    var sleeping = false
    /**
     * Polled once per frame and only in SPEAKING; the result is the mouth's target opening, and
     * the mouth draws open once the smoothed value passes 0.06.
     */
    var levelSource: () -> Float = { 0f }   // hàm trả về âm lượng

    /**
     * Also fills the sad and angry eyelid masks, so those masks blend into the background.
     */
    private val bg = Color.rgb(16, 18, 28)
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tp = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; typeface = Typeface.DEFAULT_BOLD
    }
    private val path = Path()
    private val r = RectF()

    // ---- animation state ----
    private var gazeX = 0f; private var gazeY = 0f          // đảo mắt
    /**
     * Gaze target chosen at each gaze tick and approached gradually by gazeX and gazeY.
     */
    private var gazeTargetX = 0f; private var gazeTargetY = 0f
    /**
     * Starts at 0, so the first frame schedules the first gaze move at once; nextBlink behaves the
     * same way.
     */
    private var nextGaze = 0L
    private var blinkUntil = 0L                              // mắt đang nháy
    private var nextBlink = 0L
    /**
     * Smoothed mouth opening that eases toward levelSource and falls back toward 0 when not
     * speaking.
     */
    private var mouth = 0f                                   // độ mở miệng mượt
    /**
     * Starts at 0, so a too-long ticker first appears at the left edge and scrolls left; after it
     * fully leaves it restarts at the right edge.
     */
    private var tickerX = 0f

    override fun onDraw(c: Canvas) {
        // Blinks, bobbing, waves, falling tears and z-letters are timed from the clock, but gaze,
        // mouth and ticker advance a fixed step per frame, so their speed follows the frame rate.
        val now = System.currentTimeMillis()
        val w = width.toFloat(); val h = height.toFloat()
        c.drawColor(bg)

        val size = minOf(w, h)
        val landscape = w > h

        animate(now)

        // mặt vẽ ở giữa, hơi lệch lên
        // Bồng bềnh lơ lửng: mặt trôi chậm qua lại
        val bobX = ((Math.sin(now / 97000.0 * 2 * Math.PI) * size * 0.03).toFloat())
        // Slow sine drift with periods of 97 s and 131 s; on a 1000 px shorter side the face sways
        // up to ±30 px sideways and ±20 px vertically.
        val bobY = ((Math.sin(now / 131000.0 * 2 * Math.PI) * size * 0.02).toFloat())
        val cx = w / 2f + bobX
        // Face centre sits at 46% of the height in landscape and 40% in portrait, leaving room
        // below for subtitles.
        val faceCy = (if (landscape) h * 0.46f else h * 0.4f) + bobY
        val faceSize = size * (if (landscape) 0.95f else 0.9f)

        // Waves are painted before the face, so the face covers their inner part.
        if (state == Assistant.State.LISTENING) drawWaves(c, cx, faceCy, faceSize, now)
        drawFace(c, cx, faceCy, faceSize, now)
        drawAccessory(c, cx, faceCy, faceSize)

        drawTexts(c, w, h, size, landscape)
        wordCard?.let { drawWordCard(c, w, h, size, it) }
        // Requests the next frame, which keeps the animation loop running.
        postInvalidateOnAnimation()
    }

    // --- cập nhật trạng thái theo thời gian ---
    private fun animate(now: Long) {
        // chớp mắt
        if (now > nextBlink) {
            // Next blink lands 2500 to 6499 ms later, and the eyes stay closed for 140 ms.
            nextBlink = now + 2500 + Random.nextLong(4000)
            blinkUntil = now + 140
        }
        // đảo mắt ngẫu nhiên
        if (now > nextGaze) {
            // Gaze retargets every 500 ms while CONNECTING, otherwise after 1500 to 3999 ms.
            nextGaze = now + if (state == Assistant.State.CONNECTING) 500 else Random.nextLong(2500) + 1500
            // Đang kết nối: đảo mắt nhanh qua lại
            if (state == Assistant.State.CONNECTING) {
                // Flips sides on each tick; from the initial 0 the first target is 0.8, then -0.8,
                // and so on.
                gazeTargetX = if (gazeTargetX > 0) -0.8f else 0.8f
                gazeTargetY = -0.2f              // ngước lên
            } else if (state == Assistant.State.LISTENING) {
                gazeTargetX = 0f; gazeTargetY = 0f   // nhìn thẳng
            } else {
                // Random target with X in -0.6..0.6 and Y in -0.3..0.3.
                gazeTargetX = Random.nextFloat() * 1.2f - 0.6f
                gazeTargetY = Random.nextFloat() * 0.6f - 0.3f
            }
            // "thinking" overrides the target that the state chose.
            if (emotion == "thinking") { gazeTargetX = 0.6f; gazeTargetY = -0.8f }
        }
        // Each frame covers 15% of the remaining distance; easing from 0 toward 0.8 gives 0.12,
        // then 0.222, and so on.
        gazeX += (gazeTargetX - gazeX) * 0.15f
        gazeY += (gazeTargetY - gazeY) * 0.15f
        // miệng mở theo âm lượng
        val target = if (state == Assistant.State.SPEAKING) levelSource() else 0f
        // Faster 35% easing, so the mouth follows speech volume closely.
        mouth += (target - mouth) * 0.35f
    }

    // --- vẽ khuôn mặt ---
    private fun drawFace(cv: Canvas, cx: Float, cy: Float, s: Float, now: Long) {
        // All face measurements scale with s; eyeGap is the distance from the centre to each eye.
        val eyeGap = s * 0.26f
        val eyeY = cy - s * 0.1f
        val eyeW = s * 0.2f
        val eyeH = s * 0.25f
        val blinking = now < blinkUntil
        // Sleeping replaces the emotion for every part drawn below.
        val e = if (sleeping) "sleepy" else emotion

        // má hồng (đậm hơn khi vui/xấu hổ/yêu)
        p.style = Paint.Style.FILL
        // Stronger cheek alpha for the listed emotions, fainter for all others.
        p.color = if (e in setOf("happy", "loving", "embarrassed", "laughing", "kissy"))
            Color.argb(150, 255, 120, 150) else Color.argb(70, 255, 120, 150)
        for (dir in listOf(-1, 1)) {
            // Cheeks sit a little outside each eye and below the face centre.
            val ox = cx + dir * (eyeGap + s * 0.06f)
            cv.drawOval(ox - s * 0.08f, cy + s * 0.16f, ox + s * 0.08f, cy + s * 0.23f, p)
        }

        // mắt 2 bên
        for (side in listOf(-1, 1)) {
            drawEye(cv, cx + side * eyeGap, eyeY, eyeW, eyeH, e, side, blinking)
        }
        // lông mày theo cảm xúc
        drawBrows(cv, cx, eyeY, eyeGap, eyeW, eyeH, e)
        val noseY = cy + s * 0.12f
        // mũi: hình bo góc sẫm màu + điểm sáng
        p.color = Color.rgb(40, 30, 35)
        p.style = Paint.Style.FILL
        r.set(cx - s * 0.07f, noseY - s * 0.045f, cx + s * 0.07f, noseY + s * 0.05f)
        cv.drawRoundRect(r, s * 0.05f, s * 0.05f, p)
        p.color = Color.argb(120, 255, 255, 255)
        cv.drawOval(cx - s * 0.035f, noseY - s * 0.035f, cx - s * 0.005f, noseY - s * 0.015f, p)

        // The mouth starts just below the nose.
        drawMouth(cv, cx, noseY + s * 0.05f, s, e)

        // sleepy: chữ z tăng dần
        if (e == "sleepy") {
            tp.textSize = s * 0.08f; tp.color = Color.argb(200, 180, 200, 255)
            val zx = cx + eyeGap + eyeW
            // Cycles 0, 1, 2 every 600 ms, drawing "z", "zz", then "zzz".
            val phase = ((now / 600) % 3).toInt()
            cv.drawText("z".repeat(phase + 1), zx, eyeY - eyeH, tp)
        }
        // khóc: giọt lệ
        if (e == "crying") {
            p.style = Paint.Style.FILL; p.color = Color.rgb(120, 190, 255)
            // The tear falls s × 0.15 over 1200 ms and then jumps back; it is drawn under the left
            // eye only.
            val dropY = eyeY + eyeH * 0.6f + ((now % 1200) / 1200f) * s * 0.15f
            cv.drawCircle(cx - eyeGap + eyeW * 0.5f, dropY, s * 0.022f, p)
        }
    }

    /**
     * The checks run in order and each branch returns, so a blink overrides hearts and open eyes,
     * and "winking" closes only the side 1 eye while the other eye draws open.
     */
    private fun drawEye(cv: Canvas, ex: Float, ey: Float, ew: Float, eh: Float, e: String, side: Int, blink: Boolean) {
        p.strokeCap = Paint.Cap.ROUND

        // Mắt CHỚP / híp vui / híp ngủ: vẽ vòng cung (chính là ^^ xinh)
        if (blink || e == "sleepy" || e == "relaxed" ||
            e in setOf("happy","laughing","funny","silly") || (e == "winking" && side == 1)) {
            p.style = Paint.Style.STROKE
            p.strokeWidth = ew * 0.22f
            p.color = Color.WHITE
            path.reset()
            // Happy-type emotions and the winking eye draw an upward arch, unless blinking;
            // blinks, sleepy and relaxed draw a downward U.
            val upr = e in setOf("happy","laughing","funny","silly","winking") && !blink
            if (upr){ path.moveTo(ex - ew * 0.8f, ey + eh * 0.15f)
                path.quadTo(ex, ey - eh * 0.75f, ex + ew * 0.8f, ey + eh * 0.15f) } // ^^
            else { path.moveTo(ex - ew * 0.8f, ey); path.quadTo(ex, ey + eh * 0.5f, ex + ew * 0.8f, ey) } // U
            cv.drawPath(path, p); return
        }
        // yêu: mắt tim hồng
        if (e == "loving") {
            p.style = Paint.Style.FILL; p.color = Color.rgb(255, 90, 130)
            // The heart is 1.6 eye widths in size and uses the fill colour set just above.
            drawHeart(cv, ex, ey, ew * 1.6f); return
        }
        // Mắt mở: tròng trắng, to hơn khi ngạc nhiên
        p.style = Paint.Style.FILL
        p.color = Color.rgb(245, 246, 255)
        // Surprised and shocked enlarge the white of the eye by 15%.
        val surprise = when (e) { "surprised", "shocked" -> 1.15f; else -> 1f }
        cv.drawOval(ex - ew*surprise, ey - eh*surprise, ex + ew*surprise, ey + eh*surprise, p)

        val pupil = ew * (if (e == "shocked") 0.45f else 0.72f)
        // Pupil shift is bounded by the gap between eye and pupil; with ew 100 and pupil 72, full
        // gaze moves it 25.2 px sideways.
        val px = ex + gazeX * (ew - pupil) * 0.9f
        val py = ey + gazeY * (eh - pupil) * 0.6f + eh * 0.08f   // hơi lệch xuống
        // con ngươi đậm + điểm sáng
        p.color = Color.rgb(45, 30, 25); cv.drawCircle(px, py, pupil, p)
        p.color = Color.rgb(15, 10, 10); cv.drawCircle(px, py, pupil * 0.6f, p)
        p.color = Color.WHITE
        cv.drawCircle(px - pupil * 0.35f, py - pupil * 0.4f, pupil * 0.28f, p)
        cv.drawCircle(px + pupil * 0.3f, py + pupil * 0.3f, pupil * 0.12f, p)

        // mí buồn/giận phủ trên mắt
        if (e in setOf("sad","crying","angry")) {
            // The mask is a quadrilateral in the background colour with a slanted lower edge. For
            // the left eye (side -1) and "sad", the outer edge drops to ey and the inner edge
            // stays at ey - 0.7·eh; "angry" flips ang, so the inner edge drops instead.
            p.color = bg
            path.reset()
            val ang = if (e=="angry") -side else side
            path.moveTo(ex - ew*1.2f, ey - eh*1.3f); path.lineTo(ex + ew*1.2f, ey - eh*1.3f)
            path.lineTo(ex + ew*1.2f, ey - eh*(0.35f - ang*0.35f)); path.lineTo(ex - ew*1.2f, ey - eh*(0.35f + ang*0.35f))
            path.close(); cv.drawPath(path, p)
        }
    }

    private fun drawBrows(cv: Canvas, cx: Float, ey: Float, gap: Float, ew: Float, eh: Float, e: String) {
        // Emotions not listed return here and draw no brows; the sign of tilt sets the slope.
        val tilt = when (e) { "angry"->-1f; "sad","crying"->1f; "thinking"->0.5f; "confused"->0.5f; else->return }
        p.style = Paint.Style.STROKE; p.strokeWidth = ew*0.16f; p.color = Color.rgb(200,170,140)
        for (dir in listOf(-1,1)) {
            // Mirroring t on the right brow makes both confused brows slope the same way. Other
            // emotions get mirrored brows. The start point is offset by +dir × t × eh × 0.15.
            val t = if (e=="confused" && dir==1) -tilt else tilt
            // The two ends of each brow differ in height by 0.3 × t × eh.
            cv.drawLine(cx+dir*gap - ew*0.7f, ey-eh*1.35f + dir*t*eh*0.15f,
                        cx+dir*gap + ew*0.7f, ey-eh*1.35f - dir*t*eh*0.15f, p)
        }
    }

    private fun drawMouth(cv: Canvas, cx: Float, my: Float, s: Float, e: String) {
        p.strokeCap = Paint.Cap.ROUND
        // Surprised and shocked keep the mouth at least half open even when silent.
        val open = mouth.coerceAtLeast(if (e == "surprised" || e == "shocked") 0.5f else 0f)
        val mw = s * 0.1f
        if (open > 0.06f || e == "laughing" || e=="delicious") {
            // miệng mở: khoang miệng + lưỡi hồng
            val h = s * (0.04f + 0.16f*Math.max(open, if(e=="laughing")0.6f else 0f))
            p.style=Paint.Style.FILL; p.color = Color.rgb(120,30,45)
            r.set(cx-mw*1.1f, my, cx+mw*1.1f, my+h); cv.drawRoundRect(r,mw,mw,p)
            p.color=Color.rgb(255,120,140)
            // The tongue oval starts halfway down; for "delicious" it reaches 1.8 × h, below the
            // cavity.
            cv.drawOval(cx-mw*0.7f, my+h*0.45f, cx+mw*0.7f, my+h*(if(e=="delicious")1.8f else 1.05f), p)
            return
        }
        // miệng khép: đường cong (buồn/giận thì cong xuống)
        p.style = Paint.Style.STROKE; p.strokeWidth = s*0.018f; p.color = Color.rgb(230,220,220)
        path.reset()
        // Sad, crying and angry draw a single downward arc; all other emotions draw a two-hump
        // smile from two quadratic curves.
        if (e in setOf("sad","crying","angry")) {
            path.moveTo(cx-mw*1.3f, my+s*0.07f); path.quadTo(cx, my-s*0.01f, cx+mw*1.3f, my+s*0.07f)
        } else {
            path.moveTo(cx-mw*1.6f, my); path.quadTo(cx-mw*0.8f, my+s*0.07f, cx, my)
            path.quadTo(cx+mw*0.8f, my+s*0.07f, cx+mw*1.6f, my)
        }
        cv.drawPath(path, p)
    }

    private fun drawHeart(cv: Canvas, x: Float, y: Float, sz: Float) {
        // Two mirrored cubic curves run from the bottom tip up to the notch at the top and back
        // down to the tip.
        path.reset(); path.moveTo(x, y + sz * 0.35f)
        path.cubicTo(x - sz, y - sz * 0.25f, x - sz * 0.45f, y - sz * 0.85f, x, y - sz * 0.35f)
        path.cubicTo(x + sz * 0.45f, y - sz * 0.85f, x + sz, y - sz * 0.25f, x, y + sz * 0.35f)
        cv.drawPath(path, p)
    }

    private fun drawWaves(cv: Canvas, cx: Float, cy: Float, s: Float, now: Long) {
        p.style = Paint.Style.STROKE; p.strokeWidth = s * 0.012f
        for (i in 0 until 3) {
            // Three rings are offset by a third of a 700 ms cycle; as phase goes from 0 to 1 the
            // radius grows from 0.55·s to 0.73·s and alpha fades from 180 to 0.
            val phase = ((now % 700) / 700f + i / 3f) % 1f
            p.color = Color.argb((180 * (1 - phase)).toInt(), 120, 200, 255)
            val rad = s * (0.55f + phase * 0.18f)
            r.set(cx - rad, cy - rad * 0.7f, cx + rad, cy + rad * 0.7f)
            // Only short arcs on the right (-30° to 30°) and the left (150° to 210°) are drawn, on
            // an ellipse 0.7 times as tall as wide.
            cv.drawArc(r, -30f, 60f, false, p)
            cv.drawArc(r, 150f, 60f, false, p)
        }
    }

    // --- phụ kiện ---
    private fun drawAccessory(cv: Canvas, cx: Float, cy: Float, s: Float) {
        // Every accessory is positioned relative to the eye line.
        val top = cy - s * 0.1f
        p.style = Paint.Style.FILL
        // The fill style is set before matching; the sunglasses bridge and the raincoat switch to
        // stroke inside their own branches.
        when (accessory) {
            "nơ hồng" -> {
                p.color = Color.rgb(255, 120, 170)
                val bx = cx + s * 0.42f; val by = top - s * 0.32f
                path.reset(); path.moveTo(bx, by); path.lineTo(bx - s * 0.12f, by - s * 0.08f)
                path.lineTo(bx - s * 0.12f, by + s * 0.08f); path.close()
                path.moveTo(bx, by); path.lineTo(bx + s * 0.12f, by - s * 0.08f)
                path.lineTo(bx + s * 0.12f, by + s * 0.08f); path.close()
                cv.drawPath(path, p)
                p.color = Color.rgb(230, 80, 140); cv.drawCircle(bx, by, s * 0.03f, p)
            }
            "mũ sinh nhật" -> {
                p.color = Color.rgb(120, 200, 255)
                val baseY = top - s * 0.3f
                val tipY = baseY - s * 0.3f
                path.reset(); path.moveTo(cx - s * 0.13f, baseY); path.lineTo(cx + s * 0.05f, tipY); path.lineTo(cx + s * 0.17f, baseY); path.close()
                cv.drawPath(path, p)
                p.color = Color.rgb(255, 230, 90); cv.drawCircle(cx + s * 0.05f, tipY, s * 0.035f, p)
            }
            "kính râm" -> {
                p.color = Color.rgb(20, 20, 25)
                for (dir in listOf(-1, 1)) {
                    r.set(cx + dir * s * 0.26f - s * 0.17f, top - s * 0.12f, cx + dir * s * 0.26f + s * 0.17f, top + s * 0.13f)
                    cv.drawRoundRect(r, s * 0.06f, s * 0.06f, p)
                }
                p.style = Paint.Style.STROKE; p.strokeWidth = s * 0.02f
                cv.drawLine(cx - s * 0.1f, top - s * 0.06f, cx + s * 0.1f, top - s * 0.06f, p)
            }
            "khăn quàng đỏ" -> {
                p.color = Color.rgb(220, 50, 50)
                val ty = cy + s * 0.38f
                r.set(cx - s * 0.45f, ty, cx + s * 0.45f, ty + s * 0.1f); cv.drawRoundRect(r, s * 0.05f, s * 0.05f, p)
                path.reset(); path.moveTo(cx + s * 0.15f, ty + s * 0.05f); path.lineTo(cx + s * 0.3f, ty + s * 0.28f)
                path.lineTo(cx + s * 0.05f, ty + s * 0.22f); path.close(); cv.drawPath(path, p)
            }
            "vương miện" -> {
                p.color = Color.rgb(255, 205, 60)
                val ty = top - s * 0.48f; val pk = top - s * 0.3f
                path.reset(); path.moveTo(cx - s * 0.2f, pk); path.lineTo(cx - s * 0.2f, ty + s * 0.06f)
                path.lineTo(cx - s * 0.1f, pk - s * 0.08f); path.lineTo(cx, ty); path.lineTo(cx + s * 0.1f, pk - s * 0.08f)
                path.lineTo(cx + s * 0.2f, ty + s * 0.06f); path.lineTo(cx + s * 0.2f, pk); path.close()
                cv.drawPath(path, p)
                p.color = Color.rgb(230, 60, 90); cv.drawCircle(cx, pk - s * 0.04f, s * 0.025f, p)
            }
            "áo mưa vàng" -> {
                p.style = Paint.Style.STROKE; p.strokeWidth = s * 0.07f; p.color = Color.rgb(255, 210, 40)
                r.set(cx - s * 0.62f, top - s * 0.45f, cx + s * 0.62f, cy + s * 0.75f)
                // A thick 140° stroked arc over the top of the head forms the hood.
                cv.drawArc(r, 200f, 140f, false, p)
            }
        }
    }

    // --- chữ: giờ, phụ đề, ticker ---
    private fun drawTexts(cv: Canvas, w: Float, h: Float, s: Float, landscape: Boolean) {
        // Padding is 4% of the shorter side.
        val pad = s * 0.04f
        // Giờ: góc trên trái. Khi rảnh: to + có ngày tháng. Khi trò chuyện: nhỏ góc.
        val idle = state == Assistant.State.IDLE
        tp.color = Color.argb(if (sleeping) 120 else 230, 255, 255, 255)
        tp.textSize = s * (if (idle) 0.11f else 0.06f)
        // The baseline sits at pad plus the text size, so the text top starts near pad.
        cv.drawText(clock, pad, pad + tp.textSize, tp)
        if (idle && dateLine.isNotEmpty()) {
            tp.textSize = s * 0.04f; tp.color = Color.argb(170, 255, 255, 255)
            // Placed from the fixed 0.11·s idle clock size, so the date sits under the large
            // clock.
            cv.drawText(dateLine, pad, pad + s * 0.11f + tp.textSize * 1.3f, tp)
        }

        // BẢNG chỉ số thú ảo (góc trên phải)
        pet?.let { pt ->
            val bw = s * 0.22f; val bx = w - pad - bw; val by = pad
            val rowH = s * 0.045f
            tp.textSize = s * 0.042f
            tp.color = Color.rgb(255, 215, 90)
            // The header is right-aligned; the suffix appears only when choDuyet is positive.
            val head = "Lv ${pt.cap} · ${pt.sao}★" +
                if (pt.choDuyet > 0) " (+${pt.choDuyet})" else ""
            cv.drawText(head, w - pad - tp.measureText(head), by + rowH, tp)
            var ry = by + rowH + s * 0.03f
            for ((name, v, col) in listOf(
                Triple("No", pt.no, Color.rgb(255, 160, 80)),
                Triple("Vui", pt.vui, Color.rgb(255, 110, 160)),
                Triple("Sức", pt.nangLuong, Color.rgb(110, 210, 140)))) {
                tp.textSize = s * 0.032f; tp.color = Color.argb(200, 255, 255, 255)
                // Labels are right-aligned just to the left of their bars.
                cv.drawText(name, bx - tp.measureText(name) - s * 0.015f, ry + s * 0.026f, tp)
                p.style = Paint.Style.FILL; p.color = Color.argb(60, 255, 255, 255)
                r.set(bx, ry + s*0.006f, bx + bw, ry + s * 0.03f)
                cv.drawRoundRect(r, s*0.012f, s*0.012f, p)
                p.color = col
                // Fill width is bw × v / 100, so a value of 50 fills half the track.
                r.set(bx, ry + s*0.006f, bx + bw * v / 100f, ry + s * 0.03f)
                cv.drawRoundRect(r, s*0.012f, s*0.012f, p)
                ry += rowH
            }
        }

        // phụ đề / trạng thái: dưới đáy
        val showing = when (state) {
            // Chooses the bottom text by state; IDLE and any other state fall to notice.
            Assistant.State.CONNECTING -> "Mimi đang tới..."
            Assistant.State.LISTENING -> if (subtitle.isEmpty()) "Tớ đang lắng nghe..." else subtitle
            Assistant.State.SPEAKING -> subtitle
            else -> notice
        }
        if (showing.isNotEmpty()) {
            tp.textSize = s * 0.055f
            tp.color = Color.WHITE
            val maxW = (w * if (landscape) 0.8f else 0.9f).toInt()
            // Past three lines the beginning is dropped, so the latest words stay visible.
            var lay = StaticLayout.Builder.obtain(showing, 0, showing.length, tp, maxW)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).build()
            if (lay.lineCount > 3) {
                // With five wrapped lines, text is kept from the start of the third line and laid
                // out again; the new wrapping can shift slightly.
                val tail = showing.substring(lay.getLineStart(lay.lineCount - 3))
                lay = StaticLayout.Builder.obtain(tail, 0, tail.length, tp, maxW)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER).build()
            }
            // The bottom of the block sits 2·pad + 0.06·s above the view's bottom edge, clear of
            // the ticker line.
            val y = h - pad * 2 - s * 0.06f - lay.height
            // Translating by half the spare width centres the maxW-wide layout.
            cv.save(); cv.translate((w - maxW) / 2f, y); lay.draw(cv); cv.restore()
        }

        // ticker: dải dưới, chạy ngang nếu quá dài
        if (ticker.isNotEmpty()) {
            tp.textSize = s * 0.042f; tp.color = Color.argb(200, 255, 230, 160)
            val tw = tp.measureText(ticker)
            val ty = h - pad
            if (tw < w - pad * 2) { cv.drawText(ticker, (w - tw) / 2f, ty, tp) }
            else {
                // Moves 0.3% of s per frame and wraps to the right edge once the text has fully
                // left the view.
                tickerX -= s * 0.003f
                if (tickerX < -tw) tickerX = w
                cv.drawText(ticker, tickerX, ty, tp)
            }
        }
    }

    private fun drawWordCard(cv: Canvas, w: Float, h: Float, s: Float, card: Pair<String, String>) {
        p.style = Paint.Style.FILL; p.color = Color.argb(235, 255, 248, 230)
        // The card covers 80% of the width and 60% of the height, centred.
        val bw = w * 0.8f; val bh = h * 0.6f
        r.set((w - bw) / 2, (h - bh) / 2, (w + bw) / 2, (h + bh) / 2)
        cv.drawRoundRect(r, s * 0.05f, s * 0.05f, p)
        tp.color = Color.rgb(40, 40, 80); tp.textSize = s * 0.2f
        // Shrinks in 10% steps until the word fits 90% of the card width or the size reaches 20
        // px; at s = 1000 it starts at 200 px.
        while (tp.measureText(card.first) > bw * 0.9f && tp.textSize > 20f) tp.textSize *= 0.9f
        // Both lines are centred horizontally, and the word's baseline sits at the view's vertical
        // centre.
        cv.drawText(card.first, (w - tp.measureText(card.first)) / 2, h / 2f, tp)
        if (card.second.isNotEmpty()) {
            tp.textSize = s * 0.07f; tp.color = Color.rgb(90, 90, 120)
            // The same fitting loop as above, with a 14 px floor.
            while (tp.measureText(card.second) > bw * 0.9f && tp.textSize > 14f) tp.textSize *= 0.9f
            cv.drawText(card.second, (w - tp.measureText(card.second)) / 2, h / 2f + s * 0.12f, tp)
        }
    }

    /** Vùng bấm bí mật = góc trên-trái. */
    fun inSecretCorner(x: Float, y: Float) = x < width * 0.12f && y < height * 0.15f
}
