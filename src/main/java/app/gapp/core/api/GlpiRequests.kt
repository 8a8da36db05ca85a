package app.gapp.core.api

import app.callback.ApiCallback
import app.gapp.TaskLauncher
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.Entity
import gal.tic.gapp.elementos.GlpiUser

/**
 * Server calls of the main screen under the names of what they do. Each one starts the
 * TaskLauncher method whose task does it.
 */
object GlpiRequests {

    /** TicketCountLoader: the reply carries the number of solved tickets awaiting my approval. */
    @JvmStatic
    fun fetchApprovalCount(requestCode: Int, callback: ApiCallback, user: GlpiUser, config: ConfigGapp) =
        TaskLauncher.startFetchTicketCount(requestCode, callback, user, config)

    /** GenericFetchTask: runs the search query and fills GLPIClass.tickets. */
    @JvmStatic
    fun searchTickets(query: String, callback: ApiCallback, requestCode: Int, user: GlpiUser, config: ConfigGapp) =
        TaskLauncher.startFetchByQuery(query, callback, requestCode, user, config)

    /** ChangeEntitiesTask: the reply carries applyRecursivity. */
    @JvmStatic
    fun changeActiveEntity(entity: Entity, wantRecursivity: Boolean, applyRecursivity: Boolean, callback: ApiCallback,
                           requestCode: Int, user: GlpiUser, config: ConfigGapp) =
        TaskLauncher.startChangeActiveEntity(entity, wantRecursivity, applyRecursivity, callback, requestCode, user, config)

    /** ChangeProfileTask, which goes on with ActiveProfileTask. */
    @JvmStatic
    fun changeActiveProfile(profileId: Int, callback: ApiCallback, requestCode: Int, user: GlpiUser, config: ConfigGapp) =
        TaskLauncher.startChangeActiveProfile(profileId, callback, requestCode, user, config)

    /** SessionLoader: fills the user from getFullSession. */
    @JvmStatic
    fun fetchFullSession(callback: ApiCallback, requestCode: Int, user: GlpiUser, config: ConfigGapp) =
        TaskLauncher.startFetchFullSession(callback, requestCode, user, config)

    /** EntitiesTask: the reply carries the entities as a JSON array string. */
    @JvmStatic
    fun fetchMyEntities(callback: ApiCallback, requestCode: Int, user: GlpiUser, config: ConfigGapp) =
        TaskLauncher.startFetchMyEntities(callback, requestCode, user, config)

    /** ActiveEntitiesTask: the reply carries the active Entity, its recursivity as the message. */
    @JvmStatic
    fun fetchActiveEntity(callback: ApiCallback, requestCode: Int, user: GlpiUser, config: ConfigGapp) =
        TaskLauncher.startFetchActiveEntities(callback, requestCode, user, config)

    /** SessionKillTask: ends the session, without a reply. */
    @JvmStatic
    fun killSession(user: GlpiUser, config: ConfigGapp) = TaskLauncher.startKillSession(user, config)
}
