/*
 * Groups stateless helpers in a companion object, called without an instance, for dialogs, the
 * keyboard, dates and times, durations, notifications, device details, image compression,
 * translation and currency conversion. The one piece of shared state is a single ProgressDialog
 * reference. Each showProgressDialog call dismisses whatever that reference holds before replacing
 * it, and dismissProgressDialog and isShowingProgressDialog act on the latest one. Date helpers
 * take their output locale from getLocalForDateFormat, so the app's selected language decides
 * month and AM/PM names. compressImage runs a fixed pipeline: resolve the file path, read the
 * bounds, fit the image to a 612 by 816 box, pick a sample size, decode, scale, rotate by EXIF and
 * write a JPEG.
 */
package com.welletix.provider.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.media.ExifInterface
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.format.Formatter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.amazonaws.handlers.AsyncHandler
import com.amazonaws.services.translate.AmazonTranslateAsyncClient
import com.amazonaws.services.translate.model.TranslateTextRequest
import com.amazonaws.services.translate.model.TranslateTextResult
import com.google.firebase.iid.FirebaseInstanceId
import com.welletix.provider.KneebuProviderApplication
import com.welletix.provider.R
import com.welletix.provider.StartAWSCredentials
import com.welletix.provider.models.CurrencyResponseModel
import com.welletix.provider.retrofit.APIServices
import com.prolificinteractive.materialcalendarview.CalendarDay
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.NetworkInterface
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Calendar.getInstance
import java.util.Date
import java.util.Enumeration
import java.util.Locale
import java.util.TimeZone

/**
 * Every helper lives in the companion object, so callers use KneebuUtils.name directly; the
 * annotation covers SimpleDateFormat patterns built without an explicit locale.
 */
@SuppressLint("SimpleDateFormat")
class KneebuUtils {

