package com.welletix.provider.activities

import android.net.Uri
import android.os.Bundle
import com.welletix.provider.R
import kotlinx.android.synthetic.main.activity_view_chat_image.*
import java.io.File

/**
 * Shows the image of the extra image_url full screen: a web address, or a file path for an image
 * not yet uploaded.
 */
class ViewChatImageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_chat_image)
        val imageUrl = intent.getStringExtra("image_url") ?: ""
        sdv_chat_image.setImageURI(if (imageUrl.startsWith("/")) Uri.fromFile(File(imageUrl)) else Uri.parse(imageUrl))
        iv_close.setOnClickListener { finish() }
    }
}
