/*
 * Shows a remote image and saves whatever drawable the ImageView holds to the device gallery.
 * Tapping save launches a lifecycleScope coroutine that moves to the IO dispatcher, creates a
 * MediaStore entry, writes the drawable as PNG, and reports the result by toasts launched on
 * MainScope.
 */
package com.galdalio.clash.act

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LossPreventionActivity : BaseActivity() {
    private lateinit var aiBack: AppCompatImageView
    private lateinit var tvSave : TextView
    lateinit var ivLossPrevention: ImageView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_activity_losspre)
        initView()
    }

    private fun initView() {
        aiBack = findViewById(R.id.aiBack)
        aiBack.setOnClickListener { finish() }

        tvSave = findViewById(R.id.tv_save)
        ivLossPrevention = findViewById(R.id.iv_gif)
        tvSave.setOnClickListener {
            // lifecycleScope cancels this save if the activity is destroyed first.
            lifecycleScope.launch {
                saveImage()
            }
        }
        // Until the download finishes, the placeholder is the drawable that a save would write.
        Glide.with(this)
            .load("https://assets.example/images/loss_prevention.jpg")
            .placeholder(R.drawable.spinner200px200px)
            .fitCenter()
            .into(ivLossPrevention)
    }

    suspend fun saveImage() {
        // The insert, stream and compression all run here, off the main thread.
        withContext(Dispatchers.IO) {
            // 在系统图库中新建一条图片记录
            val uri = contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues()
            )
                ?: return@withContext MainScope().launch {
                    Toast.makeText(this@LossPreventionActivity, "存储失败,请使用屏幕截屏功能保存", Toast.LENGTH_SHORT).show()
                    Toast.makeText(this@LossPreventionActivity, resources.getString(R.string.SaveFileError), Toast.LENGTH_SHORT).show()
                }
            // 输出流不为null时写入图片
            contentResolver.openOutputStream(uri)?.use {
                val bitmap = ivLossPrevention.drawable.toBitmap()
                // PNG is lossless, so the quality argument of 90 is ignored.
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 90, it)) {
                    // Toasts must be shown on the main thread, so they are launched on MainScope.
                    MainScope().launch {
                        Toast.makeText(this@LossPreventionActivity,
                            resources.getString(R.string.StorageSuccessful), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    MainScope().launch {
                        Toast.makeText(this@LossPreventionActivity, resources.getString(R.string.SaveFileError), Toast.LENGTH_SHORT).show()
                    }
                }

            }
        }
    }
}
