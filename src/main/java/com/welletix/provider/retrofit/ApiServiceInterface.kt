/*
 * Declares the app's HTTP endpoints for Retrofit. Each method maps to a path resolved against the
 * base URL of the Retrofit instance that created the proxy, and returns an RxJava Observable that
 * runs the call when subscribed. Most calls are POSTs carrying either form-encoded fields, whose
 * values are converted to strings, or a multipart body built by the caller; a few use GET or PUT
 * with query or form parameters. No method takes a user ID or token, because the backend client's
 * interceptor adds those as headers.
 */
package com.welletix.provider.retrofit

import com.welletix.provider.models.AddCardModel
import com.welletix.provider.models.AddPromoCode
import com.welletix.provider.models.AppVersionModel
import com.welletix.provider.models.AutoStartStatusModel
import com.welletix.provider.models.CardDetailModel
import com.welletix.provider.models.CheckLocationModel
import com.welletix.provider.models.CommonModel
import com.welletix.provider.models.CurrencyResponseModel
import com.welletix.provider.models.GetAllFilterCatListModel
import com.welletix.provider.models.GetBankDetailsModel
import com.welletix.provider.models.GetCategoryModel
import com.welletix.provider.models.GetCompanyListModel
import com.welletix.provider.models.GetCompleteListModel
import com.welletix.provider.models.GetCountryCodeModel
import com.welletix.provider.models.GetNotificationModel
import com.welletix.provider.models.GetPageModel
import com.welletix.provider.models.GetPaypalResponse
import com.welletix.provider.models.GetPendingReqModel
import com.welletix.provider.models.GetReviewResponse
import com.welletix.provider.models.GetStateModel
import com.welletix.provider.models.GetUserExist
import com.welletix.provider.models.GooglePlaceApiModel
import com.welletix.provider.models.IpResponse
import com.welletix.provider.models.RatingResponse
import com.welletix.provider.models.ReqStatusForNotification
import com.welletix.provider.models.SignUpModel
import com.welletix.provider.models.TotalEarningsModel
import com.welletix.provider.models.TransHistoryModel
import com.welletix.provider.models.WorkHistoryResponse
import com.welletix.user.models.ThreadListResponse
import com.welletix.user.models.ThreadMsgResponse
import io.reactivex.Observable
import java.util.HashMap
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

/**
 * The same interface is instantiated against both base URLs, so every method exists on both
 * proxies, and the proxy used decides which host a relative path reaches.
 */
interface ApiServiceInterface {

    @FormUrlEncoded
    @POST("update-language")
    fun updateLangAPI(@FieldMap hashMap: HashMap<String, String>): Observable<CommonModel>

    /**
     * Takes no parameters, so the POST carries an empty body and the server sees only the headers.
     */
    @POST("getallcategories")
    fun getAllCatList(): Observable<GetAllFilterCatListModel>

    @POST("getversion")
    fun checkVersionOfApp(): Observable<AppVersionModel>

    /**
     * The request ID is a String here but an Int in acceptUserReq and the task-status calls. Both
     * end up as the same decimal text in the form.
     */
    @FormUrlEncoded
    @POST("getrequeststatus")
    fun getNotifiServiceReq(@Field("request_id") requestId: String): Observable<ReqStatusForNotification>

    @FormUrlEncoded
    @POST("getpage")
    fun getPage(@Field("name") name: String): Observable<GetPageModel>

    @FormUrlEncoded
    @POST("isuserexistforsp")
    fun isUserExistForsp(@FieldMap hashMap: HashMap<String, String>): Observable<GetUserExist>

    @FormUrlEncoded
    @POST("getotp", )
    fun getOTP(@FieldMap hashMap: HashMap<String, String>): Observable<CommonModel>

    @FormUrlEncoded
    @POST("verifyotp")
    fun verifyOTP(@FieldMap hashMap: HashMap<String, String>): Observable<CommonModel>

    /**
     * The caller assembles the whole multipart body, text parts and any file parts alike. Retrofit
     * sends it as given, with its multipart content type.
     */
    @POST("spsignup")
    fun signup(@Body body: MultipartBody): Observable<SignUpModel>

    /**
     * Nothing in the call identifies the user, so the profile returned depends on the ID and token
     * headers added by the interceptor.
     */
    @POST("getprofileforsp")
    fun getProfile(): Observable<SignUpModel>

