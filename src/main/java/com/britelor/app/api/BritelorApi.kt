/*
 * Declares the backend as a Retrofit interface, which ApiFactory.create turns into a working
 * client over OkHttp with Gson converting bodies in both directions. Most calls take the
 * authorization value as an explicit header; ApiFactory's interceptor leaves such headers alone
 * and, for calls with no Authorization header, attaches the stored session's access token when one
 * is stored. Every call suspends until the answer is converted or an exception is thrown. The
 * paths carry no leading "/" because Retrofit resolves a leading slash against the host root,
 * which would drop the "api/v1/" part of the base URL.
 */
package com.britelor.app.api

import com.britelor.app.model.ClientOpsAckRequest
import com.britelor.app.model.ClientOpsEnvelope
import com.britelor.app.model.ConversationRequest
import com.britelor.app.model.ConversationResponse
import com.britelor.app.model.ConversationsEnvelope
import com.britelor.app.model.DeviceRegisterRequest
import com.britelor.app.model.DeviceResponse
import com.britelor.app.model.HandshakeStatusResponse
import com.britelor.app.model.InvitationAcceptRequest
import com.britelor.app.model.InvitationResponse
import com.britelor.app.model.Lab2Result
import com.britelor.app.model.LoginRequest
import com.britelor.app.model.LoginResponse
import com.britelor.app.model.MessageRequest
import com.britelor.app.model.MessageResponse
import com.britelor.app.model.MessageStatusResponse
import com.britelor.app.model.MessagesEnvelope
import com.britelor.app.model.NotificationPollResponse
import com.britelor.app.model.OtaManifestResponse
import com.britelor.app.model.PublicKeyRequest
import com.britelor.app.model.PublicKeyResponse
import com.britelor.app.model.RefreshRequest
import com.britelor.app.model.RefreshResponse
import com.britelor.app.model.RevokeKeysRequest
import com.britelor.app.model.RevokeKeysResponse
import com.britelor.app.model.SafetyCodeResponse
import com.britelor.app.model.UploadPublicKeyResponse
import com.britelor.app.model.VerifiedPeersEnvelope
import com.britelor.app.model.VerifyPeerRequest
import com.britelor.app.model.VerifyPeerResponse
import com.britelor.app.model.VpnProvisionResponse
import com.britelor.app.model.VpnServersEnvelope
import com.britelor.app.model.WalkieChannelCreateRequest
import com.britelor.app.model.WalkieChannelKeysResponse
import com.britelor.app.model.WalkieChannelResponse
import com.britelor.app.model.WalkieChannelsEnvelope
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Backend calls, relative to the base URL (which ends in "api/v1/"). A non-2xx answer throws
 * retrofit2.HttpException with the status code; calls returning Unit expect an empty 204.
 * The authorization argument is the full header value, "Bearer <accessToken>".
 */
interface BritelorApi {
    /**
     * Has no header argument, so when a session is already stored, ApiFactory's interceptor adds
     * that session's token to this request too.
     */
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    /** Rotates: the refresh token sent here stops working once this succeeds. */
    @POST("auth/refresh")
    suspend fun refresh(@Body request: RefreshRequest): RefreshResponse

    /**
     * The body is the same RefreshRequest type that refresh takes, and the call returns Unit, so
     * the answer must be an empty 204.
     */
    @POST("auth/logout")
    suspend fun logout(@Header("Authorization") authorization: String, @Body request: RefreshRequest)

    @POST("devices")
    suspend fun registerDevice(
        @Header("Authorization") authorization: String,
        @Body request: DeviceRegisterRequest
    ): DeviceResponse

    /**
     * Returns the whole envelope; its list of conversations sits inside it rather than being the
     * JSON root.
     */
    @GET("conversations")
    suspend fun listConversations(@Header("Authorization") authorization: String): ConversationsEnvelope

    /** Members may be given as user ids or usernames; the caller is always added. */
    @POST("conversations")
    suspend fun createConversation(
        @Header("Authorization") authorization: String,
        @Body request: ConversationRequest
    ): ConversationResponse

    /** Oldest first; also marks the listed messages as delivered to the caller. */
    @GET("conversations/{id}/messages")
    suspend fun listMessages(
        @Header("Authorization") authorization: String,
        @Path("id") conversationId: String
    ): MessagesEnvelope

    /**
     * The reply is the single MessageResponse that the server stored for this request.
     */
    @POST("messages")
    suspend fun sendMessage(
        @Header("Authorization") authorization: String,
        @Body request: MessageRequest
    ): MessageResponse

    /** The body is {"deviceId": ...}, the caller's device that showed the message. */
    @POST("messages/{id}/read")
    suspend fun markMessageRead(
        @Header("Authorization") authorization: String,
        @Path("id") messageId: String,
        @Body body: Map<String, String>
    )

    @GET("messages/{id}/status")
    suspend fun getMessageStatus(
        @Header("Authorization") authorization: String,
        @Path("id") messageId: String
    ): MessageStatusResponse

    @POST("invitations")
    suspend fun generateInvitation(@Header("Authorization") authorization: String): InvitationResponse

    /**
     * Answers with a ConversationResponse, the same type that createConversation returns.
     */
    @POST("invitations/accept")
    suspend fun acceptInvitation(
        @Header("Authorization") authorization: String,
        @Body request: InvitationAcceptRequest
    ): ConversationResponse

