/*
 * Wraps the rules-engine network calls as suspend functions, so callers must run them from a
 * coroutine. Each function builds a client from the caller's token, makes one remote call inside
 * the inherited apiRequest wrapper, and returns the typed result. The class keeps no state, so its
 * calls need no fixed order.
 */
package rules2

import app.api.ApiException
import app.api.SafeApiRequest
import app.api.VivaApi
import com.nordelia.viva.rulesEngine.model.RulesEngineDataModel
import com.nordelia.viva.rulesEngine.model.RulesEngineDataModelList
import com.nordelia.viva.rulesEngine.model.SupportedCommandsAndEventsList
import com.nordelia.viva.rulesEngine.network.request.ToogleRule
import com.nordelia.viva.rulesEngine.network.request.UserInfo
import com.nordelia.viva.rulesEngine.network.request.UserInfoWithRuleID
import com.nordelia.viva.rulesEngine.network.response.RulesResponse

class RulesEngineRepository : SafeApiRequest() {

    @Throws(ApiException::class)
    suspend fun getSupportedCommandsAndEvents(token: String, userInfo: UserInfo): SupportedCommandsAndEventsList{
        // A new client is built on every call, so a changed token takes effect on the next request
        // without recreating this repository.
        return apiRequest {VivaApi.create(token).getProductRulesInfo(userInfo)}
    }

    @Throws(ApiException::class)
    suspend fun getAllRules(token: String, userInfo: UserInfo): RulesEngineDataModelList{
        return apiRequest { VivaApi.create(token).listRules(userInfo) }
    }

    @Throws(ApiException::class)
    suspend fun createRule(token: String, ruleModel: RulesEngineDataModel):RulesResponse{
        return apiRequest { VivaApi.create(token).createRule(ruleModel) }
    }

    @Throws(ApiException::class)
    suspend fun toogleRule(token: String, toggleRule: ToogleRule): RulesResponse{
        return apiRequest {  VivaApi.create(token).toggleRule(toggleRule) }
    }

    @Throws(ApiException::class)
    suspend fun deleteRule(token: String, deleteUser: UserInfoWithRuleID):RulesResponse{
        // Deletion is addressed by user info plus a rule ID rather than by a full rule model.
        return apiRequest { VivaApi.create(token).deleteRule(deleteUser) }
    }

    @Throws(ApiException::class)
    suspend fun editRule(token: String, ruleModel: RulesEngineDataModel):RulesResponse{
        // Sends the same model type as createRule; only the remote endpoint differs.
        return apiRequest { VivaApi.create(token).editRule(ruleModel) }
    }

}