    @FormUrlEncoded
    @POST("splogin")
    fun login(@FieldMap hashMap: HashMap<String, String>): Observable<SignUpModel>

    @FormUrlEncoded
    @POST("forgotpasswordforsp")
    fun forgetPassword(@FieldMap hashMap: HashMap<String, String>): Observable<CommonModel>

    @FormUrlEncoded
    @POST("changefpPasswordforsp")
    fun changefpPassword(@FieldMap hashMap: HashMap<String, String>): Observable<CommonModel>

    /**
     * Posts to the same verifyotp path as verifyOTP, with the same map parameter and CommonModel
     * response.
     */
    @FormUrlEncoded
    @POST("verifyotp")
    fun checkFPCode(@FieldMap hashMap: HashMap<String, String>): Observable<CommonModel>

    /**
     * Takes a MutableMap rather than a HashMap, so any mutable map implementation can be passed.
     */
    @FormUrlEncoded@POST("adduserreview")
    fun addUserReview(@FieldMap hashMap: MutableMap<String, String>): Observable<RatingResponse>

    @POST("editspprofile")
    fun editProfile(@Body body: MultipartBody): Observable<SignUpModel>

    @POST("getbankdetail")
    fun getBankDetails(): Observable<GetBankDetailsModel>

    @POST("updatebankdetail")
    fun updateBankDetails(@Body body: MultipartBody): Observable<CommonModel>

    @POST("addbankaccount")
    fun addBankDetails(@Body body: MultipartBody): Observable<CommonModel>

    @FormUrlEncoded
    @POST("setnotificationasreadforsp")
    fun readNotification(@Field("notification_id") notifiIdToRead: String): Observable<CommonModel>

    @FormUrlEncoded
    @POST("contactus")
    fun contactUs(@FieldMap hashMap: HashMap<String, String>): Observable<CommonModel>

    /**
     * Paging goes by last_id. The Int is sent as decimal text, so 42 becomes "42".
     */
    @FormUrlEncoded
    @POST("getnotificationlistforsp")
    fun getNotification(@Field("last_id") lastFetchedElement: Int): Observable<GetNotificationModel>

    @POST("category")
    fun getCategory(): Observable<GetCategoryModel>

    /**
     * cat_details is a single string field, so any structured category data must be serialized by
     * the caller first.
     */
    @FormUrlEncoded
    @POST("addcategory")
    fun addCategory(@Field("cat_details") catList: String): Observable<SignUpModel>

    @FormUrlEncoded
    @POST("getsubcategorylist")
    fun getSubCategory(@Field("category_id") catId: String): Observable<GetCategoryModel>

    @FormUrlEncoded
    @POST("updatetaskstatusforsp")
    fun updatetaskstatus(@FieldMap hashMap: HashMap<String, String>): Observable<CommonModel>

    @POST("logout")
    fun logout(): Observable<CommonModel>

    @FormUrlEncoded
    @POST("touchback")
    fun touchBack(@Field("request_id") userReqId: String): Observable<CommonModel>

    @FormUrlEncoded
    @POST("changepassword")
    fun changePassword(@FieldMap hashMap: HashMap<String, String>): Observable<CommonModel>

    @FormUrlEncoded
    @POST("setspavailability")
    fun setspavailability(@Field("status") status: String): Observable<CommonModel>

    @FormUrlEncoded
    @POST("verifypassword")
    fun verifyCurrentPW(@Field("password") password: String): Observable<CommonModel>

    /**
     * All four category changes travel in one request as separate string fields, each prepared by
     * the caller.
     */
    @FormUrlEncoded
    @POST("editspcategory")
    fun editCategory(@Field("added_categories") addedCats: String,
                     @Field("updated_categories") updatedCats: String,
                     @Field("removed_categories") removed_categories: String,
                     @Field("removed_images") removed_images: String): Observable<SignUpModel>

    @FormUrlEncoded
    @POST("getservicerequest")
    fun getServiceRequest(@Field("status") status: String,
                            @Field("last_id") lastFetchedElement: Int,
                            @Field("recurring_type") recurring_type: String): Observable<GetPendingReqModel>

    @FormUrlEncoded
    @POST("acceptuserrequest")
    fun acceptUserReq(@Field("request_id") requested_id: Int,
                    @Field("action") action: String): Observable<CommonModel>

