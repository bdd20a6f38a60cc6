// Replacement of the maker's common library: message types (Gson stores them by name).
package com.contus.flycommons.models

enum class MessageType { TEXT, CONTACT, LOCATION, IMAGE, VIDEO, DOCUMENT, AUDIO, NOTIFICATION }
