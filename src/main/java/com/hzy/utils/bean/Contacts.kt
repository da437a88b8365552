package com.hzy.utils.bean

/** One phone row of the device's contacts (see ContactsUtil). */
data class Contacts(val name: String, val phone: String)