    /**
     * Query parameters go into the URL even though this is a POST. The path is relative, so it
     * reaches the place-details host only through googleInterface; called through apiInterface, it
     * resolves against BASE_URL. The caller supplies the key on every call.
     */
    @POST("maps/api/place/details/json")
    fun getAddressJson(@Query("placeid") placeidValue: String, @Query("key") keyValue: String): Observable<GooglePlaceApiModel>

    /**
     * Doubles are written in their Kotlin string form, so 12.5 is sent as "12.5" and 40.0 as
     * "40.0". duration is a Double here, unlike the Int duration in endService.
     */
    @FormUrlEncoded
    @POST("updaterecurringtaskstatus")
    fun endTaskForRecurring(@Field("request_id") requested_id: Int,
                      @Field("action") action: String,
                      @Field("other_amount") otherAmount: Double,
                      @Field("labour_amount") labourAmount: Double,
                      @Field("duration") totalHours: Double,
                      @Field("endtime") endTime: Long,
                      @Field("promocode_id") promoCodeId: Int,
                      @Field("description") description: String): Observable<AutoStartStatusModel>



    /**
     * Posts to the same updatetaskstatusforsp path as updatetaskstatus, but with fixed typed
     * fields instead of a caller-built map. starttime is a Long sent as its decimal value.
     */
    @FormUrlEncoded
    @POST("updatetaskstatusforsp")
    fun updateTaskStatus(@Field("request_id") requested_id: Int,
                      @Field("status") status: String,
                      @Field("starttime") starttime: Long): Observable<AutoStartStatusModel>

    @FormUrlEncoded
    @POST("updaterecurringtaskstatus")
    fun updateTaskStatusForRecurringReq(@Field("request_id") requested_id: Int,
                                        @Field("action") action: String,
                                        @Field("starttime") starttime: Long): Observable<AutoStartStatusModel>

    /**
     * duration is an Int here, so 90 is sent as "90" with no decimal part, while the amounts keep
     * their Double form.
     */
    @FormUrlEncoded
    @POST("endservice")
    fun endService(@Field("other_amount") otherAmount: Double,
                      @Field("labour_amount") labourAmount: Double,
                     @Field("request_id") requested_id: Int,
                   @Field("duration") totalSeconds: Int,
                   @Field("endtime") endTime: Long,
                      @Field("promocode_id") promoCodeId: Int,
                      @Field("description") description: String): Observable<AutoStartStatusModel>


    @FormUrlEncoded
    @POST("getcompletedservicedetail")
    fun getCompletedServiceDetail(@Field("request_id") request_id: Int): Observable<GetCompleteListModel>

    @FormUrlEncoded
    @POST("refundpayment")
    fun refundPayment(@FieldMap hashMap: MutableMap<String, String>): Observable<CommonModel>

    @GET("spusers/get_paypal_information")
    fun getPaypalData(): Observable<GetPaypalResponse>

    /**
     * A PUT with a form-encoded body. It returns the same GetPaypalResponse model as the GET
     * above.
     */
    @FormUrlEncoded
    @PUT("spusers/update_paypal_information")
    fun addPayPalDetails(@Field("paypal_email") emailId: String): Observable<GetPaypalResponse>
    //---------------getCompanyInfo

    @POST("getcompanies")
    fun getCompanyNameList(): Observable<GetCompanyListModel>

    /**
     * Reviews are paged by last_id and filtered by company_id, both sent as decimal text.
     */
    @FormUrlEncoded
    @POST("getmyreviewlist")
    fun getReviewList(@Field("last_id") lastFetchedElement: Int,
                      @Field("company_id") company_id: Int): Observable<GetReviewResponse>
    //------------------transactionHistory

    @FormUrlEncoded
    @POST("getCurrency")
    fun getCurrency(@FieldMap hashMap: HashMap<String, String>): Observable<CurrencyResponseModel>

    /**
     * An absolute URL replaces the base URL, so this call reaches the same host whichever proxy
     * makes it. The header interceptor adds the app headers only if that host equals BASE_URL's
     * host.
     */
    @GET("http://ip-api.com/json")
    fun ipApi(): Observable<IpResponse>

    @FormUrlEncoded
    @POST("gettransactionhistory")
    fun getTotalEarnings(@Field("type") type: String,
                         @Field("last_id") last_id: Int): Observable<TotalEarningsModel>

