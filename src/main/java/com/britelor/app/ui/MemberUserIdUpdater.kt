/*
 * String callback that passes the entered member user id to the view model.
 */
package com.britelor.app.ui

import com.britelor.app.viewmodel.AppViewModel

internal class MemberUserIdUpdater(
    private val model: AppViewModel,
) : (String) -> Unit {
    override fun invoke(userId: String) {
        model.updateMemberUserId(userId)
    }
}
