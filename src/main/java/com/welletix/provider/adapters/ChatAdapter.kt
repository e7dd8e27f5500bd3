/*
 * Renders a chat thread from a list of FirebaseMessageModel, using one of four row layouts per
 * message. Messages with isProvider set use the sender layouts and the rest use the receiver
 * layouts. Type 2 selects a photo layout, while any other type falls back to text. getItemViewType
 * maps each message to one of the constants, onCreateViewHolder inflates the matching layout and
 * stores the type in the holder, and bindForecast switches on that stored type to fill only that
 * layout's views. Tapping any row hands its message to the itemClick lambda given to the
 * constructor. The adapter reads messageList directly, so the owner must notify it after changing
 * the list.
 */
package com.welletix.provider.adapters

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.welletix.provider.R
import com.welletix.provider.firebase_database.firebase_models.FirebaseMessageModel
import com.welletix.provider.utils.KneebuUtils
import kotlinx.android.synthetic.main.item_receiver_photo.view.*
import kotlinx.android.synthetic.main.item_reciever_text.view.*
import kotlinx.android.synthetic.main.item_sender_photo.view.*
import kotlinx.android.synthetic.main.item_sender_text.view.*

class ChatAdapter(private val messageList: ArrayList<FirebaseMessageModel>,
                  private val itemClick: (FirebaseMessageModel) -> Unit) : RecyclerView.Adapter<ChatAdapter.ViewHolder>() {

    // View type codes shared by getItemViewType, onCreateViewHolder and the holder's bind; the two
    // event codes select the photo layouts.
    companion object {
        private const val senderText = 1
        private const val recieverText = 2
        private const val senderEvent = 3
        private const val recieverEvent = 4
    }


    // Example: isProvider true with type 2 gives senderEvent (3); isProvider false with type 5
    // gives recieverText (2).
    override fun getItemViewType(position: Int): Int {
        return if (messageList[position].isProvider) {
            when {
                messageList[position].type == 1 -> senderText
                messageList[position].type == 2 -> senderEvent
                else -> senderText
            }
        } else {
            when {
                messageList[position].type == 1 -> recieverText
                messageList[position].type == 2 -> recieverEvent
                else -> recieverText
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // All four layouts are inflated on every call and three are discarded; only the one
        // matching viewType is returned.
        val senderTextView = LayoutInflater.from(parent.context).inflate(R.layout.item_sender_text, parent, false)
        val receiverTextView = LayoutInflater.from(parent.context).inflate(R.layout.item_reciever_text, parent, false)
        val senderPhotoView = LayoutInflater.from(parent.context).inflate(R.layout.item_sender_photo, parent, false)
        val receiverPhotoView = LayoutInflater.from(parent.context).inflate(R.layout.item_receiver_photo, parent, false)
        return when (viewType) {
            senderText -> ViewHolder(senderTextView, itemClick, viewType)
            recieverText -> ViewHolder(receiverTextView, itemClick, viewType)
            senderEvent -> ViewHolder(senderPhotoView, itemClick, viewType)
            recieverEvent -> ViewHolder(receiverPhotoView, itemClick, viewType)
            else -> ViewHolder(receiverTextView, itemClick, viewType)
        }
    }

    override fun onBindViewHolder(holder: ChatAdapter.ViewHolder, position: Int) {
        val message = messageList[position]
        holder.bindForecast(message)
    }


    override fun getItemCount(): Int = messageList.size

    class ViewHolder(view: View, private val itemClick: (FirebaseMessageModel) -> Unit, private val viewType: Int)
        : RecyclerView.ViewHolder(view) {

        fun bindForecast(firebaseMessageModel: FirebaseMessageModel) {
            // Set on every bind so that a recycled row reports the message it currently shows, not
            // an earlier one.
            itemView.setOnClickListener {
                itemClick(firebaseMessageModel)
            }
            // Each branch touches only the views of the layout inflated for that type.
            when (viewType) {
                senderText -> {

                    itemView.tv_text_sender.text = firebaseMessageModel.message
                    // The timestamp goes through its string form before being parsed as Long, so a
                    // value whose text is not a whole number throws NumberFormatException; "hh:mm
                    // a" is passed as the display pattern.
                    itemView.tv_sender_time.text = KneebuUtils.gmttoLocalDateWithoutTime(firebaseMessageModel.timestamp.toString().toLong(),
                            "hh:mm a")
                }
                recieverText -> {
                    itemView.tv_text_reciever.text = firebaseMessageModel.message
                    itemView.tv_receiver_time.text = KneebuUtils.gmttoLocalDateWithoutTime(firebaseMessageModel.timestamp.toString().toLong(),
                            "hh:mm a")
                }
                senderEvent -> {
                    itemView.tv_image_sender_time.text = KneebuUtils.gmttoLocalDateWithoutTime(firebaseMessageModel.timestamp.toString().toLong(),
                            "hh:mm a")
                    // ResizeOptions has Fresco decode the photo at reduced size, about 200 by 200
                    // pixels, and passing the old controller lets Fresco reuse it when the row is
                    // recycled.
                    val imageRequest: ImageRequest = ImageRequestBuilder
                            .newBuilderWithSource(Uri.parse(firebaseMessageModel.imageUrl))
                            .setResizeOptions(ResizeOptions(200, 200))
                            .build()
                    itemView.sdv_sender.controller = Fresco.newDraweeControllerBuilder()
                            .setOldController(itemView.sdv_sender.controller)
                            .setImageRequest(imageRequest)
                            .build()
                }
                // Mirrors the sender photo branch but fills the receiver time and image views.
                recieverEvent -> {
                    itemView.tv_image_receiver_time.text = KneebuUtils.gmttoLocalDateWithoutTime(firebaseMessageModel.timestamp.toString().toLong(),
                            "hh:mm a")
                    val imageRequest: ImageRequest = ImageRequestBuilder
                            .newBuilderWithSource(Uri.parse(firebaseMessageModel.imageUrl))
                            .setResizeOptions(ResizeOptions(200, 200))
                            .build()
                    itemView.sdv_receiver.controller = Fresco.newDraweeControllerBuilder()
                            .setOldController(itemView.sdv_receiver.controller)
                            .setImageRequest(imageRequest)
                            .build()
                }
            }
        }
    }
}
