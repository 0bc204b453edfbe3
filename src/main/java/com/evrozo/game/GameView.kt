/*
 * Runs two motion-controlled mini games in one full-screen custom View: catching falling balls
 * with tracked hands, and steering a whale under falling rings with the body center. onPose maps
 * each pose result from camera-image coordinates into view coordinates and sets smoothing targets.
 * Each onDraw computes a clamped frame delta and calls update, which advances the MENU → READY →
 * COUNTDOWN → PLAYING → RESULT state machine, the physics, the particles and the popups; onDraw
 * then paints the layers for the current state and schedules the next frame. Hover holds and
 * raised-hands holds fill progress values that trigger transitions, and taps give a second way in.
 * Best scores persist per mode, and the shared paints, path and rect are reused scratch objects,
 * so every draw helper sets its own colors and sizes first.
 */
package com.evrozo.game

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * 跳啊跳：体感小游戏视图。菜单里用手悬停选择“接球乐园”（双手接住飞落的球）
 * 或“小鲸鱼套圈”（左右走动让小鲸鱼套住圈圈）。
 */
class GameView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * The flow runs MENU → READY (by selectMode) → COUNTDOWN → PLAYING → RESULT, and READY or
     * RESULT may go back to COUNTDOWN or to MENU.
     */
    private enum class State { MENU, READY, COUNTDOWN, PLAYING, RESULT }
    /**
     * The entry order matters: each ordinal indexes bestScores, cardRects and menuHold, and entry
     * 0 gets the left menu card while entry 1 gets the right one.
     */
    private enum class Mode(val title: String, val bestKey: String) {
        CATCH("接球乐园", "best"),
        WHALE("小鲸鱼套圈", "best_whale");
    }

    /**
     * Every play call below goes through ?. so the game runs silently while this is unset.
     */
    var sound: SoundFx? = null

    /** 非空时在屏幕中间显示的提示横幅。 */
    var statusMessage: String? = null
        set(value) { field = value; invalidate() }

    /** 为 true 时把姿态坐标左右镜像。 */
    var mirror: Boolean = true

    /**
     * Current screen of the state machine; only the transition methods below assign it.
     */
    private var state = State.MENU
    private var mode = Mode.CATCH
    /**
     * Seconds since the last transition, reset to 0 by each transition method; the 1.2 s
     * back-button and 2.5 s restart thresholds are measured from it.
     */
    private var stateTime = 0f
    /**
     * Seconds since the view started drawing; it is never reset, so idle animations such as
     * bobbing and twinkling keep a continuous phase across state changes.
     */
    private var clock = 0f
    /**
     * The three lists are mutated only on the UI thread inside update and the spawn helpers, and
     * removal always goes through an iterator.
     */
    private val balls = ArrayList<Ball>()
    private val particles = ArrayList<Particle>()
    private val popups = ArrayList<Popup>()

    // 手
    private class Hand(val color: Int, val thumbLeft: Boolean) {
        // x/y is the smoothed position that gets drawn and hit-tested; tx/ty is the latest mapped
        // pose target it eases toward.
        var x = 0f; var y = 0f; var tx = 0f; var ty = 0f
        var visible = false
        // Uptime in milliseconds of the last setTarget call; step hides the hand when it gets
        // stale.
        private var lastSeen = 0L
        // Catch feedback: set to 1 by onCatch, then decays to 0 over 0.25 s and enlarges the drawn
        // hand meanwhile.
        var pulse = 0f
        // A hidden hand snaps straight to the new target so it does not glide in from wherever it
        // was last seen.
        fun setTarget(nx: Float, ny: Float, now: Long) {
            if (!visible) { x = nx; y = ny }
            tx = nx; ty = ny; visible = true; lastSeen = now
        }
        // Hides the hand after 500 ms without a pose update. It closes the fraction min(1, dt·20)
        // of the gap each frame: at dt = 0.016 that is 32 % per frame, and at the capped dt of
        // 0.05 it snaps to the target.
        fun step(dt: Float, now: Long) {
            if (visible && now - lastSeen > 500) visible = false
            val f = minOf(1f, dt * 20f)
            x += (tx - x) * f
            y += (ty - y) * f
            pulse = (pulse - dt * 4f).coerceAtLeast(0f)
        }
    }
    /**
     * onPose feeds leftHand into index 0 and rightHand into index 1, and thumbLeft only decides on
     * which side drawHand puts the thumb.
     */
    private val hands = arrayOf(
        Hand(Color.parseColor("#FF5DA2"), true),   // 粉粉
        Hand(Color.parseColor("#36B9FF"), false),  // 蓝蓝
    )
    /**
     * 0 means no pose has arrived yet. Presence prompts accept poses up to 1500 ms old, while the
     * raised-hands start needs one under 500 ms old.
     */
    private var lastPoseAt = 0L
    /**
     * The raised-hands and person-visible flags come from the latest pose as given, with no
     * smoothing.
     */
    private var handsUp = false
    private var personVisible = false

    // 局计时
    private var timeLeft = ROUND_SECONDS
    /**
     * Seconds until the next spawn; it counts down in READY (demo objects) and in PLAYING.
     */
    private var spawnTimer = 0f

    // 游戏进行中的计数
    private var score = 0
    /**
     * Scored catches this round; it is shown on the result card, and every fifth one adds a cheer
     * popup.
     */
    private var caught = 0
    /**
     * Set by endRound when the score beats the stored best, and it selects the result card's
     * new-record line.
     */
    private var newRecord = false

    // 举手开始 / 悬停返回 的进度
    private var holdProgress = 0f
    /**
     * Hover progress from 0 to 1 on the back button; it fills in BACK_HOLD_SECONDS and drains at
     * 1.5 per second when no hand is over the button.
     */
    private var backHold = 0f
    /**
     * One rect per Mode, filled in onSizeChanged; they serve both the hover test and the tap test
     * in the menu.
     */
    private val cardRects = Mode.entries.map { RectF() }
    /**
     * Written by drawBackButton each time it draws, so update and onTouchEvent test against the
     * rect from the most recent drawn frame.
     */
    private val backRect = RectF()
    /**
     * -1 makes countdown step 0 differ on the first update, so the first beep plays at once.
     */
    private var countdownStep = -1
    /**
     * Integer second of the last final-seconds beep; startPlaying resets it to -1.
     */
    private var lastTimerBeep = -1

    // 圈圈（小鲸鱼套圈）
    private class Ring(
        var baseX: Float, var x: Float, var y: Float,
        val r: Float, val vy: Float, val color: Int, val gold: Boolean,
        val sway: Float, var phase: Float,
    ) {
        /**
         * Once caught, a ring stops falling and slides toward the whale; updateRings then removes
         * it and pushes its color onto whale.stack.
         */
        var caught = false
        /**
         * Neck position index for the slide target: the stack size plus the number of earlier
         * rings still sliding.
         */
        var slot = 0        // 接住时在鲸鱼脖子上的位置
        /**
         * Advances by 4 per second, so the slide takes 0.25 s.
         */
        var slide = 0f      // 0→1 从半空滑到脖子上

        // 椭圆立绘：周期晃动一个不大的高宽比
        fun aspect() = 0.42f + 0.14f * sin(phase * 1.3f)
        /**
         * Position at the moment of the catch, used as the start point of the slide animation in
         * drawWhaleScene.
         */
        var startX = 0f
        var startY = 0f
    }

    // 小鲸鱼套圈
    private val rings = ArrayList<Ring>()

    // 装饰（彩旗 / 草地 随屏幕尺寸缓存）
    private val buntingPaths = ArrayList<Pair<Path, Int>>()
    /**
     * Built in buildDecorations for the current size and redrawn each frame without rebuilding.
     */
    private val grassPath = Path()
    /**
     * Null until the first onSizeChanged; buildDecorations replaces it on every resize.
     */
    private var skyShader: Shader? = null

    /**
     * Private preferences file holding one best score per Mode under Mode.bestKey.
     */
    private val prefs = context.getSharedPreferences("evrozo", Context.MODE_PRIVATE)
    /**
     * Read once at construction and then kept in memory, so reads never touch prefs again.
     */
    private val bestScores = IntArray(Mode.entries.size) { prefs.getInt(Mode.entries[it].bestKey, 0) }
    private fun getBestScore() = bestScores[mode.ordinal]
    /**
     * Updates the cache and writes through with apply(), which commits in the background without
     * blocking the draw loop.
     */
    private fun setBestScore(v: Int) {
        bestScores[mode.ordinal] = v
        prefs.edit().putInt(mode.bestKey, v).apply()
    }

    // 复用的画笔 / 临时对象（避免分配）
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Round caps and joins keep the hand, bunting and arc outlines soft.
     */
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    /**
     * Centered by default; drawHud switches it to LEFT for the score and restores CENTER
     * afterwards, because every text draw shares this paint.
     */
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; isFakeBoldText = true
        typeface = Typeface.DEFAULT_BOLD
    }
    /**
     * The white outline pass: outlinedText and drawStartPrompt draw the same string with this
     * paint first and then with text on top.
     */
    private val textStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; isFakeBoldText = true
        typeface = Typeface.DEFAULT_BOLD
        style = Paint.Style.STROKE; strokeJoin = Paint.Join.ROUND
        color = Color.WHITE
    }
    /**
     * Scratch geometry shared by starPath, heartPath and the clip paths; each user resets it
     * before building, so nothing may keep a reference across calls.
     */
    private val tmpPath = Path()
    private val tmpRect = RectF()
    /**
     * 0 marks "no previous frame", which makes the first frame's dt 0.
     */
    private var lastFrameNs = 0L

    /**
     * Drops results while the view is not laid out or the image size is zero, which also keeps the
     * scale from dividing by zero. The scale is the larger of the two ratios, so the image covers
     * the view and is cropped on one axis. For a 1920×1080 view and a 640×480 image: scale =
     * max(3, 2.25) = 3, the scaled image is 1920×1440, offX = 0 and offY = -180, so image point
     * (320, 240) maps to (960, 540).
     */
    fun onPose(r: PoseResult) {
        if (width == 0 || height == 0 || r.imageWidth == 0 || r.imageHeight == 0) return
        val now = SystemClock.uptimeMillis()
        lastPoseAt = now
        handsUp = r.handsUp
        personVisible = r.personVisible
        val scale = max(width.toFloat() / r.imageWidth, height.toFloat() / r.imageHeight)
        val offX = (width - r.imageWidth * scale) / 2f
        val offY = (height - r.imageHeight * scale) / 2f

        // A null point leaves the hand untouched; step then hides it once 500 ms pass without an
        // update.
        fun update(h: Hand, p: PointF?) {
            p ?: return
            var nx = p.x * scale + offX
            // Mirroring flips the already mapped x across the view width.
            if (mirror) nx = width - nx
            h.setTarget(nx, p.y * scale + offY, now)
        }
        update(hands[0], r.leftHand)
        update(hands[1], r.rightHand)

        // 小鲸鱼跟着身体中心走
        r.bodyCenter?.let { b ->
            var nx = b.x * scale + offX
            if (mirror) nx = width - nx
            // Only x is tracked for the whale; Whale.step computes its y from the view height.
            whale.setTarget(nx, now)
        }
    }

    /**
     * Acts only on ACTION_UP and returns true on every path, so the view keeps receiving the whole
     * gesture. In MENU a tap on a card selects that mode. In READY, or in RESULT after 1.2 s (the
     * same window in which the back button is drawn), a tap on backRect returns to the menu and a
     * tap anywhere else starts the countdown. Taps in other states are consumed and ignored.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // 抬起时触发
        if (event.action == MotionEvent.ACTION_UP) {
            val x = event.x; val y = event.y
            if (state == State.MENU) {
                val idx = cardRects.indexOfFirst { it.contains(x, y) }
                if (idx >= 0) selectMode(Mode.entries[idx])
                return true
            }
            if (state == State.READY || (state == State.RESULT && stateTime > 1.2f)) {
                if (backRect.contains(x, y)) goMenu() else startCountdown()
            }
        }
        return true
    }

    /** 系统返回：true 表示已处理（回到菜单）。 */
    fun onBack(): Boolean {
        // Returning false in MENU leaves the system back action to the caller.
        if (state == State.MENU) return false
        goMenu()
        return true
    }

    /**
     * Two cards sit side by side with a gap of 4 % of the width around the center, each min(0.36w,
     * 0.66h) wide and 0.48h tall, starting at 0.37h. At 1920×1080: card width = min(691.2, 712.8)
     * = 691.2 and the gap is 76.8, so the left card spans x 230.4–921.6 and the right one x
     * 998.4–1689.6, both from y 399.6 to 918.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        buildDecorations(w.toFloat(), h.toFloat())
        val cardW = min(w * 0.36f, h * 0.66f)
        val cardTop = h * 0.37f
        cardRects[0].set(w / 2f - w * 0.04f / 2 - cardW, cardTop,
            w / 2f - w * 0.04f / 2, cardTop + h * 0.48f)
        cardRects[1].set(w / 2f + w * 0.04f / 2, cardTop,
            w / 2f + w * 0.04f / 2 + cardW, cardTop + h * 0.48f)
        // The menu demo ball is recreated at each resize because its radius depends on the height;
        // drawMenuCards repositions it every frame.
        menuBall = Ball(0f, 0f, 0f, h * 0.065f, 0f, PALETTE[0], false, 0f, 0f)
    }

    /**
     * Null until the first layout; drawMenuCards skips the ball while it is null.
     */
    private var menuBall: Ball? = null

    /**
     * dt is in seconds, capped at 0.05, so a stalled frame advances the game by at most 50 ms, and
     * the first frame advances it by 0. update runs before any drawing, so every layer shows this
     * frame's state. Layers go from back to front: sky and bunting, menu cards, whale scene,
     * balls, hands, particles, popups, the state overlay, the back button, the no-person hint, and
     * last the status banner.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val now = System.nanoTime()
        val dt = if (lastFrameNs == 0L) 0f else minOf(0.05f, (now - lastFrameNs) / 1_000_000_000f)
        lastFrameNs = now

        update(dt)

        // 小鲸鱼局不画草地，改画海景
        val whaleScene = mode == Mode.WHALE && state != State.MENU
        // Grass is drawn only outside the whale scene.
        drawDecorations(canvas, !whaleScene)
        if (state == State.MENU) drawMenuCards(canvas)
        if (whaleScene) drawWhaleScene(canvas)
        for (b in balls) drawBall(canvas, b)
        // During the whale countdown and play the hands are hidden, since only the whale is
        // steered then; in READY and RESULT they stay visible so the player can aim at the back
        // button.
        if (!whaleScene || state == State.READY || state == State.RESULT) {
            for (h in hands) if (h.visible) drawHand(canvas, h)
        }
        drawParticles(canvas)
        drawPopups(canvas)

        when (state) {
            State.MENU -> drawMenu(canvas)
            State.READY -> drawReady(canvas)
            State.COUNTDOWN -> drawCountdown(canvas)
            State.PLAYING -> drawHud(canvas)
            State.RESULT -> drawResult(canvas)
        }

        // Same visibility rule as the tap and hover tests, so the back button can only be used
        // while it is on screen.
        if (state == State.READY || (state == State.RESULT && stateTime > 1.2f)) drawBackButton(canvas)
        drawNoPersonHint(canvas)
        statusMessage?.let { drawBanner(canvas, it, height * 0.5f, Color.parseColor("#FF6B6B")) }

        // Requests the next frame, which keeps the game loop running for as long as the view is
        // drawn.
        postInvalidateOnAnimation()
    }

    // ---- 更新 ----

    private fun update(dt: Float) {
        // Both timers advance before any transition; a transition later in this call resets
        // stateTime to 0 mid-frame.
        stateTime += dt
        clock += dt
        val now = SystemClock.uptimeMillis()
        val w = width.toFloat()
        val h = height.toFloat()

        // 手的平滑
        for (hand in hands) hand.step(dt, now)

        // 小鲸鱼平滑跟随 + 漂浮
        whale.step(dt, now, w, h, clock)

        // Hands and the whale above are stepped in every state, so they are already smoothed when
        // play begins.
        when (state) {
            State.MENU -> updateMenu(dt)
            State.READY, State.RESULT -> {
                // In READY, raising hands counts at once; in RESULT it counts only after 2.5 s,
                // the moment drawResult shows the small restart prompt. The pose must also be
                // under 500 ms old. Progress fills in HOLD_SECONDS and drains at 1.5 per second:
                // 0.6 s of raised hands gives 0.5, and lowering them for 0.2 s leaves 0.2.
                val canStart = state == State.READY || stateTime > 2.5f
                if (canStart && handsUp && now - lastPoseAt < 500) {
                    holdProgress += dt / HOLD_SECONDS
                    if (holdProgress >= 1f) startCountdown()
                } else {
                    holdProgress = (holdProgress - dt * 1.5f).coerceAtLeast(0f)
                }
                // The back hover counts only while the button is drawn, and the rect is padded by
                // 3 % of the height to make it easier to hit. After goMenu the rest of update is
                // skipped for this frame.
                if (state == State.READY || stateTime > 1.2f) {
                    if (handOver(backRect, h * 0.03f)) {
                        backHold += dt / BACK_HOLD_SECONDS
                        if (backHold >= 1f) { goMenu(); return }
                    } else backHold = (backHold - dt * 1.5f).coerceAtLeast(0f)
                }
                // Demo objects: slow spawns with no gold chance, a ball every 1.6 s at 0.22
                // heights per second, or a ring every 2.6 s. Catching them gives feedback but no
                // points, because addScore ignores everything outside PLAYING.
                if (state == State.READY) {
                    spawnTimer -= dt
                    if (spawnTimer <= 0f) {
                        if (mode == Mode.CATCH) { spawnBall(0.22f, 0f); spawnTimer = 1.6f }
                        else { spawnRing(0.15f, 0f); spawnTimer = 2.6f }
                    }
                }
            }
            // Steps 0, 1 and 2 start at 0, 1 and 2 s and each beeps; step 3 at 3 s plays the go
            // sound. Play begins at 3.7 s, so the final label shows for 0.7 s.
            State.COUNTDOWN -> {
                val step = floor(stateTime).toInt()
                if (step != countdownStep) {
                    countdownStep = step
                    if (step < 3) sound?.playBeep() else if (step == 3) sound?.playGo()
                }
                if (stateTime >= 3.7f) startPlaying()
            }
            // sec truncates timeLeft, so within the last five seconds one beep plays as it enters
            // each of 4, 3, 2, 1 and 0, five beeps in all.
            State.PLAYING -> {
                timeLeft -= dt
                val sec = timeLeft.toInt()
                if (timeLeft < 5f && sec != lastTimerBeep && timeLeft > 0f) {
                    lastTimerBeep = sec
                    sound?.playBeep()
                }
                // 0 at the round start rising to 1 at the end; it ramps speed and spawn rate
                // linearly.
                val progress = 1f - (timeLeft / ROUND_SECONDS).coerceIn(0f, 1f)
                spawnTimer -= dt
                if (spawnTimer <= 0f) {
                    // ±20 % randomness on each spawn interval.
                    val jitter = 0.8f + Random.nextFloat() * 0.4f
                    if (mode == Mode.CATCH) {
                        // Ball speed rises from 0.26 to 0.48 heights per second while the interval
                        // drops from 1.25 to 0.55 s. At progress 0.5: speed 0.37 and interval 0.9
                        // s × jitter, with a 12 % gold chance throughout.
                        spawnBall(lerp(0.26f, 0.48f, progress), 0.12f)
                        spawnTimer = lerp(1.25f, 0.55f, progress) * jitter
                    } else {
                        // Rings ramp more gently: speed goes from 0.17 to 0.30 heights per second
                        // and the interval from 1.9 to 1.0 s.
                        spawnRing(lerp(0.17f, 0.30f, progress), 0.12f)
                        spawnTimer = lerp(1.9f, 1.0f, progress) * jitter
                    }
                }
                // Checked after this frame's spawn; endRound then clears the balls and rings that
                // were just spawned.
                if (timeLeft <= 0f) endRound()
            }
        }

        // Runs in every state so demo rings and the full-stack clear keep animating outside
        // PLAYING.
        updateRings(dt)

        // 球：物理
        val ballR = h * 0.075f
        // The catch radius is based on a nominal ball radius (7.5 % of the height), not the ball's
        // own. At h = 1080: ballR = 81 and catchRadius = 101.25, so a ball with r = 70 counts as
        // caught when a hand center is within 101.25 + 56 = 157.25 px.
        val catchRadius = ballR * 1.25f
        // An explicit iterator lets caught or fallen balls be removed while looping.
        val it = balls.iterator()
        while (it.hasNext()) {
            val b = it.next()
            b.phase += dt * 3f
            b.y += b.vy * dt
            // x swings sinusoidally around baseX by up to sway pixels.
            b.x = b.baseX + sin(b.phase) * b.sway

            // 命中手掌就得分
            val hit = hands.firstOrNull { hand ->
                hand.visible && hypot(hand.x - b.x, hand.y - b.y) < catchRadius + b.r * 0.8f
            }
            // The earlier hand in the array wins when both overlap. Catches happen in any state,
            // but only PLAYING scores them.
            if (hit != null) {
                onCatch(b, hit)
                it.remove()
                continue
            }
            // A ball is dropped only once its top edge passes the bottom of the view; the miss
            // sound plays only during play.
            if (b.y - b.r > height) {
                if (state == State.PLAYING) sound?.playMiss()
                it.remove()
            }
        }

        // 粒子 / 飘字
        val gravity = h * 1.4f
        val pit = particles.iterator()
        while (pit.hasNext()) {
            val p = pit.next()
            p.life -= dt
            // An expired particle is removed before integrating, so it is never moved or drawn
            // with zero or negative life.
            if (p.life <= 0f) { pit.remove(); continue }
            p.vy += gravity * dt
            p.x += p.vx * dt
            p.y += p.vy * dt
            p.rot += p.spin * dt
        }
        val pit2 = popups.iterator()
        while (pit2.hasNext()) {
            val p = pit2.next()
            p.life -= dt
            if (p.life <= 0f) { pit2.remove(); continue }
            // Popups drift up at 0.12 heights per second and do not get gravity.
            p.y -= h * 0.12f * dt
        }
    }

    // ---- 状态切换 ----

    private fun selectMode(m: Mode) {
        // Entered from the menu card hover or a tap; the first demo object appears 0.5 s later.
        mode = m
        state = State.READY
        stateTime = 0f
        holdProgress = 0f; backHold = 0f; spawnTimer = 0.5f
        clearObjects()
        sound?.playSelect()
    }

    /** 回到菜单。 */
    private fun goMenu() {
        // menuHold is cleared so a hand still resting on a card has to hover the full
        // MENU_HOLD_SECONDS again before it reselects.
        state = State.MENU
        stateTime = 0f
        holdProgress = 0f; backHold = 0f
        menuHold.fill(0f)
        clearObjects()
    }

    private fun clearObjects() {
        // Particles and popups are kept, so bursts and confetti finish playing across the
        // transition.
        balls.clear(); rings.clear(); whale.stack.clear()
    }

    // 主菜单：手悬停在游戏卡片上 → 选中
    private val menuHold = FloatArray(Mode.entries.size)

    /**
     * Returns right after a selection so no other card is checked in the same frame. A hover of
     * MENU_HOLD_SECONDS fills a card; moving away drains it at 1.5 per second.
     */
    private fun updateMenu(dt: Float) {
        for (i in cardRects.indices) {
            if (handOver(cardRects[i], 0f)) {
                menuHold[i] += dt / MENU_HOLD_SECONDS
                if (menuHold[i] >= 1f) { selectMode(Mode.entries[i]); return }
            } else menuHold[i] = (menuHold[i] - dt * 1.5f).coerceAtLeast(0f)
        }
    }

    /** 是否有手（可带像素边距）停在矩形里。 */
    private fun handOver(r: RectF, pad: Float) = hands.any {
        // Inclusive bounds grown by pad on all four sides, counting only visible hands.
        it.visible && it.x >= r.left - pad && it.x <= r.right + pad &&
            it.y >= r.top - pad && it.y <= r.bottom + pad
    }

    private fun startCountdown() {
        // countdownStep is set to -1 so update plays the first beep on its next pass.
        state = State.COUNTDOWN; stateTime = 0f; countdownStep = -1
        holdProgress = 0f; backHold = 0f
        clearObjects()
    }

    /**
     * Resets the score, the catch count and the clock, and the first real spawn follows 0.3 s
     * later.
     */
    private fun startPlaying() {
        state = State.PLAYING
        stateTime = 0f
        score = 0; caught = 0; timeLeft = ROUND_SECONDS
        spawnTimer = 0.3f
        lastTimerBeep = -1
        clearObjects()
    }

    /**
     * Stars are 1 below the two-star threshold, then 2 or 3. Catch needs 20 or 40 points and Whale
     * needs 12 or 25, so a Catch score of 35 earns 2 stars and a Whale score of 25 earns 3. A
     * record needs a strictly higher score, so tying the best does not count.
     */
    private fun endRound() {
        state = State.RESULT
        stateTime = 0f
        holdProgress = 0f; backHold = 0f
        clearObjects()
        // 评星：两种玩法门槛不同
        val (two, three) = if (mode == Mode.CATCH) 20 to 40 else 12 to 25
        resultStars = when {
            score >= three -> 3
            score >= two -> 2
            else -> 1
        }
        newRecord = score > getBestScore()
        if (newRecord) setBestScore(score)
        sound?.playEnd()
        // 礼花
        repeat(90) {
            // Confetti starts up to 0.3 heights above the top with a downward or sideways push and
            // lives 2.2–3.4 s; maxLife is 3.4, so the shorter-lived pieces start partly through
            // their fade curve.
            particles.add(Particle(
                x = Random.nextFloat() * width,
                y = -Random.nextFloat() * height * 0.3f,
                vx = (Random.nextFloat() - 0.5f) * height * 0.3f,
                vy = Random.nextFloat() * height * 0.3f,
                life = 2.2f + Random.nextFloat() * 1.2f, maxLife = 3.4f,
                size = height * (0.008f + Random.nextFloat() * 0.01f),
                color = PALETTE[Random.nextInt(PALETTE.size)],
                star = Random.nextFloat() < 0.35f,
                spin = (Random.nextFloat() - 0.5f) * 600f,
            ))
        }
    }

    // ---- 生成 ----

    private fun spawnBall(speed: Float, goldChance: Float) {
        // Skipped before layout. Gold balls are slightly smaller (6 % of the height against 6.5 %)
        // and both get a 0.9–1.15 size factor. x stays inside 12 % side margins, and y = -r starts
        // the ball just above the top edge.
        val h = height.toFloat(); val w = width.toFloat()
        if (w == 0f) return
        val gold = Random.nextFloat() < goldChance
        val r = h * (if (gold) 0.06f else 0.065f) * (0.9f + Random.nextFloat() * 0.25f)
        val margin = w * 0.12f
        val x = margin + Random.nextFloat() * (w - margin * 2)
        balls.add(Ball(
            baseX = x, x = x, y = -r,
            r = r, vy = h * speed * (0.85f + Random.nextFloat() * 0.3f),
            color = if (gold) Color.parseColor("#FFD43B") else PALETTE[Random.nextInt(PALETTE.size)],
            star = gold,
            sway = w * 0.015f * Random.nextFloat(),
            phase = Random.nextFloat() * 6f,
        ))
    }

    /**
     * A gold (star) ball is worth 3 points and gets a larger burst of 24 particles, against 14 for
     * a normal ball.
     */
    private fun onCatch(b: Ball, hand: Hand) {
        val pts = if (b.star) 3 else 1
        hand.pulse = 1f
        addScore(pts, b.x, b.y - b.r, if (b.star) Color.parseColor("#FFB800") else b.color)
        if (b.star) sound?.playStar() else sound?.playCatch()
        burst(b.x, b.y, if (b.star) 24 else 14, b.color, b.star)
    }

    private val CHEERS = arrayOf("太棒了！", "好厉害！", "接得好！", "真快！", "继续加油！", "超级棒！")

    /**
     * Leaves the count untouched outside PLAYING, which keeps demo catches in READY from scoring.
     */
    private fun addScore(pts: Int, x: Float, y: Float, color: Int) {
        if (state != State.PLAYING) return   // 只在游戏局内计分
        score += pts
        caught++
        popups.add(Popup("+$pts", x, y, color, height * 0.07f))
        // 每接到 5 个飘一句鼓励语
        if (caught % 5 == 0) {
            popups.add(Popup(CHEERS[Random.nextInt(CHEERS.size)], width / 2f, height * 0.30f,
                PALETTE[Random.nextInt(PALETTE.size)], height * 0.11f, 1.3f))
        }
    }

    /**
     * Each of n particles gets a random direction and a speed of 0.25–0.75 heights per second,
     * plus an upward kick of 0.3 heights per second that gravity in update later pulls back down.
     */
    private fun burst(x: Float, y: Float, n: Int, color: Int, star: Boolean) {
        repeat(n) {
            val a = Random.nextFloat() * Math.PI.toFloat() * 2f
            val sp = height * (0.25f + Random.nextFloat() * 0.5f)
            particles.add(Particle(
                x = x, y = y,
                vx = cos(a) * sp, vy = sin(a) * sp - height * 0.3f,
                life = 0.6f + Random.nextFloat() * 0.5f, maxLife = 1.1f,
                size = height * (0.008f + Random.nextFloat() * 0.012f),
                color = if (Random.nextBoolean()) color else PALETTE[Random.nextInt(PALETTE.size)],
                star = star || Random.nextFloat() < 0.3f,
                spin = (Random.nextFloat() - 0.5f) * 720f,
            ))
        }
    }

    // ---- 小鲸鱼套圈 ----

    private class Whale {
        /**
         * x = -1 is the "not yet placed" marker; the first step with a known width centers the
         * whale.
         */
        var x = -1f; var y = 0f; private var tx = -1f
        /**
         * Eases toward ±1 instead of flipping, so turning around animates through narrow widths.
         */
        var facing = 1f                 // 平滑朝向（翻面非跳变）
        private var faceTarget = 1f
        var tilt = 0f                   // 倾斜（degree）
        /**
         * Ring colors pushed by updateRings as slides finish, with index 0 at the bottom.
         */
        val stack = ArrayList<Int>()    // 脖子上的圈圈颜色，底→顶
        private var lastSeen = 0L
        var visible = false
        var pulse = 0f
        /**
         * Positive while a full stack waits to be cleared; updateRings counts it down.
         */
        var fullTimer = 0f              // 套满 5 个后清空前的等待

        /**
         * Sets only the target; y is computed in step.
         */
        fun setTarget(nx: Float, now: Long) { tx = nx; visible = true; lastSeen = now }

        /**
         * Hides the whale after 1000 ms without a body-center update. x eases at the factor min(1,
         * dt·7) and is clamped to 10–90 % of the width, and vx is measured after the clamp. The
         * facing target changes only above 4 % of the width per second (76.8 px/s at 1920 wide).
         * The tilt target is -vx/w·30 degrees, clamped to ±14: moving right at half a width per
         * second gives -15, clamped to -14.
         */
        fun step(dt: Float, now: Long, w: Float, h: Float, t: Float) {
            if (w == 0f) return
            if (x < 0f) { x = w / 2f; tx = x }
            if (visible && now - lastSeen > 1000) visible = false
            val prev = x
            x += (tx - x) * minOf(1f, dt * 7f)
            x = x.coerceIn(w * 0.1f, w * 0.9f)
            val vx = if (dt > 0f) (x - prev) / dt else 0f
            // 朝向：只有真动了才转身（回中不跳），带平滑
            if (vx > w * 0.04f) faceTarget = 1f
            else if (vx < -w * 0.04f) faceTarget = -1f
            facing += (faceTarget - facing) * minOf(1f, dt * 10f)
            // 倾斜：跟着横向速度晃
            val targetTilt = (-vx / w * 30f).coerceIn(-14f, 14f)
            tilt += (targetTilt - tilt) * minOf(1f, dt * 6f)
            // 浮在海面：轻轻上下摆
            y = h * 0.82f + sin(t * 2.2f) * h * 0.006f
            pulse = (pulse - dt * 4f).coerceAtLeast(0f)
        }

        /** 水平缩放符（-1~1）：负值翻面。 */
        fun flipScale(): Float {
            val s = abs(facing)
            return if (s < 0.2f) (if (facing < 0f) -0.2f else 0.2f) else facing
        }
    }

    private val whale = Whale()
    private val whaleArt = WhaleArt()

    /**
     * Fixed two-ring stack shown on the whale menu card.
     */
    private val MENU_STACK = listOf(RING_COLORS[0], RING_COLORS[3])   // 菜单卡片示意堆

    /**
     * Both sizes are computed from the current height on every access instead of being cached.
     */
    private val RING_RADIUS get() = height * RING_R
    private val WHALE_SIZE get() = height * WHALE_H

    /**
     * Skipped before layout. Rings share one radius and spawn within 12–88 % of the width, with a
     * sideways sway of up to 2 % of the width.
     */
    private fun spawnRing(speed: Float, goldChance: Float) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w == 0f) return
        val gold = Random.nextFloat() < goldChance
        val r = RING_RADIUS
        val x = w * 0.12f + Random.nextFloat() * w * 0.76f
        rings.add(Ring(
            baseX = x, x = x, y = -r, r = r,
            vy = h * speed * (0.85f + Random.nextFloat() * 0.3f),
            color = if (gold) Color.parseColor("#FFC93C") else RING_COLORS[Random.nextInt(RING_COLORS.size)],
            gold = gold,
            sway = w * 0.02f * Random.nextFloat(),
            phase = Random.nextFloat() * 6f,
        ))
    }

    /**
     * Returns early only when no rings remain and no full-stack clear is pending. The catch band
     * runs from 1.6 to 0.2 whale sizes above whale.y. At h = 1080: whaleSize = 102.6 and whale.y ≈
     * 885.6, so hitTop ≈ 721.4 and hitBottom ≈ 865.1. A ring with r = 81 is caught for y between
     * 689 and 865.1 while within 68.85 + 41.04 ≈ 109.9 px of the whale horizontally.
     */
    private fun updateRings(dt: Float) {
        if (rings.isEmpty() && whale.fullTimer <= 0f) return
        val h = height.toFloat()
        val whaleSize = WHALE_SIZE
        // 命中带：头顶偏上一段的水平带
        val hitTop = whale.y - whaleSize * 1.6f
        val hitBottom = whale.y - whaleSize * 0.2f
        // A ring sinking past this fraction of the height, taken from WhaleArt.FRONT_SEA, counts
        // as a miss.
        val land = h * WhaleArt.FRONT_SEA   // 落水线（水面上）
        val it = rings.iterator()
        // Counts caught rings still sliding, so each one aims above the stack and above rings
        // ahead of it in the list. With 2 stacked and 2 sliding, the slides target slots 2 and 3.
        var slot = 0
        while (it.hasNext()) {
            val r = it.next()
            if (r.caught) {
                r.slot = whale.stack.size + slot
                // When the slide completes, the ring leaves the list and its color joins the
                // stack.
                r.slide += dt * 4f
                if (r.slide >= 1f) {
                    it.remove()
                    whale.stack.add(r.color)
                    // Five stacked rings start a 0.45 s wait, after which those five leave the stack
                    // with a celebration; a ring landing meanwhile stays for the next stack.
                    if (whale.stack.size >= WhaleArt.STACK_MAX) whale.fullTimer = 0.45f
                    continue
                }
                slot++
                continue
            }
            // Falling rings sway more slowly than balls, with the phase advancing 2.5 per second.
            r.phase += dt * 2.5f
            r.y += r.vy * dt
            r.x = r.baseX + sin(r.phase) * r.sway
            if (r.y >= hitTop - r.r * 0.4f && r.y <= hitBottom &&
                abs(r.x - whale.x) < r.r * 0.85f + whaleSize * 0.4f
            ) {
                // Catching works in any state, but addScore awards points only in PLAYING; gold
                // rings give 3 points and a 20-particle burst.
                r.caught = true; r.startX = r.x; r.startY = r.y; r.slide = 0f
                whale.pulse = 1f
                val pts = if (r.gold) 3 else 1
                addScore(pts, r.x, r.y - r.r, if (r.gold) Color.parseColor("#FFB800") else r.color)
                if (r.gold) sound?.playStar() else sound?.playRing()
                burst(r.x, r.y, if (r.gold) 20 else 10, r.color, r.gold)
            } else if (r.y - r.r * 0.3f > land) {
                // The splash sits on the water line, not at the ring; the ring is removed once it
                // sinks 0.3r below that line.
                splash(r.x, land)
                if (state == State.PLAYING) sound?.playMiss()
                it.remove()
            }
        }
        // 满了：稍等后清空并庆祝
        if (whale.fullTimer > 0f) {
            // Removes up to STACK_MAX colors from the bottom; removeFirstOrNull tolerates a
            // shorter stack, and rings that landed during the wait stay on top.
            whale.fullTimer -= dt
            if (whale.fullTimer <= 0f) {
                repeat(WhaleArt.STACK_MAX) { whale.stack.removeFirstOrNull() }
                burst(whale.x, whale.y + WhaleArt.slotY(2) * whaleSize, 30,
                    PALETTE[Random.nextInt(PALETTE.size)], star = true)
                popups.add(Popup("套满啦！", whale.x, whale.y + WhaleArt.slotY(2) * whaleSize - whaleSize,
                    Color.parseColor("#3D8BFF"), height * 0.08f, 1.2f))
                sound?.playStar()
            }
        }
    }

    /**
     * 12 droplets aimed upward within ±0.8 rad of straight up (-π/2) at 0.25–0.6 heights per
     * second; update's gravity brings them back down.
     */
    private fun splash(x: Float, y: Float) {
        repeat(12) {
            val a = -Math.PI.toFloat() / 2 + (Random.nextFloat() - 0.5f) * 1.6f
            val sp = height * (0.25f + Random.nextFloat() * 0.35f)
            particles.add(Particle(
                x = x, y = y, vx = cos(a) * sp, vy = sin(a) * sp,
                life = 0.5f + Random.nextFloat() * 0.3f, maxLife = 0.8f,
                size = height * (0.008f + Random.nextFloat() * 0.008f),
                color = Color.parseColor("#BDE8FF"), star = false,
                spin = 0f,
            ))
        }
    }

    // ---- 绘制 ----

    private fun buildDecorations(w: Float, h: Float) {
        // Bunting is two strings of 9 triangles, one across each half of the width, hung on a sine
        // sag that is 0 at the ends and 6 % of the height in the middle. Each triangle is inset 8
        // % of its segment on both sides and points 7.5 % of the height below the string, and the
        // second row's colors are offset by 3.
        buntingPaths.clear()
        // 彩旗绳
        val flags = 9
        for (row in 0 until 2) {
            val sagTop = h * 0.06f
            val offY = h * 0.01f
            var x = row * w / 2f
            val segW = (w / 2f) / flags
            for (i in 0 until flags) {
                val y1 = offY + sin(Math.PI * i / flags).toFloat() * sagTop
                val y2 = offY + sin(Math.PI * (i + 1) / flags).toFloat() * sagTop
                val path = Path().apply {
                    moveTo(x + 0.08f * segW, y1)
                    lineTo(x + segW - 0.08f * segW, y2)
                    lineTo(x + segW / 2f, (y1 + y2) / 2f + h * 0.075f)
                    close()
                }
                val color = PALETTE[(i + row * 3) % PALETTE.size]
                buntingPaths.add(path to color)
                x += segW
            }
        }
        // 草地
        grassPath.reset()
        // Grass is 7 quadratic humps across the width, with control heights alternating 0.86h and
        // 0.89h over a 0.93h baseline, closed along the bottom edge.
        grassPath.moveTo(0f, h)
        grassPath.lineTo(0f, h * 0.93f)
        var gx = 0f
        val n = 7
        for (i in 0 until n) {
            val nx = gx + w / n
            val cy = h * (if (i % 2 == 0) 0.86f else 0.89f)
            grassPath.quadTo((gx + nx) / 2f, cy, nx, h * 0.93f)
            gx = nx
        }
        grassPath.lineTo(w, h)
        grassPath.close()
        // 天空渐变
        skyShader = LinearGradient(
            0f, 0f, 0f, h * 0.25f,
            Color.argb(120, 143, 211, 255), Color.TRANSPARENT, Shader.TileMode.CLAMP,
        )
    }

    /**
     * The sky gradient covers the top 25 %. Flags are filled and then outlined in white, and
     * withGrass = false stops drawing after the bunting.
     */
    private fun drawDecorations(c: Canvas, withGrass: Boolean) {
        val h = height.toFloat()
        // 天空
        fill.shader = skyShader
        c.drawRect(0f, 0f, width.toFloat(), h * 0.25f, fill)
        fill.shader = null
        // 彩旗
        stroke.color = Color.WHITE
        stroke.strokeWidth = h * 0.006f
        for ((path, color) in buntingPaths) {
            fill.color = color; c.drawPath(path, fill); c.drawPath(path, stroke)
        }
        if (!withGrass) return
        // 草地
        fill.color = Color.argb(215, 107, 203, 119)
        c.drawPath(grassPath, fill)
        stroke.color = Color.argb(255, 76, 175, 90)
        stroke.strokeWidth = h * 0.008f
        c.drawPath(grassPath, stroke)
        // 草地上的小花
        for (i in 0 until 8) {
            val fx = width * (0.06f + i * 0.125f)
            drawFlower(c, fx, h * 0.955f, h * 0.018f, PALETTE[i % PALETTE.size])
        }
    }

    /**
     * Five petals every 72° around the center, then a yellow disc over them.
     */
    private fun drawFlower(c: Canvas, x: Float, y: Float, r: Float, color: Int) {
        fill.color = color
        for (i in 0 until 5) {
            val a = Math.toRadians((i * 72f).toDouble())
            c.drawCircle(x + cos(a).toFloat() * r, y + sin(a).toFloat() * r, r * 0.75f, fill)
        }
        fill.color = Color.parseColor("#FFE066")
        c.drawCircle(x, y, r * 0.6f, fill)
    }

    /**
     * A catch pulse enlarges the whale by up to 8 %. drawSea is called twice, with false before
     * the whale and the sliding rings and with true after them; falling rings are drawn after both
     * calls.
     */
    private fun drawWhaleScene(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val size = WHALE_SIZE * (1f + whale.pulse * 0.08f)
        val stackR = RING_RADIUS * STACK_RING_SCALE
        whaleArt.drawSea(c, w, h, clock, false)
        whaleArt.drawWhale(c, whale.x, whale.y, size, whale.flipScale(), whale.tilt, clock,
            whale.stack, stackR)
        // 飞往脖子的圈圈
        for (r in rings) {
            if (!r.caught) continue
            val p = r.slide.coerceIn(0f, 1f)
            // Ease-out curve 1 - (1 - p)²: at p = 0.5, e = 0.75, so the ring covers most of the
            // distance early. Position, radius and aspect all blend toward the stacked values, and
            // the target uses the unpulsed WHALE_SIZE.
            val e = 1f - (1f - p) * (1f - p)
            val tx = whale.x
            val ty = whale.y + WhaleArt.slotY(r.slot) * WHALE_SIZE
            val xx = lerp(r.startX, tx, e)
            val yy = lerp(r.startY, ty, e)
            val rr = lerp(r.r, stackR, e)
            whaleArt.drawRing(c, xx, yy, rr, lerp(r.aspect(), WhaleArt.STACK_ASPECT, e), r.color)
        }
        whaleArt.drawSea(c, w, h, clock, true)
        // 飞来的圈圈（立绘，微微甩动）
        for (r in rings) {
            if (r.caught) continue
            // Tilts each falling ring by up to ±10° around its own center.
            val wob = sin(r.phase * 0.8f) * 10f
            c.save()
            c.rotate(wob, r.x, r.y)
            whaleArt.drawRing(c, r.x, r.y, r.r, r.aspect(), r.color)
            c.restore()
            if (r.gold) {
                // A gold ring's sparkle scales between 0.6 and 1.2 of its base size.
                val twinkle = 0.6f + 0.6f * abs(sin(clock * 6f + r.phase))
                fill.color = Color.WHITE
                starPath(tmpPath, r.x + r.r * 0.75f, r.y - r.r * 0.45f,
                    r.r * 0.32f * twinkle, r.r * 0.12f * twinkle)
                c.drawPath(tmpPath, fill)
            }
        }
    }

    /**
     * A card lifts by its hover progress (up to 1.5 % of the height) plus an idle bob of ±0.6 %,
     * phase-shifted per card. Hover fills the card from the bottom, clipped to the rounded shape,
     * and thickens its border. The preview drawings reuse the game's own drawBall, drawHand and
     * whaleArt calls at card positions.
     */
    private fun drawMenuCards(c: Canvas) {
        val h = height.toFloat()
        for ((i, mode) in Mode.entries.withIndex()) {
            val r = cardRects[i]
            val accent = Color.parseColor(if (mode == Mode.CATCH) "#FF5DA2" else "#3D8BFF")
            val p = menuHold[i].coerceIn(0f, 1f)
            val lift = p * h * 0.015f + sin(stateTime * 2f + i * 1.5f) * h * 0.006f
            c.save()
            c.translate(0f, -lift)
            val rad = h * 0.05f
            fill.color = Color.argb(238, 255, 255, 255)
            c.drawRoundRect(r, rad, rad, fill)
            if (p > 0f) {
                c.save()
                tmpPath.reset(); tmpPath.addRoundRect(r, rad, rad, Path.Direction.CW)
                c.clipPath(tmpPath)
                fill.color = Color.argb(90, Color.red(accent), Color.green(accent), Color.blue(accent))
                c.drawRect(r.left, r.bottom - r.height() * p, r.right, r.bottom, fill)
                c.restore()
            }
            stroke.color = accent
            stroke.strokeWidth = h * (0.012f + p * 0.008f)
            c.drawRoundRect(r, rad, rad, stroke)

            val cx = r.centerX()
            if (mode == Mode.CATCH) {
                menuBall?.let { b ->
                    b.x = cx; b.y = r.top + h * 0.1f; b.phase = stateTime * 3f
                    drawBall(c, b)
                }
                menuHand.x = cx; menuHand.y = r.top + h * 0.27f
                drawHand(c, menuHand)
            } else {
                whaleArt.drawWhale(c, cx, r.top + h * 0.26f, h * 0.075f, 1f, 0f, clock, MENU_STACK,
                    RING_RADIUS * 0.7f * STACK_RING_SCALE)
                whaleArt.drawRing(c, cx + sin(clock * 2f) * h * 0.01f, r.top + h * 0.06f,
                    h * 0.045f, 0.45f, RING_COLORS[2])
            }
            outlinedText(c, mode.title, cx, r.top + h * 0.405f, h * 0.065f, accent)
            // The best-score line is drawn only once a score above 0 exists.
            if (bestScores[i] > 0) {
                text.textSize = h * 0.035f
                text.color = Color.parseColor("#9A9AB0")
                c.drawText("最高分 ${bestScores[i]}", cx, r.top + h * 0.455f, text)
            }
            c.restore()
        }
    }

    /**
     * The title letters are spaced 1.05 × size apart and centered, each bouncing on its own phase.
     * The prompt changes once a visible person has produced a pose within the last 1500 ms.
     */
    private fun drawMenu(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val title = "跳啊跳"
        val size = h * 0.14f
        val gap = size * 1.05f
        val startX = w / 2f - (title.length - 1) * gap / 2f
        for ((i, ch) in title.withIndex()) {
            val wave = abs(sin(stateTime * 3f + i * 0.7f)) * h * 0.025f
            outlinedText(c, ch.toString(), startX + i * gap, h * 0.245f - wave, size,
                PALETTE[(i * 2) % PALETTE.size])
        }
        val present = lastPoseAt != 0L && now() - lastPoseAt <= 1500 && personVisible
        drawPill(c, if (present) "把小手放到想玩的游戏上～" else "请站到镜头前面，让我看到你哦～",
            w / 2f, h * 0.315f, h * 0.042f, Color.parseColor("#7B61FF"))
    }

    /**
     * Written by endRound and read by drawResult.
     */
    private var resultStars = 0

    /**
     * Ten vertices alternating outer and inner radius every 36°, starting straight up at -90°,
     * giving a five-point star.
     */
    private fun starPath(p: Path, cx: Float, cy: Float, outer: Float, inner: Float) {
        p.reset()
        for (i in 0 until 10) {
            val rr = if (i % 2 == 0) outer else inner
            val a = Math.toRadians((-90 + i * 36).toDouble())
            val x = cx + cos(a).toFloat() * rr
            val y = cy + sin(a).toFloat() * rr
            if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
        }
        p.close()
    }

    // ---- 球 ----

    private class Ball(
        var baseX: Float, var x: Float, var y: Float, val r: Float, val vy: Float,
        val color: Int, val star: Boolean, val sway: Float, var phase: Float,
    ) {
        /**
         * Built on the first shader call with the radius passed then, and reused for every later
         * frame.
         */
        private var cached: Shader? = null
        /**
         * The gradient is centered on the origin with its highlight up and to the left, so
         * drawBall must translate the canvas to the ball center first.
         */
        fun shader(r: Float): Shader = cached ?: RadialGradient(
            -r * 0.35f, -r * 0.4f, r * 1.5f,
            intArrayOf(blend(color, Color.WHITE, 0.55f), color, blend(color, Color.BLACK, 0.2f)),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP,
        ).also { cached = it }
    }

    /**
     * Preview hand for the menu card; it is never stepped, and drawHand does not check visible, so
     * it always draws.
     */
    private val menuHand = Hand(Color.parseColor("#36B9FF"), false)

    /**
     * The canvas is translated to the ball and rocked ±12° with the sway phase. Gold balls draw as
     * a star of 1.25r with a smaller face; the others draw as a circle.
     */
    private fun drawBall(c: Canvas, b: Ball) {
        val r = b.r
        c.save()
        c.translate(b.x, b.y)
        c.rotate(sin(b.phase) * 12f)
        if (b.star) {
            starPath(tmpPath, 0f, 0f, r * 1.25f, r * 0.62f)
            fill.shader = b.shader(r)
            c.drawPath(tmpPath, fill); fill.shader = null
            stroke.color = Color.WHITE; stroke.strokeWidth = r * 0.12f
            c.drawPath(tmpPath, stroke)
        } else {
            fill.shader = b.shader(r)
            c.drawCircle(0f, 0f, r, fill)
            fill.shader = null
            stroke.color = Color.WHITE; stroke.strokeWidth = r * 0.1f
            c.drawCircle(0f, 0f, r, stroke)
        }
        // 小表情
        drawFace(c, r * (if (b.star) 0.8f else 1f))
        c.restore()
    }

    /**
     * Coordinates are relative to the current canvas origin, which drawBall has moved to the ball
     * center.
     */
    private fun drawFace(c: Canvas, r: Float) {
        fill.color = Color.parseColor("#2B2B3A")
        c.drawCircle(-r * 0.32f, -r * 0.08f, r * 0.13f, fill)
        c.drawCircle(r * 0.32f, -r * 0.08f, r * 0.13f, fill)
        fill.color = Color.WHITE
        c.drawCircle(-r * 0.28f, -r * 0.13f, r * 0.05f, fill)
        c.drawCircle(r * 0.36f, -r * 0.13f, r * 0.05f, fill)
        // 腮红
        fill.color = Color.argb(140, 255, 160, 190)
        c.drawCircle(-r * 0.55f, r * 0.2f, r * 0.13f, fill)
        c.drawCircle(r * 0.55f, r * 0.2f, r * 0.13f, fill)
        // 嘴
        stroke.color = Color.parseColor("#2B2B3A"); stroke.strokeWidth = r * 0.09f
        tmpRect.set(-r * 0.28f, -r * 0.02f, r * 0.28f, r * 0.4f)
        c.drawArc(tmpRect, 20f, 140f, false, stroke)
    }

    /**
     * The base size is 7.5 % of the height, growing by 25 % and widening its halo during a catch
     * pulse. Each circle is stroked white and then filled, and the palm goes last so its outline
     * separates it from the finger bases.
     */
    private fun drawHand(c: Canvas, h: Hand) {
        val s = height * 0.075f * (1f + h.pulse * 0.25f)
        // 光晕
        fill.color = Color.argb(70, Color.red(h.color), Color.green(h.color), Color.blue(h.color))
        c.drawCircle(h.x, h.y, s * (1.45f + h.pulse * 0.4f), fill)
        stroke.color = Color.WHITE; stroke.strokeWidth = s * 0.12f
        fill.color = h.color
        // 四个手指
        val tips = floatArrayOf(-140f, -110f, -70f, -40f)
        for (a0 in tips) {
            val a = Math.toRadians(a0.toDouble())
            val tx = h.x + cos(a).toFloat() * s * 0.88f
            val ty = h.y + sin(a).toFloat() * s * 0.88f
            c.drawCircle(tx, ty, s * 0.30f, stroke)
            c.drawCircle(tx, ty, s * 0.30f, fill)
        }
        // 拇指
        val ta = Math.toRadians((if (h.thumbLeft) 195f else -15f).toDouble())
        val tx = h.x + cos(ta).toFloat() * s * 0.92f
        val ty = h.y + sin(ta).toFloat() * s * 0.92f
        c.drawCircle(tx, ty, s * 0.32f, stroke)
        c.drawCircle(tx, ty, s * 0.32f, fill)
        // 掌心
        c.drawCircle(h.x, h.y, s, stroke)
        c.drawCircle(h.x, h.y, s, fill)
        // 掌心爱心
        fill.color = Color.WHITE
        heartPath(tmpPath, h.x, h.y + s * 0.05f, s * 0.45f)
        c.drawPath(tmpPath, fill)
    }

    /**
     * Two mirrored cubic curves run from the bottom tip up to the top notch.
     */
    private fun heartPath(p: Path, cx: Float, cy: Float, s: Float) {
        p.reset()
        p.moveTo(cx, cy + s * 0.45f)
        p.cubicTo(cx - s * 1.0f, cy - s * 0.15f, cx - s * 0.45f, cy - s * 0.85f, cx, cy - s * 0.35f)
        p.cubicTo(cx + s * 0.45f, cy - s * 0.85f, cx + s * 1.0f, cy - s * 0.15f, cx, cy + s * 0.45f)
        p.close()
    }

    /**
     * Alpha stays full until half the life remains, then fades linearly: at a = 0.25 the alpha is
     * 127. fill.alpha is restored afterwards because fill is shared.
     */
    private fun drawParticles(c: Canvas) {
        for (p in particles) {
            val a = (p.life / p.maxLife).coerceIn(0f, 1f)
            fill.color = p.color
            fill.alpha = (255 * min(1f, a * 2f)).toInt()
            if (p.star) {
                c.save(); c.rotate(p.rot, p.x, p.y)
                starPath(tmpPath, p.x, p.y, p.size * 1.6f, p.size * 0.7f)
                c.drawPath(tmpPath, fill); c.restore()
            } else c.drawCircle(p.x, p.y, p.size, fill)
        }
        fill.alpha = 255
    }

    /**
     * A popup grows by up to 30 % while it fades, using the same half-life alpha curve as the
     * particles.
     */
    private fun drawPopups(c: Canvas) {
        for (p in popups) {
            val a = (p.life / p.maxLife).coerceIn(0f, 1f)
            val s = p.size * (1f + (1f - a) * 0.3f)
            outlinedText(c, p.text, p.x, p.y, s, p.color, alpha = min(1f, a * 2f))
        }
    }

    /**
     * The title is larger and lower than the menu's. The prompt first asks for a person, then for
     * visible hands, and only then for raised hands.
     */
    private fun drawReady(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val title = "跳啊跳"
        val size = h * 0.17f
        val gap = size * 1.05f
        val startX = w / 2f - (title.length - 1) * gap / 2f
        for ((i, ch) in title.withIndex()) {
            val wave = abs(sin(stateTime * 3f + i * 0.7f)) * h * 0.03f
            outlinedText(c, ch.toString(), startX + i * gap, h * 0.32f - wave, size,
                PALETTE[(i * 2) % PALETTE.size])
        }

        val isWhale = mode == Mode.WHALE
        drawPill(c, if (isWhale) "🐳 小鲸鱼套圈 · 左右走一走，用水柱套住圈圈" else "⭐ 接球乐园 ⭐",
            w / 2f, h * 0.43f,
            h * (if (isWhale) 0.05f else 0.06f), Color.parseColor("#FF8A3D"))

        val present = lastPoseAt != 0L && now() - lastPoseAt <= 1500 && personVisible
        val missing = !hands[0].visible && !hands[1].visible
        val prompt = when {
            !present -> "请站到镜头前面，让我看到你哦～"
            missing -> "往后退一点点，让我看到你的小手～"
            else -> "把两只手举过头顶，就开始游戏！"
        }

        // 开始提示：举手进度环 + 举手小人示意
        drawStartPrompt(c, prompt)

        if (getBestScore() > 0) {
            outlinedText(c, "最高分：${getBestScore()}", w / 2f, h * 0.95f, h * 0.045f,
                Color.parseColor("#7B61FF"))
        }
    }

    /**
     * The green arc starts at the top and sweeps clockwise in proportion to holdProgress. The
     * stick figure's arms bob on stateTime.
     */
    private fun drawStartPrompt(c: Canvas, prompt: String) {
        val w = width.toFloat(); val h = height.toFloat()
        val cy = h * 0.62f
        val r = h * 0.075f
        fill.color = Color.argb(200, 255, 255, 255)
        c.drawCircle(w / 2f, cy, r, fill)
        stroke.color = Color.argb(80, 0, 0, 0); stroke.strokeWidth = h * 0.014f
        c.drawCircle(w / 2f, cy, r, stroke)
        // 进度 = 举手时间
        if (holdProgress > 0f) {
            stroke.color = Color.parseColor("#4CC96B")
            tmpRect.set(w / 2f - r, cy - r, w / 2f + r, cy + r)
            c.drawArc(tmpRect, -90f, 360f * holdProgress.coerceIn(0f, 1f), false, stroke)
        }
        // 举手小人示意
        val hand = r * 0.55f
        val dip = sin(stateTime * 5f) * hand * 0.1f
        stroke.color = Color.parseColor("#5B5BD6"); stroke.strokeWidth = hand * 0.18f
        fill.color = Color.parseColor("#5B5BD6")
        c.drawCircle(w / 2f, cy - hand * 0.25f, hand * 0.28f, fill)
        c.drawLine(w / 2f, cy + hand * 0.05f, w / 2f, cy + hand * 0.7f, stroke)
        c.drawLine(w / 2f, cy + hand * 0.15f, w / 2f - hand * 0.6f, cy - hand * 0.75f + dip, stroke)
        c.drawLine(w / 2f, cy + hand * 0.15f, w / 2f + hand * 0.6f, cy - hand * 0.75f + dip, stroke)
        drawPill(c, prompt, w / 2f, cy + r + h * 0.07f, h * 0.05f, Color.parseColor("#5B5BD6"))

        text.textSize = h * 0.032f; text.color = Color.argb(230, 255, 255, 255)
        textStroke.textSize = text.textSize; textStroke.strokeWidth = text.textSize * 0.2f
        textStroke.color = Color.argb(160, 0, 0, 0)
        // The outline pass uses a translucent black stroke, and textStroke is set back to white at
        // the end because outlinedText and other callers expect it white.
        c.drawText("（大人也可以点一下屏幕）", w / 2f, cy + r + h * 0.135f, textStroke)
        c.drawText("（大人也可以点一下屏幕）", w / 2f, cy + r + h * 0.135f, text)
        textStroke.color = Color.WHITE
    }

    /**
     * The label reads 3, 2, 1 and then the start word for step 3. In each second it grows from 0.5
     * to 1 over the first 0.25 s and fades during the last third: at frac 0.8 the alpha is 0.6.
     * The tip pill shows only during the numbers, low on screen for Catch and high for Whale.
     */
    private fun drawCountdown(c: Canvas) {
        val step = floor(stateTime).toInt()
        val frac = stateTime - step
        val label = if (step < 3) "${3 - step}" else "开始！"
        val scale = if (frac < 0.25f) 0.5f + frac * 2f else 1f
        val color = PALETTE[(step * 2) % PALETTE.size]
        outlinedText(c, label, width / 2f, height * 0.6f, height * 0.32f * scale, color,
            alpha = min(1f, (1f - frac) * 3f))
        if (step < 3) {
            val tip = if (mode == Mode.CATCH) "准备好小手，接住掉下来的球！"
                else "左右走一走，让小鲸鱼套住圈圈！"
            drawPill(c, tip, width / 2f,
                height * (if (mode == Mode.CATCH) 0.82f else 0.25f), height * 0.05f,
                Color.parseColor("#FF5DA2"))
        }
    }

    /**
     * The score pill widens with the measured digit width. The timer arc shrinks with the
     * remaining time and turns red and pulses under 10 s. The number uses ceil, so 0.2 s left
     * shows 1, and anything below 0 shows 0.
     */
    private fun drawHud(c: Canvas) {
        val h = height.toFloat(); val w = width.toFloat()
        val pad = h * 0.04f
        val y = h * 0.1f
        val pillH = h * 0.12f
        // 分数药丸
        val scoreStr = "$score"
        text.textSize = pillH * 0.62f
        val pillW = pillH * 1.25f + text.measureText(scoreStr) + pillH * 0.4f
        tmpRect.set(pad, y, pad + pillW, y + pillH)
        fill.color = Color.argb(235, 255, 255, 255)
        c.drawRoundRect(tmpRect, pillH / 2f, pillH / 2f, fill)
        stroke.color = Color.parseColor("#FFB800"); stroke.strokeWidth = h * 0.008f
        c.drawRoundRect(tmpRect, pillH / 2f, pillH / 2f, stroke)
        fill.color = Color.parseColor("#FFC93C")
        starPath(tmpPath, pad + pillH * 0.6f, y + pillH / 2f, pillH * 0.36f, pillH * 0.17f)
        c.drawPath(tmpPath, fill)
        text.color = Color.parseColor("#FF6B3D"); text.textAlign = Paint.Align.LEFT
        c.drawText(scoreStr, pad + pillH * 1.1f, y + pillH * 0.72f, text)
        text.textAlign = Paint.Align.CENTER

        // 倒计时圆
        val cr = h * 0.075f
        val cx = w - pad - cr
        val cy = y + cr * 0.8f
        val urgent = timeLeft < 10f
        fill.color = Color.argb(235, 255, 255, 255)
        c.drawCircle(cx, cy, cr, fill)
        stroke.strokeWidth = h * 0.014f
        stroke.color = Color.argb(60, 0, 0, 0)
        c.drawCircle(cx, cy, cr * 0.88f, stroke)
        stroke.color = if (urgent) Color.parseColor("#FF5B5B") else Color.parseColor("#4CC96B")
        tmpRect.set(cx - cr * 0.88f, cy - cr * 0.88f, cx + cr * 0.88f, cy + cr * 0.88f)
        c.drawArc(tmpRect, -90f, 360f * (timeLeft / ROUND_SECONDS).coerceIn(0f, 1f), false, stroke)
        val pulse = if (urgent) 1f + abs(sin(stateTime * 6f)) * 0.15f else 1f
        text.textSize = cr * 0.85f * pulse
        text.color = if (urgent) Color.parseColor("#FF5B5B") else Color.parseColor("#3D8BFF")
        c.drawText(ceil(timeLeft).toInt().coerceAtLeast(0).toString(), cx, cy + text.textSize * 0.35f, text)
    }

    /**
     * a ramps from 0 to 1 over the first third of a second, fading the card in while it slides up
     * from 0.3h lower.
     */
    private fun drawResult(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val a = min(1f, stateTime * 3f)
        val pw = h * 1.1f
        val ph = h * 0.62f

        val cardTop = h * 0.12f + (1f - a) * h * 0.3f
        tmpRect.set(w / 2f - pw / 2f, cardTop, w / 2f + pw / 2f, cardTop + ph)
        fill.color = Color.argb((235 * a).toInt(), 255, 255, 255)
        c.drawRoundRect(tmpRect, h * 0.06f, h * 0.06f, fill)
        stroke.color = Color.parseColor("#FFB800"); stroke.strokeWidth = h * 0.012f
        c.drawRoundRect(tmpRect, h * 0.06f, h * 0.06f, stroke)

        // 标题
        outlinedText(c, "时间到！", w / 2f, cardTop + h * 0.12f, h * 0.1f,
            Color.parseColor("#FF5DA2"))

        // 三颗星：一颗颗蹦出来
        for (i in 0 until 3) {
            // Stars start at 0.4, 0.75 and 1.1 s and each grows over 0.25 s, with an overshoot
            // sin(πt)·0.3: at t = 0.5 the size is 0.3 + 0.35 + 0.3 = 0.95 of full, and at t = 1 it
            // is exactly full. Unearned stars are drawn grey at full size, and the middle one sits
            // slightly higher.
            val sx = w / 2f + (i - 1) * h * 0.20f
            val sy = cardTop + h * 0.27f - (if (i == 1) h * 0.03f else 0f)
            val delay = 0.4f + i * 0.35f
            val t = ((stateTime - delay) * 4f).coerceIn(0f, 1f)
            val filled = i < resultStars
            val rr = h * 0.085f * (if (filled) 0.3f + 0.7f * t + sin(Math.PI.toFloat() * t) * 0.3f else 1f)
            starPath(tmpPath, sx, sy, rr, rr * 0.48f)
            fill.color = if (filled && t > 0f) Color.parseColor("#FFC93C") else Color.parseColor("#E3E3EE")
            c.drawPath(tmpPath, fill)
            stroke.color = if (filled && t > 0f) Color.parseColor("#FF9F1C") else Color.parseColor("#C8C8D8")
            stroke.strokeWidth = h * 0.01f
            c.drawPath(tmpPath, stroke)
        }

        // 成绩
        text.textSize = h * 0.065f
        text.color = Color.parseColor("#3D8BFF")
        val what = if (mode == Mode.CATCH) "接到 $caught 个球" else "套中 $caught 个圈"
        c.drawText("$what · 得分 $score", w / 2f, cardTop + h * 0.46f, text)
        if (newRecord) {
            val beat = 1f + abs(sin(stateTime * 4f)) * 0.08f
            outlinedText(c, "🎉 新纪录！", w / 2f, cardTop + h * 0.56f, h * 0.06f * beat,
                Color.parseColor("#FF6B3D"))
        } else {
            text.textSize = h * 0.045f
            text.color = Color.parseColor("#9A9AB0")
            c.drawText("最高分：${getBestScore()}", w / 2f, cardTop + h * 0.555f, text)
        }

        // Appears at the same 2.5 s mark after which raised hands can restart.
        if (stateTime > 2.5f) drawStartPromptSmall(c, cardTop + ph + h * 0.11f)
    }

    /**
     * Overlays a hold-progress bar on a pill with drawPill's geometry. The width text + 0.1h
     * equals drawPill's text + 2 × size, because size is 0.05h.
     */
    private fun drawStartPromptSmall(c: Canvas, y: Float) {
        val h = height.toFloat(); val cx = width / 2f
        val label = "举起双手，再玩一次！"
        val size = h * 0.05f
        drawPill(c, label, cx, y, size, Color.parseColor("#4CC96B"))
        if (holdProgress > 0f) {
            text.textSize = size
            val tw = text.measureText(label) + h * 0.1f
            fill.color = Color.argb(140, 255, 255, 255)
            tmpRect.set(cx - tw / 2f, y - size * 1.6f / 2f - size * 0.35f,
                cx - tw / 2f + tw * holdProgress.coerceIn(0f, 1f), y + size * 1.6f / 2f - size * 0.35f)
            c.drawRoundRect(tmpRect, size * 1.6f / 2f, size * 1.6f / 2f, fill)
        }
    }

    private fun now() = SystemClock.uptimeMillis()

    /**
     * Shown only during play and never on top of a status message. Catch checks the two hands;
     * Whale checks whether a body center has arrived within the last second.
     */
    private fun drawNoPersonHint(c: Canvas) {
        if (statusMessage != null) return
        if (state != State.PLAYING) return
        val present = lastPoseAt != 0L && now() - lastPoseAt <= 1500 && personVisible
        val missing = if (mode == Mode.CATCH)
            (!hands[0].visible && !hands[1].visible) else !whale.visible
        when {
            !present -> drawBanner(c, "请站到镜头前面，让我看到你哦～",
                height * 0.2f, Color.parseColor("#FF8A3D"))
            missing -> drawBanner(c,
                if (mode == Mode.CATCH) "往后退一点点，让我看到你的小手～"
                else "往后退一点点，让我看到你的身体～",
                height * 0.2f, Color.parseColor("#FF8A3D"))
        }
    }

    private fun drawBanner(c: Canvas, msg: String, cy: Float, color: Int) {
        drawPill(c, msg, width / 2f, cy, height * 0.05f, color)
    }

    /** “换游戏”按钮：手悬停时显示进度。 */
    private fun drawBackButton(c: Canvas) {
        val h = height.toFloat()
        val pad = h * 0.04f
        val size = h * 0.04f
        text.textSize = size
        val pillW = text.measureText("◀ 换游戏") + size * 1.6f
        val pillH = size * 1.7f
        val top = h * 0.14f
        backRect.set(pad, top, pad + pillW, top + pillH)
        fill.color = Color.argb(225, 255, 255, 255)
        c.drawRoundRect(backRect, pillH / 2f, pillH / 2f, fill)
        if (backHold > 0f) {
            fill.color = Color.argb(110, 123, 97, 255)
            tmpRect.set(pad, top, pad + pillW * backHold.coerceIn(0f, 1f), top + pillH)
            c.save()
            tmpPath.reset(); tmpPath.addRoundRect(backRect, pillH / 2f, pillH / 2f, Path.Direction.CW)
            c.clipPath(tmpPath)
            c.drawRect(tmpRect, fill)
            c.restore()
        }
        stroke.color = Color.parseColor("#7B61FF"); stroke.strokeWidth = size * 0.12f
        c.drawRoundRect(backRect, pillH / 2f, pillH / 2f, stroke)
        text.color = Color.parseColor("#7B61FF")
        c.drawText("◀ 换游戏", backRect.centerX(), backRect.centerY() + size * 0.36f, text)
    }

    /**
     * The pill is 1.6 × size tall and text + 2 × size wide. It is shifted up by 0.35 × size so
     * that the text baseline cy sits near its vertical middle.
     */
    private fun drawPill(c: Canvas, msg: String, cx: Float, cy: Float, size: Float, color: Int) {
        text.textSize = size
        val tw = text.measureText(msg)
        val ph = size * 1.6f
        val top = cy - ph / 2f - size * 0.35f
        tmpRect.set(cx - (tw + size * 2f) / 2f, top, cx + (tw + size * 2f) / 2f, top + ph)
        fill.color = Color.argb(235, 255, 255, 255)
        c.drawRoundRect(tmpRect, ph / 2f, ph / 2f, fill)
        stroke.color = color; stroke.strokeWidth = size * 0.12f
        c.drawRoundRect(tmpRect, ph / 2f, ph / 2f, stroke)
        text.color = color
        c.drawText(msg, cx, cy, text)
    }

    /**
     * The white stroke at 16 % of the size is drawn under the colored fill. The alpha applies to
     * both passes and is reset to 255 afterwards because the paints are shared.
     */
    private fun outlinedText(c: Canvas, s: String, x: Float, y: Float, size: Float, color: Int,
                             alpha: Float = 1f) {
        val a = (255 * alpha.coerceIn(0f, 1f)).toInt()
        textStroke.textSize = size
        textStroke.strokeWidth = size * 0.16f
        textStroke.color = Color.WHITE
        textStroke.alpha = a
        c.drawText(s, x, y, textStroke)
        text.textSize = size
        text.color = color
        text.alpha = a
        c.drawText(s, x, y, text)
        text.alpha = 255; textStroke.alpha = 255
    }

    // ---- 常量 / 工具 ----

    companion object {
        /**
         * A round lasts 60 s. The three hold times are the seconds of continuous raising or
         * hovering needed to start, to go back, or to pick a card.
         */
        private const val ROUND_SECONDS = 60f
        private const val HOLD_SECONDS = 1.2f
        private const val BACK_HOLD_SECONDS = 1.5f
        private const val MENU_HOLD_SECONDS = 1.3f
        /**
         * Ring colors; MENU_STACK and the menu ring preview index into this array.
         */
        private val RING_COLORS = intArrayOf(
            Color.parseColor("#FF6B6B"), Color.parseColor("#FF9F45"), Color.parseColor("#4CC96B"),
            Color.parseColor("#B76BFF"), Color.parseColor("#FF5DA2"),
        )

        /**
         * Whale size and ring radius are fractions of the view height, and stacked rings are drawn
         * at 62 % of the falling ring radius.
         */
        private const val WHALE_H = 0.095f
        private const val RING_R = 0.075f
        private const val STACK_RING_SCALE = 0.62f
        /**
         * Shared palette for balls, bunting, particles and text, indexed modulo its size.
         */
        private val PALETTE = intArrayOf(
            Color.parseColor("#FF6B6B"), Color.parseColor("#FF9F45"), Color.parseColor("#FFC93C"),
            Color.parseColor("#4CC96B"), Color.parseColor("#3D8BFF"), Color.parseColor("#B76BFF"),
            Color.parseColor("#FF5DA2"),
        )

        /**
         * Per-channel linear mix that returns an opaque color. Mixing #FF6B6B with white at 0.55
         * keeps red at 255 and raises green and blue to 107 + 148 × 0.55 ≈ 188.
         */
        fun blend(a: Int, b: Int, t: Float) = Color.rgb(
            (Color.red(a) + (Color.red(b) - Color.red(a)) * t).toInt(),
            (Color.green(a) + (Color.green(b) - Color.green(a)) * t).toInt(),
            (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t).toInt(),
        )

        /**
         * Not clamped, so a t outside 0–1 extrapolates.
         */
        fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t
    }

    /**
     * rot is in degrees and spin in degrees per second; only star particles use rotation when
     * drawn.
     */
    private class Particle(
        var x: Float, var y: Float, var vx: Float, var vy: Float,
        var life: Float, val maxLife: Float, val size: Float,
        val color: Int, val star: Boolean, val spin: Float, var rot: Float = 0f,
    )

    /**
     * maxLife captures the starting life, 0.9 s by default, as the base for the fade and growth
     * ratios.
     */
    private class Popup(
        val text: String, val x: Float, var y: Float, val color: Int,
        val size: Float, var life: Float = 0.9f,
    ) { val maxLife = life }
}
