package com.britelor.app.background

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.britelor.app.api.ApiFactory
import com.britelor.app.data.BritelorRepository
import com.britelor.app.data.local.BackgroundSyncStatusStore
import com.britelor.app.data.local.BritelorDatabase
import com.britelor.app.data.local.SessionStore
import com.britelor.app.security.MessageCipher
import com.britelor.app.security.e2ee.E2eeIdentityStore
import com.britelor.app.security.e2ee.E2eeService
import com.britelor.app.session.SessionCoordinator
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.HttpException

/**
 * One background sync pass, run by BackgroundSyncScheduler's periodic and immediate work:
 * refresh the stored session, sync the conversations and each one's messages, flush the queue of
 * outgoing messages. Every pass records its run and its success or error in
 * BackgroundSyncStatusStore, which the lab screen shows.
 */
class BackgroundSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val status = BackgroundSyncStatusStore(ctx)
        status.markRun(System.currentTimeMillis())
        val sessions = SessionStore(ctx)
        // Signed out: nothing to sync, and retrying would not change that, so the pass ends as a
        // success with the reason recorded. Logging in schedules the work again.
        if (sessions.load() == null) {
            status.markError(System.currentTimeMillis(), NO_SESSION)
            return Result.success()
        }
        // Built as BritelorConnectionService builds it for its passes.
        val repo = BritelorRepository(
            api = ApiFactory.create("https://messaging.example/api/v1/", sessions),
            dao = BritelorDatabase.getInstance(ctx).britelorDao(),
            messageCipher = MessageCipher(),
            e2eeService = E2eeService(E2eeIdentityStore(ctx)),
        )
        val coordinator = SessionCoordinator(sessions, repo)

        return try {
            // Null here means the refresh token was refused and the session dropped.
            val session = coordinator.refreshStoredSession()
            if (session == null) {
                status.markError(System.currentTimeMillis(), NO_SESSION)
                return Result.success()
            }
            val token = session.accessToken
            // Each conversation is tried even when an earlier one failed; the first failure then
            // fails the pass after the queue is flushed.
            var conversationFailure: Throwable? = null
            repo.syncConversations(token).items.forEach { conversation ->
                try {
                    repo.syncMessages(token, conversation.id)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    if (conversationFailure == null) conversationFailure = error
                }
            }

            // A message that can't go yet (for example the peer has no key) stays queued for a
            // later pass and does not fail this one.
            val userId = session.user?.id
            val deviceId = session.deviceId
            if (userId != null && deviceId != null) {
                repo.listPendingMessages().forEach { pending ->
                    runCatching {
                        repo.sendMessage(token, pending.conversationId, deviceId, userId, pending.payload, pending.id)
                        repo.removePendingMessage(pending.id)
                    }
                }
            }
            conversationFailure?.let { throw it }
            status.markSuccess(System.currentTimeMillis())
            Result.success()
        } catch (error: CancellationException) {
            // Stopped by WorkManager (constraints lost): it runs the work again itself.
            throw error
        } catch (error: Throwable) {
            status.markError(System.currentTimeMillis(), describe(error))
            Result.retry()
        }
    }

    private fun describe(error: Throwable): String = when (error) {
        is HttpException -> "HTTP ${error.code()}"
        else -> error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName
    }

    private companion object {
        const val NO_SESSION = "sin sesion"
    }
}