    /**
     * Uses the same gettransactionhistory path as getTotalEarnings, but the caller picks the
     * fields through a map, and the reply is parsed into TransHistoryModel instead of
     * TotalEarningsModel.
     */
    @FormUrlEncoded
    @POST("gettransactionhistory")
    fun getTransHistoryDetail(@FieldMap hashMap: HashMap<String, String>): Observable<TransHistoryModel>

    @GET("countries")
    fun getCountryList(): Observable<GetCountryCodeModel>

    /**
     * country_id is appended as a query parameter, so 5 gives states?country_id=5.
     */
    @GET("states")
    fun getStateList(@Query("country_id") country_id: Int): Observable<GetStateModel>
    //----------------addcc card

    @FormUrlEncoded
    @POST("getccdetail")
    fun getccdetail(@FieldMap hashMap: HashMap<String, String>): Observable<CardDetailModel>

    /**
     * Card fields come from a caller-built map. This call and updateccDetails share the
     * AddCardModel response.
     */
    @FormUrlEncoded
    @POST("addccdetail")
    fun addccdetail(@FieldMap hashMap: HashMap<String, String>): Observable<AddCardModel>

    @FormUrlEncoded
    @POST("updateccdetail")
    fun updateccDetails(@FieldMap hashMap: HashMap<String, String>): Observable<AddCardModel>

    //----------------recurring

    @FormUrlEncoded
    @POST("getrecurringrequesthistory")
    fun getRecurringHistory(@Field("request_id") requested_id: Int): Observable<WorkHistoryResponse>

    /**
     * Uses the same GetCompleteListModel as getCompletedServiceDetail, but sends history_id
     * alongside request_id.
     */
    @FormUrlEncoded
    @POST("getcompletedrecurringdetail")
    fun getRecurringDetails(@Field("request_id") requested_id: Int,
                            @Field("history_id") history_id: Int): Observable<GetCompleteListModel>

    //-----------------promocode
    @FormUrlEncoded
    @POST("getpromocodedetail")
    fun getPromoCodeDetailsWS(@Field("promocode") promoCode: String,
                              @Field("promocode_for") promoCodeFor: String): Observable<AddPromoCode>

    /**
     * Sends the same two fields as getPromoCodeDetailsWS, but to addpromocodeforuser; both return
     * AddPromoCode.
     */
    @FormUrlEncoded
    @POST("addpromocodeforuser")
    fun addPromoCode(@Field("promocode") addPromoCode: String,
                     @Field("promocode_for") promoCodeFor: String): Observable<AddPromoCode>

    /**
     * No fields are sent, so the server can tell which promo code is meant only from the request
     * headers.
     */
    @POST("removepromocode")
    fun removePromoCode(): Observable<CommonModel>
    //------------------inquiry

    @POST("inquiry/listing")
    fun listAllThreads(): Observable<ThreadListResponse>

    /**
     * The thread ID is an Int sent as decimal text, and reply_by is a free string chosen by the
     * caller.
     */
    @FormUrlEncoded
    @POST("inquiry/reply_to_topic")
    fun replyMsgToThread(@Field("id") threadId: Int,
                         @Field("message") threadMessage: String,
                         @Field("reply_by") replyBy: String): Observable<CommonModel>

    @FormUrlEncoded
    @POST("inquiry/contactus_new")
    fun createNewThreadForContactUs(@FieldMap hashMap: MutableMap<String, String>): Observable<CommonModel>

    /**
     * Messages within one thread are paged with last_id, like the other list calls.
     */
    @FormUrlEncoded
    @POST("inquiry/listing_all_threads")
    fun listThreadMessages(@Field("id") threadId: Int, @Field("last_id") lastId: Int): Observable<ThreadMsgResponse>

    @FormUrlEncoded
    @POST("updatesplocationtype")
    fun updateLocationType(@FieldMap hashMap: HashMap<String, String>): Observable<CommonModel>

    @GET("spusers/check_location_details")
    fun checkLocationDetails(): Observable<CheckLocationModel>

    /**
     * A PUT whose form fields come from the caller's map, whereas updateLocationType sends its map
     * with POST.
     */
    @FormUrlEncoded
    @PUT("spusers/update_location_details")
    fun updateLocationDetails(@FieldMap hashMap: MutableMap<String, String>): Observable<CommonModel>

}
