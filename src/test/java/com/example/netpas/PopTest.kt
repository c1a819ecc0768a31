/*
 * Drives two popups against the BackendServer. Feedback needs text and sends picked images with
 * it, and the hot-apps popup opens a row's link. Image picking is completed by calling
 * PictureSelector's result listener directly with temp files.
 */
package com.example.netpas

import android.os.Looper
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.example.netpas.data.bean.FeedbackBean
import com.example.netpas.http.HttpUtils
import com.example.netpas.ui.pop.HotAppPop
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.lxj.xpopup.XPopup
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PopTest : AppTest() {

    /**
     * Reads the server's feedback list for the checks below.
     */
    private fun feedback() = call<List<FeedbackBean>> { ok, error -> HttpUtils.feedbackList(HashMap(), ok, error) } as List<*>

    @Test
    fun feedbackNeedsTextAndSendsImages() {
        val main = launchMain()
        main.click(R.id.drawer_feedback)
        main.click(R.id.feedback_new_commit)
        // Empty text is refused in the app: a toast, and nothing reaches the server.
        toastShown("请输入您的反馈信息")
        assertTrue(feedback().isEmpty())
        main.findViewById<EditText>(R.id.feedback_new_content).setText("连不上")
        main.click(R.id.feedback_new_commit)
        toastShown("操作成功")
        // Success closes the popup, so its button is gone.
        assertEquals(null, main.findViewById(R.id.feedback_new_commit))
        // The stored entry has id 1, the text and no images; createTime is copied from the server
        // because it can't be predicted.
        assertEquals(FeedbackBean(1, "连不上", "", (feedback().single() as FeedbackBean).createTime), feedback().single())

        main.click(R.id.drawer_feedback)
        main.findViewById<EditText>(R.id.feedback_new_content).setText("有截图")
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        // Gives the popup a second of looper time before the add cell is tapped to open the
        // picker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Two one-byte temp files with different content, given as local media with realPath set.
        val picked = (1..2).map { n ->
            val file = File.createTempFile("shot$n", ".png").apply { writeBytes(byteArrayOf(n.toByte())) }
            LocalMedia.generateLocalMedia(file.path, "image/png").apply { realPath = file.path }
        }
        // Delivers the picks through the selector's result callback, as the picker would.
        SelectorProviders.getInstance().selectorConfig.onResultCallListener.onResult(ArrayList(picked))
        // Two images plus the add cell make three items.
        waitFor { list.adapter!!.itemCount == 3 && list.findViewHolderForAdapterPosition(2) != null }
        // Only the feedback add call fails; the app shows its network error toast and must close
        // the loading dialog.
        failCalls("/api/feedback/add")
        main.click(R.id.feedback_new_commit)
        toastShown("网络异常,请检查网络")
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
        // Re-running init gives a client without the failing interceptor, so the next submit goes
        // through.
        HttpUtils.init()
        main.click(R.id.feedback_new_commit)
        waitFor { feedback().size == 2 }
        // Images are stored as a comma-joined list of server paths under /files/.
        val images = (feedback()[1] as FeedbackBean).imgContent.split(",")
        assertEquals(2, images.size)
        assertTrue(images.all { it.startsWith("/files/") })
        // A single media with an empty path makes fileUpload answer an empty string.
        assertEquals("", call<String> { ok, error -> HttpUtils.fileUpload(listOf(LocalMedia.generateHttpAsLocalMedia("")), ok, error) })
    }

    @Test
    fun hotAppsListAndOpenLinks() {
        val main = launchMain()
        // Shows the popup directly on the home screen.
        XPopup.Builder(main).asCustom(HotAppPop(main)).show()
        val list = main.findViewById<RecyclerView>(R.id.hot_recycler_view)
        // The backend lists three hot apps; the third row is tapped.
        waitFor { list.adapter!!.itemCount == 3 && list.findViewHolderForAdapterPosition(2) != null }
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals("https://example.com/apps/game", shadowOf(main).nextStartedActivity.dataString)
    }
}
