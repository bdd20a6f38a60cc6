// Stand-in for the maker's REST client: one page of the user list.
package com.contus.flynetwork.model.userlist

class Data(val userList: List<UserListData>, val totalPages: Int)