    companion object {
        /**
         * Holds the most recent ProgressDialog from either showProgressDialog overload. Only this
         * one reference is tracked, so a dialog that is replaced while showing is dismissed first,
         * because it could not be reached afterwards.
         */
        private var progressDialog: ProgressDialog? = null
        var pgDialog: Dialog? = null

        /**
         * To hide the keyboard in any screen
         *
         * @param context will be the screen context
         * @param view    needs the view to close the keyboard
         */
        fun hideKeyboard(context: Context, view: View) {
            // Flag 0 puts no condition on how the keyboard was opened. The view only supplies the
            // window token, so any view attached to the focused window works.
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        /**
         * To display a popup
         *
         * @param message the display text message
         * @param activity  the activity parent for display popup
         */
        fun showSnackBar(message: String, activity: Activity?) {
            // Despite its name, this shows a modal AlertDialog rather than a Snackbar, and a null
            // activity shows nothing. Back and outside touches do not close it; only the OK button
            // does.
            if (activity != null) {
                var mAlertDialog = AlertDialog.Builder(activity, R.style.AlertDialogStyle).create()
                mAlertDialog.setTitle(activity.getString(R.string.app_name))
                mAlertDialog.setMessage(message)
                mAlertDialog.setCancelable(false)

                //alert dialog okay button
                mAlertDialog.setButton(
                    AlertDialog.BUTTON_POSITIVE,
                    getString(activity, activity.getString(android.R.string.ok)),
                    DialogInterface.OnClickListener { dialog, which ->
                        mAlertDialog.dismiss()
                    })

                mAlertDialog.show()

                // setLayout runs after show(), so this size replaces the one the window takes when
                // it is shown. On a 1080-pixel-wide screen the dialog becomes 972 pixels wide and
                // as tall as its content.
                val width = (getScreenWidth(activity) * 0.90f).toInt()
                val height = ViewGroup.LayoutParams.WRAP_CONTENT
                mAlertDialog.window!!.setLayout(width, height)
            }
        }

        /**
         * return the calender instance for time zone
         *
         * @param timezone
         */
        fun getTodayCalendar(timezone: String): Calendar {
            // Calendar.getInstance reads the JVM default zone when it creates the calendar, so the
            // default is switched to the requested zone just for that call and restored right
            // after. The returned calendar keeps the requested zone, and an unknown ID makes
            // TimeZone.getTimeZone return GMT.
            val oldTimeZone = TimeZone.getDefault()
            TimeZone.setDefault(TimeZone.getTimeZone(timezone))
            val calendar = getInstance()
            TimeZone.setDefault(oldTimeZone)
            return calendar
        }

        fun getDateTimeFromTimestamp(mills: Long): Date {

            // The text pattern has no milliseconds, so formatting and parsing back truncates the
            // instant to whole seconds; for example, 1,700,000,000,123 ms becomes
            // 1,700,000,000,000 ms. A clock-change overlap hour is an exception to this.
            val formatter = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH)
            val calendar = getInstance()
            calendar.timeZone = TimeZone.getTimeZone("UTC")
            calendar.timeInMillis = mills
            val currentTime = formatter.format(calendar.time)


            return formatter.parse(currentTime)
        }

        /**
         * return the calender instance for time zone
         *
         * @param timezone
         */
        fun getTodayCal(timezone: String): CalendarDay {
            // LocalDate.now() takes its date from the system default zone at the moment of the
            // call. Switching the default first therefore gives today's date in the given zone,
            // which can differ from the device's own date near midnight.
            val oldTimeZone = TimeZone.getDefault()
            TimeZone.setDefault(TimeZone.getTimeZone(timezone))
            val calendar = CalendarDay.from(org.threeten.bp.LocalDate.now())
            TimeZone.setDefault(oldTimeZone)
            return calendar
        }

        /**
         * To display progress dialog
         *
         * @param activity current class
         * @param context is for the attaching progress dialog
         * @param cancelable  unused, this dialog is never cancelable
         */
        fun showProgressDialog(activity: Activity, context: Context, cancelable: Boolean) {

            // A dialog still showing from an earlier call is closed here, because the shared field
            // is about to be overwritten and would lose the only reference to it.
            if (progressDialog != null && progressDialog!!.isShowing)
                progressDialog!!.dismiss()

            progressDialog = ProgressDialog(context)
            // The message comes from the please_wait resource, and getString passes it through
            // unchanged.
            progressDialog!!.setMessage(getString(activity, context.getString(R.string.please_wait)))
            progressDialog!!.isIndeterminate = false
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        }


        /**
         * To create circular progress dialog
         *
         * @param context current class context
         */
        private fun getProgressDialog(context: Context): Dialog {

            // Builds a title-less, non-cancelable dialog from dialog_progress. Its window is given
            // a transparent background and a MATCH_PARENT size, so only the inflated layout
            // appears over the screen. The dialog is returned without being shown.
            val dialog = Dialog(context)
            //inflate layout
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.dialog_progress, null, false)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(view)
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)

            val window = dialog.window
            if (window != null) {
                val background = ContextCompat.getDrawable(context, android.R.color.transparent)
                window.setBackgroundDrawable(background)
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            return dialog
        }

        /**
         * To display progress dialog
         *
         * @param message for display the message
         * @param context     for the attaching progress dialog
         * @param cancelable  to dismiss progress dialog cancel option
         */
        fun showProgressDialog(message: String, context: Context, cancelable: Boolean) {

            if (progressDialog != null && progressDialog!!.isShowing)
                progressDialog!!.dismiss()

            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(message)
            progressDialog!!.isIndeterminate = false
            // Unlike the activity overload, this one honours the flag. A true value lets the back
            // button dismiss the dialog while the shared field still refers to it.
            progressDialog!!.setCancelable(cancelable)
            progressDialog!!.show()
        }


        /**
         * To cancel the progress dialog
         */
        fun dismissProgressDialog() {
            // Only the latest dialog in the shared field is closed. The reference is kept, so
            // isShowingProgressDialog then returns false for it.
            if (progressDialog != null && progressDialog!!.isShowing)
                progressDialog!!.dismiss()
        }

        /**
         * To check progress dialog
         */
        fun isShowingProgressDialog(): Boolean {
            // False when no progress dialog has been shown yet.
            return progressDialog?.isShowing == true
        }