    /** Replaces the key of that device. */
    @POST("keys")
    suspend fun uploadPublicKey(
        @Header("Authorization") authorization: String,
        @Body request: PublicKeyRequest
    ): UploadPublicKeyResponse

    /** The newest key of that user. */
    @GET("keys/{userId}")
    suspend fun getPublicKey(
        @Header("Authorization") authorization: String,
        @Path("userId") userId: String
    ): PublicKeyResponse

    /**
     * Takes a RevokeKeysRequest body and answers with its own response type rather than the key
     * types used by uploadPublicKey and getPublicKey.
     */
    @POST("keys/revoke-others")
    suspend fun revokeOtherKeys(
        @Header("Authorization") authorization: String,
        @Body request: RevokeKeysRequest
    ): RevokeKeysResponse

    /**
     * Uses the same conversation id in the path as listMessages and getSafetyCode.
     */
    @GET("conversations/{id}/handshake")
    suspend fun getHandshakeStatus(
        @Header("Authorization") authorization: String,
        @Path("id") conversationId: String
    ): HandshakeStatusResponse

    @GET("conversations/{id}/safety-code")
    suspend fun getSafetyCode(
        @Header("Authorization") authorization: String,
        @Path("id") conversationId: String
    ): SafetyCodeResponse

    /**
     * Takes a VerifyPeerRequest body; listVerifiedPeers is the call that reads the verified peers
     * back.
     */
    @POST("trust/verify")
    suspend fun verifyPeerFingerprint(
        @Header("Authorization") authorization: String,
        @Body request: VerifyPeerRequest
    ): VerifyPeerResponse

    @GET("trust/verified")
    suspend fun listVerifiedPeers(@Header("Authorization") authorization: String): VerifiedPeersEnvelope

    /** since is any ISO-8601 instant; null asks only for a fresh cursor. */
    @GET("notifications")
    suspend fun pollNotifications(
        @Header("Authorization") authorization: String,
        @Query("since") since: String?
    ): NotificationPollResponse

    @POST("diagnostics")
    suspend fun postClientDiagnostics(
        @Header("Authorization") authorization: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>
    )

    /** Only commands still pending for that device of the caller. */
    @GET("client-ops/{deviceId}")
    suspend fun fetchClientOpsCommands(
        @Header("Authorization") authorization: String,
        @Path("deviceId") deviceId: String
    ): ClientOpsEnvelope

    /**
     * The path carries a command id, not the device id that fetchClientOpsCommands uses; the call
     * returns Unit, so it expects an empty 204.
     */
    @POST("client-ops/{commandId}/ack")
    suspend fun ackClientOpsCommand(
        @Header("Authorization") authorization: String,
        @Path("commandId") commandId: String,
        @Body request: ClientOpsAckRequest
    )

    /** Needs no authorization. */
    @GET("ota/manifest")
    suspend fun getOtaManifest(): OtaManifestResponse

    /**
     * Returns an envelope wrapping the channels, as the other list calls do.
     */
    @GET("walkie/channels")
    suspend fun listWalkieChannels(@Header("Authorization") authorization: String): WalkieChannelsEnvelope

    @POST("walkie/channels")
    suspend fun createWalkieChannel(
        @Header("Authorization") authorization: String,
        @Body request: WalkieChannelCreateRequest
    ): WalkieChannelResponse

    /**
     * Has no body; like leave, it answers with the channel in a WalkieChannelResponse.
     */
    @POST("walkie/channels/{id}/join")
    suspend fun joinWalkieChannel(
        @Header("Authorization") authorization: String,
        @Path("id") channelId: String
    ): WalkieChannelResponse

    @POST("walkie/channels/{id}/leave")
    suspend fun leaveWalkieChannel(
        @Header("Authorization") authorization: String,
        @Path("id") channelId: String
    ): WalkieChannelResponse

    /**
     * Returns Unit, so unlike join and leave it expects an empty 204 rather than a channel.
     */
    @DELETE("walkie/channels/{id}")
    suspend fun deleteWalkieChannel(
        @Header("Authorization") authorization: String,
        @Path("id") channelId: String
    )

    /**
     * Reads the keys for the channel named by the id in the path.
     */
    @GET("walkie/channels/{id}/keys")
    suspend fun getWalkieChannelKeys(
        @Header("Authorization") authorization: String,
        @Path("id") channelId: String
    ): WalkieChannelKeysResponse

    /**
     * A POST with no body; getLastLab2 is a plain GET, and both answer with the same Lab2Result
     * type.
     */
    @POST("lab2/run")
    suspend fun runLab2(@Header("Authorization") authorization: String): Lab2Result

    @GET("lab2/last")
    suspend fun getLastLab2(@Header("Authorization") authorization: String): Lab2Result

    /** Authorized by the stored session, added by ApiFactory's interceptor. */
    @GET("vpn/servers")
    suspend fun listVpnServers(): VpnServersEnvelope

    /** Authorized by the stored session, added by ApiFactory's interceptor. */
    @POST("vpn/servers/{id}/provision")
    suspend fun provisionVpnServer(@Path("id") serverId: String): VpnProvisionResponse
}
