// Replacement of the maker's common library: a REST result map handed back with the caller's callback.
package com.contus.flycommons.models

import com.contus.flycommons.FlyCallback

class CommonDTO(val data: HashMap<String, Any?>, val flyCallback: FlyCallback)
