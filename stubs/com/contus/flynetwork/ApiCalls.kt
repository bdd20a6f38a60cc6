// Stand-in for the maker's REST client: the Retrofit interface of the REST calls the SDK makes itself.
// Paths are the stand-in server's (standin.RestServer); media is stored and served under media/.
package com.contus.flynetwork

import com.contus.flynetwork.model.DeleteRequest
import com.contus.flynetwork.model.MessageDeliveryResponse
import com.contus.flynetwork.model.StatusResponse
import com.contus.flynetwork.model.forward.ForwardRequestModel
import com.contus.flynetwork.model.forward.ForwardResponse
import kotlinx.coroutines.Deferred
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface ApiCalls {
    @POST("users/fcm-token")
    fun updateFirebaseToken(@Body params: HashMap<String, String>): Deferred<Response<StatusResponse>>

    @POST("messages/delivery")
    fun messageDelivery(@Body params: HashMap<String, String>): Deferred<Response<MessageDeliveryResponse>>

    @POST("media/forward")
    fun forwardMessages(@Body request: ForwardRequestModel): Deferred<Response<ForwardResponse>>

    @POST("media/delete")
    fun deleteMessages(@Body request: DeleteRequest): Deferred<Response<StatusResponse>>

    @Multipart
    @POST("media/")
    fun uploadMediaCallForService(
        @Part file: MultipartBody.Part?, @Part groupId: MultipartBody.Part?, @Part toUser: MultipartBody.Part?,
        @Part msgId: MultipartBody.Part?, @Part type: MultipartBody.Part?
    ): Deferred<Response<ResponseBody>>

    @GET("media/{fileToken}")
    fun downloadMediaCall(@Path("fileToken") fileUrl: String): Call<ResponseBody>
}
