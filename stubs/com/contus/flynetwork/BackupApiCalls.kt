// Stand-in for the maker's REST client: the Retrofit interface of the backup server (the SDK calls none of it).
package com.contus.flynetwork

interface BackupApiCalls