        /**
         * To navigate app details intent
         *
         * @param activity
         */
        fun appDetailIntent(activity: FragmentActivity?) {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // The activity must not be null, because the !! throws before any intent is started.
            // The package URI opens this app's page in the system settings.
            val uri = Uri.fromParts("package", activity!!.packageName, null)
            intent.data = uri
            activity.startActivity(intent)
        }

        /**
         * The input is parsed with the device default locale, while the output uses the app
         * language locale, so month names in newFormat follow the selected language. Any parse or
         * pattern failure is caught and gives an empty string.
         */
        fun convertDateFormat(oldFormat: String, newFormat: String, dateString: String): String {
            val oldDateFormat = SimpleDateFormat(oldFormat)

            var selectedDate = ""
            try {
                val date = oldDateFormat.parse(dateString)
                val newDateFormat = SimpleDateFormat(newFormat, getLocalForDateFormat())
                selectedDate = newDateFormat.format(date)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            return selectedDate
        }

        /**
         * The input is read as UTC and written in the device's current zone, so the same text
         * shows different clock times in different zones. Input that does not match the first
         * pattern throws, since nothing here catches the exception.
         */
        fun getISTTime(dateString: String): String {

            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            val value = formatter.parse(dateString)
            val dateFormatter = SimpleDateFormat("MMM dd, yyyy hh:mm aa")
            dateFormatter.timeZone = TimeZone.getDefault()

            return dateFormatter.format(value)
        }

        /**
         * The argument is in seconds and is multiplied by 1000 to get milliseconds, unlike
         * getDateTimeFirebase, which takes milliseconds as they are. Formatting uses the device
         * zone and the app language locale.
         */
        fun getDateFromTimestamp(time: Long): String {
            val date = Date()
            date.time = time * 1000
            val simpleDateFormat = SimpleDateFormat("MMM dd, yyyy", getLocalForDateFormat())
            return simpleDateFormat.format(date)
        }

        private fun getLocalForDateFormat(): Locale {
            // Only the exact value "es" selects Spanish (Spain). Every other value, including a
            // missing one, falls back to English, so these date helpers never follow other device
            // locales.
            return if (KneebuProviderApplication.selectedLang == "es")
                Locale("es", "ES")
            else
                Locale.ENGLISH
        }

        /**
         * Uses the same seconds-to-milliseconds step as getDateFromTimestamp and gives a 12-hour
         * clock time whose AM/PM marker is in the app language.
         */
        fun getTimeFromTimestamp(time: Long): String {
            val date = Date()
            date.time = time * 1000
            val simpleDateFormat = SimpleDateFormat("hh:mm a", getLocalForDateFormat())
            return simpleDateFormat.format(date)
        }

        /**
         * Takes milliseconds directly. The result is in the device zone with the caller's pattern
         * and the app language locale.
         */
        fun getDateTimeFirebase(dateValue: Long, dateTimeFormat: String): String {
            val date = Date()
            date.time = dateValue
            val simpleDateFormat = SimpleDateFormat(dateTimeFormat, getLocalForDateFormat())
            return simpleDateFormat.format(date)
        }

        /**
         * Splits the total into whole hours, leftover minutes and leftover seconds. For example,
         * 3725 gives 1, 2 and 5, joined with the hours, mins and sec resource words.
         */
        fun getDuration(totalSecs: Long, context: Context, activity: Activity): String {
            val hours = totalSecs / 3600
            val mins = totalSecs % 3600 / 60
            val secs = totalSecs % 60

            // Zero parts are left out, so 3600 gives only the hours part and 60 gives only the
            // minutes part. An input of 0 gives "0" followed by the sec word.
            val time = if (hours > 0) {
                if (mins > 0) {
                    if (secs > 0) {
                        hours.toString() + " " + getString(
                            activity,
                            context.getString(R.string.hours)
                        ) + " " + mins.toString() + " " + getString(
                            activity,
                            context.getString(R.string.mins)
                        ) + " " + secs.toString() + " " + getString(
                            activity,
                            context.getString(R.string.sec)
                        )
                    } else {
                        hours.toString() + " " + getString(
                            activity,
                            context.getString(R.string.hours)
                        ) + " " + mins.toString() + " " + getString(
                            activity,
                            context.getString(R.string.mins)
                        )
                    }
                } else {
                    hours.toString() + " " + getString(
                        activity,
                        context.getString(R.string.hours)
                    )
                }
            } else {
                if (mins > 0) {
                    if (secs > 0) {
                        mins.toString() + " " + getString(
                            activity,
                            context.getString(R.string.mins)
                        ) + " " + secs.toString() + " " + getString(
                            activity,
                            context.getString(R.string.sec)
                        )
                    } else {
                        mins.toString() + " " + getString(
                            activity,
                            context.getString(R.string.mins)
                        )
                    }
                } else {
                    if (secs > 0) {
                        secs.toString() + " " + getString(
                            activity,
                            context.getString(R.string.sec)
                        )
                    } else {
                        "0" + " " + getString(activity, context.getString(R.string.sec))
                    }
                }
            }
            return time
        }

        /**
         * removing the notification when its already display on the screen
         */
        fun removeNotification(ctx: Context, notifyId: Int) {
            // Cancels one notification by its ID. Cancelling an ID that is not showing does
            // nothing.
            val nMgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nMgr.cancel(notifyId)
        }

        /**
         * removing all notification once user see the all notification
         */
        fun removeAllNotification(ctx: Context) {
            // Clears every notification this app has posted, not just the ones for a single ID.
            val nMgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nMgr.cancelAll()
        }


        fun getLabourCost(totalEndTimer: String, serviceCategory: String, serviceRate: Double): Double {

            // A two-part value is minutes and seconds: "45:30" gives 0.75 + 0.00833, about 0.758
            // hours. Non-numeric parts throw NumberFormatException.
            val list = totalEndTimer.split(":")
            var hour: Double = 0.0
            var min: Double = 0.0
            var sec: Double = 0.0

            // A four-part value is read as hours, minutes and seconds from index 1 on.
            // Each part is converted to hours before the rate is applied. For "01:30:00" that is 1
            // + 30/60 + 0 = 1.5 hours, so a rate of 20.0 gives 30.0. A value with no colon fails
            // with an out-of-bounds index.
            if (list.size == 4) {
                hour = list[1].toDouble()
                min = list[2].toDouble() / 60
                sec = list[3].toDouble() / 3600
            } else if (list.size == 2) {
                min = list[0].toDouble() / 60
                sec = list[1].toDouble() / 3600
            } else {
                hour = list[0].toDouble()
                min = list[1].toDouble() / 60
                sec = list[2].toDouble() / 3600
            }

            return ((hour + min + sec) * serviceRate)
        }

        fun round(value: Double, numberOfDigitsAfterDecimalPoint: Int): Double {

            // BigDecimal(value) keeps the full binary expansion of the double before rounding half
            // up. For example, round(3.14159, 2) is 3.14 and round(2.5, 0) is 3.0, and a negative
            // digit count rounds to tens, hundreds and so on.
            var bigDecimal = BigDecimal(value)
            bigDecimal = bigDecimal.setScale(numberOfDigitsAfterDecimalPoint, RoundingMode.HALF_UP)
            return bigDecimal.toDouble()
        }

        /**
         * will return the device screen width
         *
         * @param activity current class context
         */
        fun getScreenWidth(activity: Activity): Int {
            // The size comes from the default display in pixels, and the result is its x
            // component.
            val size = Point()
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getSize(size)
            return size.x
        }

        fun loadJSONFromAsset(activity: Activity): String? {
            var json: String? = null
            try {
                // The whole asset is read in a single call sized by available(). Any IOException
                // returns null instead of throwing.
                val `is` = activity.assets.open("json/country-calling-codes.json")
                val size = `is`.available()
                val buffer = ByteArray(size)
                `is`.read(buffer)
                `is`.close()
                json = String(buffer, charset("UTF-8"))
            } catch (ex: IOException) {
                ex.printStackTrace()
                return null
            }
            return json
        }

        fun getUserCountry(context: Context): String {
            try {
                // The SIM country is used first. The network country is tried only when the SIM
                // value is missing or not two letters and the phone type is not CDMA. Results are
                // lower-cased ISO codes such as "us"; every other outcome, including a caught
                // exception, gives an empty string.
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val simCountry = tm.simCountryIso
                if (simCountry != null && simCountry.length == 2) { // SIM country code is available
                    Log.d("SimCountry", simCountry.lowercase(Locale.US))
                    return simCountry.lowercase(Locale.US)
                } else if (tm.phoneType != TelephonyManager.PHONE_TYPE_CDMA) { // phone type is not CDMA
                    val networkCountry = tm.networkCountryIso
                    if (networkCountry != null && networkCountry.length == 2) { // network country code is available
                        Log.d("networkCountry", networkCountry.lowercase(Locale.US))
                        return networkCountry.lowercase(Locale.US)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ""
        }

        fun createChatPair(customerId: Int): String {
            // The logged-in user's ID always comes first, so a user with ID 12 chatting with
            // customer 34 gets "12_34".
            return KneebuProviderApplication.getLoggedInUser(KneebuProviderApplication.pref).id.toString() + "_" + customerId.toString()
        }

        fun changeMonthFormat(date: Int): String {
            // Pads single-digit values to two digits: 5 gives "05" and 12 gives "12".
            return if (date < 10) "0$date" else date.toString()
        }

        fun changeYearFormat(year: Int): Int {
            // Keeps the last two digits as a number, so a year ending in 07 gives 7 with no
            // leading zero; changeMonthFormat can pad it.
            return year % 100
        }

        /**
         * mills must not be null, because the !! throws otherwise. The intermediate format and
         * parse steps only produce pastTime for the today check. The returned text formats mills
         * directly, using the caller's pattern for today and "MMM dd, hh:mm a" for other days.
         */
        fun gmttoLocalDateWithoutTime(mills: Long?, dateTimeFormat: String): String {

            val formatter = SimpleDateFormat("dd-MM-yyyy hh:mm:ss", Locale.ENGLISH)
            val calendar = getInstance()
            calendar.timeZone = TimeZone.getTimeZone("UTC")
            calendar.timeInMillis = mills!!
            val currentTime = formatter.format(calendar.time)

            var today = ""
            // Every exception inside this block is swallowed, so a failure returns the empty
            // string set above.
            try {
                val value = formatter.parse(currentTime)
                val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss a", getLocalForDateFormat())
                dateFormatter.timeZone = TimeZone.getDefault()

                val dateFormat = dateFormatter.format(value)

                val current = SimpleDateFormat("yyyy-MM-dd HH:mm:ss a", getLocalForDateFormat())
                val ourDate = current.parse(dateFormat)
                val pastTime = ourDate.time
                Log.d("OurDate", dateFormatter.format(ourDate))

                today = if (DateUtils.isToday(pastTime)) {
                    getDateTimeFirebase(mills, dateTimeFormat)
                } else {
                    getDateTimeFirebase(mills, "MMM dd, hh:mm a")
                }
            } catch (e: Exception) {

            }

            return today
        }

        fun getDateTimeForRecentChat(dateValue: Long, dateTimeFormat: String): String {
            val date = Date()
            date.time = dateValue
            // Messages from today show only the time, such as "09:15 PM", and other days use the
            // caller's pattern. dateValue is in milliseconds, and isToday compares it in the
            // device zone.
            return if (DateUtils.isToday(dateValue)) {
                SimpleDateFormat("hh:mm a", getLocalForDateFormat()).format(date)
            } else {
                SimpleDateFormat(dateTimeFormat, getLocalForDateFormat()).format(date)
            }
        }

        fun getFirebaseToken(): String? {
            // A missing token becomes an empty string, so callers get "" rather than null even
            // though the return type allows null.
            return FirebaseInstanceId.getInstance().token ?: ""
        }

        fun getDeviceIPAdd(context: Context): String {

            var ip = ""
            // Wi-Fi is checked before mobile data. With neither connection, or when enumerating
            // interfaces throws, the result stays empty.
            if (Connectivity.isConnectedWifi(context)) {
                val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                // WifiManager gives the address as an int, which is turned into dotted IPv4 text.
                ip = Formatter.formatIpAddress(wm.connectionInfo.ipAddress)
            } else if (Connectivity.isConnectedMobile(context)) {
                try {
                    val en = NetworkInterface.getNetworkInterfaces()
                    while (en.hasMoreElements()) {
                        val intf: NetworkInterface = en.nextElement()
                        val enumIpAddr: Enumeration<InetAddress> = intf.inetAddresses
                        while (enumIpAddr.hasMoreElements()) {
                            val inetAddress: InetAddress = enumIpAddr.nextElement()
                            if (!inetAddress.isLoopbackAddress) {
                                // On mobile data the last non-loopback address found wins.
                                ip = inetAddress.hostAddress
                            }
                        }
                    }
                } catch (e: Exception) {

                }
            }
            return ip
        }

        fun awsTranslate(sourceLanguage: String, targetLanguage: String, translateTextMessage: String): String? {
            var responseString = ""
            Log.d("AWS Translate method", "called")

            // Without credentials, the service is never called and the method returns an empty
            // string.
            val credentials = StartAWSCredentials.getAWSCredentials()
            if (credentials != null) {
                val translate = AmazonTranslateAsyncClient(credentials)
                // The handler only logs. The value this method uses comes from the returned
                // Future.
                val future = translate.translateTextAsync(TranslateTextRequest()
                        .withText(translateTextMessage)
                        .withSourceLanguageCode(sourceLanguage)
                        .withTargetLanguageCode(targetLanguage),
                    object : AsyncHandler<TranslateTextRequest, TranslateTextResult> {
                        override fun onError(exception: Exception?) {
                        }

                        override fun onSuccess(request: TranslateTextRequest?, translateTextResult: TranslateTextResult?) {
                            Log.d("Requested Text", "Original Text: " + request!!.text)
                            Log.d("TranslatedAWS Text", "Translated Text: " + translateTextResult!!.translatedText)
                        }
                    })
                // get() blocks the calling thread until the request finishes. shutdown runs in
                // finally, so the client is released even when get throws, and that exception then
                // reaches the caller.
                val translateTextResult = try { future.get() } finally { translate.shutdown() }
                responseString = translateTextResult.translatedText.toString()
            }
            return responseString
        }

        /**
         * Compress the selected image and return
         * @param imageUri The image uri that needs compressing
         * @return the compressed absolute file path
         */
        fun compressImage(imageUri: String, context: Context): String {

            // BitmapFactory.decodeFile and ExifInterface both take file paths, so the URI string
            // is first resolved to one.
            val filePathReal = getRealPathFromURI(imageUri, context)
            var scaledBitmap: Bitmap? = null

            //img loading
            val options = BitmapFactory.Options()
            // With inJustDecodeBounds set, decodeFile loads no pixels and only fills outWidth and
            // outHeight. This gives the real size without the memory cost of the full image.
            options.inJustDecodeBounds = true
            var bmp = BitmapFactory.decodeFile(filePathReal, options)

            var actualHeight = options.outHeight
            var actualWidth = options.outWidth

            //img ratio size
            val maxHeight = 816.0f
            val maxWidth = 612.0f
            // A 3000x4000 image gives 0.75 and a 4000x3000 image gives about 1.33.
            val imgRatio = actualWidth.toFloat() / actualHeight
            val maxRatio = maxWidth / maxHeight

            // Images larger than 612 by 816 are fitted inside that box with their ratio kept,
            // compared against maxRatio 0.75. For example, 4000x3000 becomes 612x459, 2000x4000
            // becomes 408x816, and 3000x4000 matches the ratio exactly and becomes 612x816. Images
            // already inside the box keep their size.
            if (actualHeight > maxHeight || actualWidth > maxWidth) {
                if (imgRatio < maxRatio) {
                    //adjust the width according to the ratio
                    actualWidth = (maxHeight / actualHeight * actualWidth).toInt()
                    actualHeight = maxHeight.toInt()
                } else if (imgRatio > maxRatio) {
                    actualHeight = (maxWidth / actualWidth * actualHeight).toInt()
                    actualWidth = maxWidth.toInt()
                } else {
                    actualHeight = maxHeight.toInt()
                    actualWidth = maxWidth.toInt()
                }
            }

            //scaling the img according to ratio
            options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight)

            //inJustDecodeBounds set false
            options.inJustDecodeBounds = false
            options.inPurgeable = true
            options.inInputShareable = true
            options.inTempStorage = ByteArray(16 * 1024)

            try {
                // After this decode, outWidth and outHeight describe the sampled bitmap, and the
                // scale ratios below depend on that.
                bmp = BitmapFactory.decodeFile(filePathReal, options)
            } catch (exception: OutOfMemoryError) {
                exception.printStackTrace()
            }

            try {
                scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888)
            } catch (exception: OutOfMemoryError) {
                exception.printStackTrace()
            }

            // The canvas is scaled about the target's centre, and the decoded bitmap is drawn
            // centred there, so it stretches to fill the target exactly. A 1000x750 decode drawn
            // into 612x459 gives a ratio of 0.612 on both axes.
            val ratioX = actualWidth / options.outWidth.toFloat()
            val ratioY = actualHeight / options.outHeight.toFloat()
            val middleX = actualWidth / 2.0f
            val middleY = actualHeight / 2.0f
            val scaleMatrix = Matrix()
            scaleMatrix.setScale(ratioX, ratioY, middleX, middleY)
            val canvas = Canvas(scaledBitmap!!)
            canvas.setMatrix(scaleMatrix)
            canvas.drawBitmap(bmp, middleX - bmp.width / 2, middleY - bmp.height / 2, Paint(Paint.FILTER_BITMAP_FLAG))
            val exif: ExifInterface
            try {
                exif = ExifInterface(filePathReal)

                // Rotations of 90, 180 or 270 degrees are applied to the pixels, so the saved JPEG
                // is upright without relying on the tag; for 90 and 270, width and height swap.
                // Any other orientation leaves an identity matrix, and an IOException keeps the
                // unrotated bitmap.
                val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                Log.d("EXIF", "Exif: $orientation")
                val matrix = Matrix()
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90f)
                    Log.d("EXIF", "Exif: $orientation")
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180f)
                    Log.d("EXIF", "Exif: $orientation")
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270f)
                    Log.d("EXIF", "Exif: $orientation")
                }
                scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0,
                    scaledBitmap.width, scaledBitmap.height, matrix,
                    true)
            } catch (e: IOException) {
                e.printStackTrace()
            }

            var out: FileOutputStream? = null
            val filename = getFilename()
            try {
                // The JPEG is written at quality 100, so the size saving comes from the smaller
                // dimensions. The returned path names the new file, not the source.
                out = FileOutputStream(filename)

                //write the compressed bitmap at the destination specified by filename.
                scaledBitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, out)

            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

            return filename

        }

        private fun getFilename(): String {
            // Output goes to a kneebu/Uploaded Document folder under external storage, which is
            // created when missing. Each file name is the current time in milliseconds followed by
            // .jpg.
            val file = File(Environment.getExternalStorageDirectory().path, "kneebu/Uploaded Document")
            if (!file.exists()) {
                file.mkdirs()
            }
            return file.absolutePath + "/" + System.currentTimeMillis() + ".jpg"

        }

        private fun getRealPathFromURI(contentURI: String, context: Context): String {
            val contentUri = Uri.parse(contentURI)
            val cursor = context.contentResolver.query(contentUri, null, null, null, null)
            // With no cursor, the URI's own path is used, which fits file URIs. Otherwise the path
            // is taken from the DATA column of the first row.
            return if (cursor == null) {
                contentUri.path ?: ""
            } else {
                cursor.moveToFirst()
                val index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                cursor.getString(index)
            }
        }

        /**
         * Starts from the smaller of the rounded height and width ratios, then increases by one
         * while the sampled pixel count would exceed twice the target pixel count. For 4000x3000
         * into 612x459, 12,000,000 / 49 = 244,898 is under the cap of 561,816, so 7 is returned.
         */
        private fun calculateInSampleSize(options: BitmapFactory.Options, actualWidth: Int, actualHeight: Int): Int {
            val height = options.outHeight
            val width = options.outWidth
            var inSampleSize = 1

            if (height > actualHeight || width > actualWidth) {
                val heightRatio = Math.round(height.toFloat() / actualHeight.toFloat())
                val widthRatio = Math.round(width.toFloat() / actualWidth.toFloat())
                inSampleSize = if (heightRatio < widthRatio) heightRatio else widthRatio
            }
            val totalPixels = (width * height).toFloat()
            val totalReqPixelsCap = (actualWidth * actualHeight * 2).toFloat()

            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++
            }
            return inSampleSize
        }

        /**
         * An empty target falls back to the currency code saved in preferences. The request runs
         * on the io scheduler and its callback on the main thread, where a successful rate is
         * stored with setLocalCurrencyValue.
         */
        fun getCurrencyValueAPI(context: Context, activity: Activity, baseCurrency: String, targetCurrency: String): String {

            var rate = ""
            if (Connectivity.isConnected(context)) {

                val currencyData = KneebuProviderApplication.getCurrencyData(KneebuProviderApplication.pref)
                val targetCurrencyCode: String = if (TextUtils.isEmpty(targetCurrency)) {
                    currencyData.currency_code
                } else {
                    targetCurrency
                }
                getCurrencyData(baseCurrency, targetCurrencyCode).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { currencyResponseModel ->

                        if (currencyResponseModel != null) {
                            // A non-success status shows the server's message. A thrown error
                            // instead closes the shared progress dialog and then shows a generic
                            // message.
                            if (currencyResponseModel.status == AppConstants.SUCCESS) {
                                rate = currencyResponseModel.data.rate

                                KneebuProviderApplication.setLocalCurrencyValue(rate, KneebuProviderApplication.pref)
                            } else {
                                showSnackBar(currencyResponseModel.message, activity)
                            }
                        }
                    }, Consumer { throwable ->
                        dismissProgressDialog()
                        Log.e("API error", "" + throwable)
                        showSnackBar(context.getString(R.string.something_went_wrong), activity)
                    })
            } else {
                // Without a connection, no request is made and a network error dialog is shown.
                showSnackBar(context.getString(R.string.err_network_response), activity)
            }


            return rate
        }


        /**
         * The map supplies the request's base_currency and target_currency parameters. Nothing is
         * sent until something subscribes to the returned Observable.
         */
        private fun getCurrencyData(baseCurrency:String,targetCurrency:String): Observable<CurrencyResponseModel> {
            val params = HashMap<String, String>()


            params["base_currency"] = baseCurrency
            params["target_currency"] = targetCurrency

            return APIServices().getApiInterface().getCurrency(params)

        }

        /**
         * An empty rate leaves the amount unconverted; otherwise the two are multiplied, so 10.0
         * with "1.5" gives 15.0. A non-numeric rate throws NumberFormatException.
         */
        fun getTheLocalCurrencyValue(baseRate: Double, rate: String): Double {
            return if (TextUtils.isEmpty(rate)) {
                baseRate
            } else {
                baseRate * rate.toDouble()
            }
        }

        /**
         * Keeps at most two decimals and makes sure a decimal point appears: 12.0 gives "12.0",
         * 3.456 gives "3.46" and 2.5 gives "2.5".
         */
        fun getInDecimalPoint(doubleValue: Double): String {
            val decimalFormat = DecimalFormat("#.##")
            val amount = decimalFormat.format(doubleValue)
            return if (!amount.contains(".")) {
                "$amount.0"
            } else {
                amount
            }
        }

        /**
         * Returns the given text unchanged
         */
        fun getString(activity: Activity, translateString: String): String {
            // Every caller here passes text already resolved through context.getString, so that
            // text is returned as it is.
            return translateString
        }

    }

}
