/*
 * Plays whole rounds of GameView through Play.kt's helpers: choosing a game by a held hand or a
 * tap, the raised-hands countdown, the catch and whale rounds, stars and best scores, back
 * navigation, and the release of the tones. Poses are given in the view's own pixels, time passes
 * in drawn 50 ms frames, and private state is read and set by reflection. Tones are checked
 * through the PlayedTracks shadow, whose shared list is emptied before each test. Best scores
 * persist in the "evrozo" preferences, which some tests clear.
 */
@file:Suppress("DEPRECATION")

package com.evrozo.game

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.ColorDrawable
import android.media.AudioTrack
import android.view.SurfaceView
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameJobsTest {
    /**
     * played lives in a companion object, so without this each test would also see the tones of
     * the tests before it.
     */
    @Before
    fun quiet() = PlayedTracks.played.clear()

    /**
     * The preferences the game keeps its bests in, under "best" for catch and "best_whale" for
     * whale, as the tests below read them.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("evrozo", 0)
    /**
     * The middle of the 1920x1080 screen, used as a tap anywhere.
     */
    private val center = PointF(960f, 540f)
    /**
     * Both hands at y 200 with up set: the pose that starts a round, and replays one from the
     * result.
     */
    private fun handsUp(game: GameView) = game.pose(PointF(800f, 200f), PointF(1100f, 200f), up = true)

    /**
     * A tap on the card gives READY and a tap on the screen starts the countdown. 3.8 s (76
     * frames) then runs the countdown out.
     */
    private fun startRound(game: GameView, card: PointF) {
        game.tap(card)
        game.tap(center)
        game.play(3.8f)
        assertEquals("PLAYING", game.state)
    }

    private fun endRound(game: GameView, mode: String, score: Int) {
        // Picks the mode constant by name from the enum of the field's current value, then calls
        // the private endRound directly, so a result comes without playing out a round.
        game.setField("mode", game.field<Any>("mode").javaClass.enumConstants.first { it.toString() == mode })
        game.setField("score", score)
        GameView::class.java.getDeclaredMethod("endRound").apply { isAccessible = true }.invoke(game)
    }

    @Test
    fun startShowsTheMenuOverTheCameraPreview() {
        val activity = launch().get()
        val info = activity.packageManager.getActivityInfo(activity.componentName, 0)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, info.screenOrientation)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertEquals(activity.getColor(R.color.sky), (activity.window.decorView.background as ColorDrawable).color)
        // The preview is the bottom child and the game, which has no background, lies over it, so
        // the camera picture shows through.
        val root = activity.game.parent as ViewGroup
        assertTrue(root.getChildAt(0) is SurfaceView && root.getChildAt(0).id == R.id.previewView)
        assertSame(activity.game, root.getChildAt(1))
        assertNull(activity.game.background)
        assertEquals("换镜头", activity.findViewById<Button>(R.id.switchCamera)!!.text.toString())
        assertEquals("MENU", activity.game.state)

        // The catch card shows its best score once there is one; the whale card has none yet.
        fun menu(): Bitmap = launch().get().game.let { game ->
            Bitmap.createBitmap(game.width, game.height, Bitmap.Config.ARGB_8888).also { game.draw(Canvas(it)) }
        }
        // Each menu() launches a new activity, which reads the stored best, and draws its game
        // into a bitmap of its size.
        val none = menu()
        prefs.edit().putInt("best", 30).commit()
        val best = menu()
        // Compares the band from y 840 to 919, every second column, between the two menus.
        fun same(x0: Int, x1: Int) = (x0 until x1 step 2).all { x ->
            (840 until 920).all { y -> none.getPixel(x, y) == best.getPixel(x, y) }
        }
        // The span from x 230 to 920 holds the catch card (centre 575) and must change once "best"
        // is 30. The span from 998 to 1690 holds the whale card (centre 1344) and must not.
        assertFalse(same(230, 921))
        assertTrue(same(998, 1690))
    }

    @Test
    fun aHandHeldOnACardOrATapChoosesThatGame() {
        val game = launch().get().game
        // Twenty frames on the whale card are not enough and ten more select it, so the hold takes
        // between 1 and 1.5 s.
        game.play(1f) { game.pose(left = WHALE_CARD) }
        assertEquals("MENU", game.state)
        game.play(0.5f) { game.pose(left = WHALE_CARD) }
        assertEquals("READY", game.state)
        assertEquals("WHALE", game.field<Any>("mode").toString())
        assertEquals(listOf("selectSound"), game.sounds())

        // onBack from READY returns to the menu, where a tap chooses a game at once.
        game.onBack()
        game.tap(CATCH_CARD)
        assertEquals("READY", game.state)
        assertEquals("CATCH", game.field<Any>("mode").toString())
    }

    @Test
    fun raisedHandsOrATapCountDownToARound() {
        val game = launch().get().game
        game.tap(CATCH_CARD)
        // As with a card, the raised hands must be held between 1 and 1.3 s.
        game.play(1f) { handsUp(game) }
        assertEquals("READY", game.state)
        game.play(0.3f) { handsUp(game) }
        assertEquals("COUNTDOWN", game.state)
        // 3.75 s later the round runs with its full 60 s, after three beeps and a go.
        game.play(3.75f)
        assertEquals("PLAYING", game.state)
        assertEquals(60f, game.field<Float>("timeLeft"), 0.1f)
        assertEquals(listOf("beepSound", "beepSound", "beepSound", "goSound"), game.sounds().takeLast(4))

        // From READY, a tap anywhere skips the hold.
        game.onBack()
        game.tap(CATCH_CARD)
        game.tap(center)
        assertEquals("COUNTDOWN", game.state)
    }

    @Test
    fun theHoldThatStartsARoundNeedsFreshRaisedHands() {
        val game = launch().get().game
        game.tap(CATCH_CARD)
        // 0.5 s of raised hands fills part of the ring. In the next 2 s play calls no onPose, so
        // the last pose only ages.
        game.play(0.5f) { handsUp(game) }
        // Hands up only in a pose more than 0.5 s old count for nothing, and the ring drains.
        game.play(2f)
        assertEquals("READY", game.state)
        assertEquals(0f, game.field<Float>("holdProgress"), 0f)
        game.play(0.5f) { handsUp(game) }
        val held = game.field<Float>("holdProgress")
        // Hands lowered, without up, for 0.2 s: the ring must lose at least 0.2 of its progress
        // yet not be empty.
        game.play(0.2f) { game.pose(PointF(800f, 700f), PointF(1100f, 700f)) }
        assertTrue(game.field<Float>("holdProgress") in 0.01f..held - 0.2f)
    }

    @Test
    fun ballsCaughtByTheHandsScore() {
        val game = launch().get().game
        startRound(game, CATCH_CARD)
        val balls = game.field<ArrayList<Any>>("balls")
        var expected = 0
        // The left hand waits on the lowest ball until five are caught.
        while (game.field<Int>("caught") < 5) {
            assertEquals("PLAYING", game.state)
            // The lowest ball has the largest y, since y grows downward.
            val lowest = balls.maxByOrNull { it.field<Float>("y") }
            val before = balls.toList()
            game.play(0.05f) { game.pose(left = lowest?.let { PointF(it.field("x"), it.field("y")) }) }
            // Balls gone in this frame count as caught: a star is worth 3, any other ball 1.
            expected += (before - balls.toSet()).sumOf { if (it.field<Boolean>("star")) 3 else 1 }
        }
        assertEquals(expected, game.field<Int>("score"))
        assertTrue(game.field<List<Any>>("particles").isNotEmpty())
        // The game's own cheer texts; at least one popup must carry one of them.
        val cheers = game.field<Array<String>>("CHEERS")
        assertTrue(game.field<List<Any>>("popups").any { it.field<String>("text") in cheers })
        assertTrue(game.sounds().any { it == "catchSound" || it == "starSound" })

        // With no hands, the balls fall out; the last five seconds beep.
        val played = PlayedTracks.played.size
        // 8 s left and 9 s played is enough to reach RESULT, with exactly five beeps in the tones
        // played since.
        game.setField("timeLeft", 8f)
        game.play(9f)
        val sounds = game.sounds().drop(played)
        assertTrue("missSound" in sounds)
        assertEquals(5, sounds.count { it == "beepSound" })
        assertEquals("RESULT", game.state)
    }

    @Test
    fun theWhaleFollowsTheBodyAndStacksFiveRings() {
        val game = launch().get().game
        startRound(game, WHALE_CARD)
        val whale = game.field<Any>("whale")
        // With the body at x 1500 for 1 s, the whale comes within 5 px of it.
        game.play(1f) { game.pose(body = PointF(1500f, 600f)) }
        assertEquals(1500f, whale.field<Float>("x"), 5f)

        val rings = game.field<ArrayList<Any>>("rings")
        val counted = HashSet<Any>()
        var expected = 0
        var most = 0
        val popups = game.field<List<Any>>("popups")
        while (popups.none { it.field<String>("text") == "套满啦！" }) {
            assertEquals("PLAYING", game.state)
            // The lowest uncaught ring. The body stays under it at y 600, or in the screen's
            // middle when there is none.
            val lowest = rings.filter { !it.field<Boolean>("caught") }.maxByOrNull { it.field<Float>("y") }
            game.play(0.05f) { game.pose(body = PointF(lowest?.field<Float>("x") ?: 960f, 600f)) }
            // The set counts each caught ring once: gold is worth 3, any other ring 1.
            for (r in rings) if (r.field("caught") && counted.add(r)) expected += if (r.field("gold")) 3 else 1
            // The tallest stack seen must reach 5 before the full-stack popup, and after it the
            // stack is empty.
            most = maxOf(most, whale.field<List<Int>>("stack").size)
        }
        assertEquals(5, most)
        assertTrue(whale.field<List<Int>>("stack").isEmpty())
        assertEquals(expected, game.field<Int>("score"))

        // A ring that the whale stays away from splashes into the sea.
        while ("missSound" !in game.sounds()) {
            assertEquals("PLAYING", game.state)
            val lowest = rings.filter { !it.field<Boolean>("caught") }.maxByOrNull { it.field<Float>("y") }
            // Stands on the far side of the screen from the lowest ring until one is missed.
            val away = if ((lowest?.field<Float>("x") ?: 0f) < 960f) 1800f else 100f
            game.play(0.05f) { game.pose(body = PointF(away, 600f)) }
        }
        val splash = Color.parseColor("#BDE8FF")
        assertTrue(game.field<List<Any>>("particles").any { it.field<Int>("color") == splash })

        // On four stacked rings, two quick catches: the fifth clears with its stack and the sixth
        // starts the next one.
        rings.clear()
        // Four rings already stacked. Each new ring is placed 60 px above the whale at its x, and
        // 0.3 s lets it land.
        val stack = whale.field<ArrayList<Int>>("stack").apply { clear(); addAll(listOf(0, 0, 0, 0)) }
        val spawnRing = GameView::class.java.getDeclaredMethod("spawnRing", Float::class.java, Float::class.java)
            .apply { isAccessible = true }
        repeat(2) {
            spawnRing.invoke(game, 0f, 0f)
            rings.last().setField("baseX", whale.field<Float>("x"))
            rings.last().setField("y", whale.field<Float>("y") - 60f)
            game.play(0.3f)
        }
        // After 0.8 s more, only the sixth ring remains in the stack.
        game.play(0.8f)
        assertEquals(1, stack.size)
    }

    @Test
    fun theRoundEndsWithStarsAndTheRecordLasts() {
        val game = launch().get().game
        startRound(game, CATCH_CARD)
        // 25 points in a 60 s round. After 60.1 s the result gives 2 stars (catch's band from 20
        // to 39, per the next test) and is a record, since no best existed.
        game.setField("score", 25)
        game.play(60.1f)
        assertEquals("RESULT", game.state)
        assertEquals(2, game.field<Int>("resultStars"))
        assertTrue(game.field<Boolean>("newRecord"))
        assertEquals("endSound", game.sounds().last())
        assertEquals(25, prefs.getInt("best", 0))
        // A fresh activity reads the record back; index 0 is the catch mode's best.
        assertEquals(25, launch().get().game.field<IntArray>("bestScores")[0])

        // Raised hands replay only after 2.5 s, a tap only after 1.2 s.
        game.play(1f) { handsUp(game) }
        // About 1 s into the result, both the hands and the tap are still too early.
        game.tap(center)
        assertEquals("RESULT", game.state)
        // 2.8 s more makes 3.8 s in all, past 2.5 s, so the raised hands start the countdown.
        game.play(2.8f) { handsUp(game) }
        assertEquals("COUNTDOWN", game.state)
    }

    @Test
    fun starsFollowEachModesThresholdsAndOnlyABeatenBestIsARecord() {
        val game = launch().get().game
        // Each triple sits at a threshold: catch gives 2 stars from 20 and 3 from 40, whale 2 from
        // 12 and 3 from 25.
        for ((mode, score, stars) in listOf(Triple("CATCH", 19, 1), Triple("CATCH", 20, 2), Triple("CATCH", 40, 3),
            Triple("WHALE", 11, 1), Triple("WHALE", 12, 2), Triple("WHALE", 25, 3))) {
            // Stored and loaded bests are reset for each case, so every score here is a record.
            prefs.edit().clear().commit()
            game.setField("bestScores", IntArray(2))
            endRound(game, mode, score)
            assertEquals("$mode $score", stars, game.field<Int>("resultStars"))
        }
        // The last case was whale, so after the clearing only "best_whale" remains.
        assertEquals(25, prefs.getInt("best_whale", 0))
        assertFalse(prefs.contains("best"))
        // A score equal to the best is no record; 26 beats it and is saved.
        endRound(game, "WHALE", 25)
        assertFalse(game.field<Boolean>("newRecord"))
        endRound(game, "WHALE", 26)
        assertTrue(game.field<Boolean>("newRecord"))
        assertEquals(26, prefs.getInt("best_whale", 0))
    }

    @Test
    fun backLeavesAGameForTheMenuAndTheMenuForHome() {
        val controller = launch()
        val game = controller.get().game
        game.tap(WHALE_CARD)
        // A hand held on the back button: 1 s is not enough, and 1.6 s in all leaves for the menu.
        game.play(1f) { game.pose(left = BACK_BUTTON) }
        assertEquals("READY", game.state)
        game.play(0.6f) { game.pose(left = BACK_BUTTON) }
        assertEquals("MENU", game.state)

        game.tap(WHALE_CARD)
        game.tap(BACK_BUTTON)
        assertEquals("MENU", game.state)

        game.tap(WHALE_CARD)
        // The system back in READY is handled by the game. In the menu gameView.onBack declines,
        // so the activity finishes.
        @Suppress("DEPRECATION") controller.get().onBackPressed()
        assertEquals("MENU", game.state)
        assertFalse(controller.get().isFinishing)
        @Suppress("DEPRECATION") controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun theBackButtonWaitsInTheResult() {
        val game = launch().get().game
        game.tap(CATCH_CARD)
        endRound(game, "CATCH", 0)
        // In the result the back button ignores an immediate tap and 1 s of holding; 2.8 s in all
        // returns to the menu.
        game.tap(BACK_BUTTON)
        game.play(1f) { game.pose(left = BACK_BUTTON) }
        assertEquals("RESULT", game.state)
        game.play(1.8f) { game.pose(left = BACK_BUTTON) }
        assertEquals("MENU", game.state)
    }

    @Test
    fun theTonesAreReleasedWithTheActivity() {
        val controller = launch()
        val sound = controller.get().game.sound!!
        // Every AudioTrack field of SoundFx: eight tones, all initialised at launch.
        val tracks = SoundFx::class.java.declaredFields.filter { it.type == AudioTrack::class.java }
            .map { sound.field<AudioTrack>(it.name) }
        assertEquals(8, tracks.size)
        assertTrue(tracks.none { it.state == AudioTrack.STATE_UNINITIALIZED })
        controller.get().game.tap(CATCH_CARD)
        assertEquals(listOf(sound.field<AudioTrack>("selectSound")), PlayedTracks.played)
        // Destroying runs onDestroy, whose sound.release() leaves every track uninitialised.
        controller.pause().stop().destroy()
        assertTrue(tracks.all { it.state == AudioTrack.STATE_UNINITIALIZED })
    }
}
