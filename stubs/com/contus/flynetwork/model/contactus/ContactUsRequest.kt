// Stand-in for the maker's REST client: a contact-us message.
package com.contus.flynetwork.model.contactus

class ContactUsRequest(val title: String, val description: String)
