/*
 * Bottom popup that collects feedback text plus up to three images and submits them. The result
 * list holds the picked images and, while fewer than three are picked, a trailing entry with an
 * empty path that the grid shows as an add button. Tapping that entry opens the gallery and
 * rebuilds the list from the selection, and tapping an image opens a preview. On submit, any
 * picked images are uploaded first, and the string they produce is passed to handleUploadFile,
 * which posts the text and images together.
 */
package com.example.netpas.ui.pop

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.example.netpas.R
import com.example.netpas.http.HttpUtils
import com.example.netpas.ui.adapter.ImageAdapter
import com.example.netpas.utils.GlideEngine
import com.example.netpas.utils.dismissLoading
import com.example.netpas.utils.showLoading
import com.example.netpas.utils.toast
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.lxj.xpopup.core.BottomPopupView

/**
 * 反馈
 */
class FeedbackPop(context: Context): BottomPopupView(context) {

    /**
     * Handed to the adapter through setNewInstance; real images come first and the empty-path
     * placeholder, when present, is last.
     */
    var result = arrayListOf<LocalMedia>()

    override fun onCreate() {
        super.onCreate()
        // 空路径的条目作为“添加图片”占位
        result.add(LocalMedia.generateHttpAsLocalMedia(""))
        findViewById<ImageView>(R.id.feedback_back).setOnClickListener {
            dismiss()
        }
        findViewById<Button>(R.id.feedback_new_commit).setOnClickListener {
            val content = findViewById<EditText>(R.id.feedback_new_content).text
            // Blank text blocks submission before any upload or loading dialog starts.
            if(content.isEmpty()){
                "请输入您的反馈信息".toast()
                return@setOnClickListener
            }
            when {
                // More than one entry means at least one real image: one picked image plus the
                // placeholder gives 2, three picked gives 3 with no placeholder, while the
                // placeholder alone gives 1 and skips the upload.
                result.size>1 -> {
                    showLoading()
                    // fileUpload hands on the uploaded paths joined with commas.
                    HttpUtils.fileUpload(result,{
                        handleUploadFile(it)
                    },{
                        // The second callback only hides the loading dialog, so no feedback is
                        // posted and the popup stays open.
                        dismissLoading()
                    })
                }
                else -> handleUploadFile("")
            }
        }
        val adapter = ImageAdapter()
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter.setNewInstance(result)
        adapter.setOnItemClickListener { _, _, position ->
            val select = arrayListOf<LocalMedia>().apply {
                // Collects the real images and skips the placeholder, so neither the picker nor
                // the preview sees the empty-path entry.
                for (i in result.indices) {
                    if(result[i].path!=""){
                        add(result[i])
                    }
                }
            }
            // Because the placeholder sits last, a real image's position equals its index in
            // select; with images A, B and the placeholder, tapping position 1 previews B.
            when (adapter.data[position].path) {
                "" -> {
                    // The current images are preselected, so the user can add or remove images,
                    // capped at three in total.
                    PictureSelector.create(context).openGallery(SelectMimeType.ofImage())
                        .setSelectedData(select)
                        .setImageEngine(GlideEngine.createGlideEngine())
                        .setMaxSelectNum(3)
                        .forResult(object : OnResultCallbackListener<LocalMedia> {
                            override fun onResult(selected: ArrayList<LocalMedia>?) {
                                // The list is rebuilt from the returned selection; a null result
                                // leaves it empty before the placeholder is re-added.
                                result.clear()
                                if (selected != null) {
                                    result.addAll(selected)
                                }
                                // The placeholder comes back only when there is room: picking 2
                                // gives 3 entries, while picking 3 hides the add button.
                                if (result.size < 3) {
                                    result.add(LocalMedia.generateHttpAsLocalMedia(""))
                                }
                                adapter.notifyDataSetChanged()
                            }

                            // Cancelling keeps the current images unchanged.
                            override fun onCancel() {}
                        })
                }
                else -> {
                    PictureSelector.create(context).openPreview()
                        .setImageEngine(GlideEngine.createGlideEngine())
                        .startActivityPreview(position,false,select)
                }
            }
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.pop_feedback_new
    }

    /**
     * Posts the feedback text and the image string, which is empty when no images were picked;
     * both outcomes hide the loading dialog, but only success closes the popup.
     */
    private fun handleUploadFile(url:String){
        val params = HashMap<String,String>()
        params["textContent"] = findViewById<EditText>(R.id.feedback_new_content).text.toString()
        params["imgContent"] = url
        HttpUtils.addFeedback(params,{
            dismissLoading()
            "操作成功".toast()
            dismiss()
        },{
            dismissLoading()
            // The message is shown as is; toast shows nothing if it is null or empty.
            it.toast()
        })
    }

}
