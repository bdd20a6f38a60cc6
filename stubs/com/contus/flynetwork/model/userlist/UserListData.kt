// Stand-in for the maker's REST client: one user of the user list (profile fields as the server holds them).
package com.contus.flynetwork.model.userlist

class UserListData(
    val userId: String?, val image: String?, val nickName: String?, val email: String?,
    val mobileNumber: String?, val status: String?, val isAdminBlocked: Int?
)
