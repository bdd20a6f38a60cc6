// Stand-in for the maker's REST client: the reply of a profile picture upload.
package com.contus.flynetwork.model.profile

class Data(val fileToken: String)
