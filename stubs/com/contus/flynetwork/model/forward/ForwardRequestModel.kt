// Stand-in for the maker's REST client: the body of the media forward request.
package com.contus.flynetwork.model.forward

import com.contus.flynetwork.model.ForwardRequest

class ForwardRequestModel(val list: ArrayList<ForwardRequest>)
