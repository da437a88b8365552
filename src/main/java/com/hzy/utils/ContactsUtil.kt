/*
 * Reads every phone-number row from the device's contacts provider and turns each row into a
 * Contacts pairing a display name with a number. One cursor is walked row by row and closed in the
 * finally block on every path. A null cursor or any thrown exception yields an empty list.
 */
package com.hzy.utils

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract
import com.hzy.utils.bean.Contacts

@SuppressLint("Range")
object ContactsUtil {
    fun getContacts(context: Context): List<Contacts> {
        var phones: Cursor? = null
        val contacts: MutableList<Contacts> = mutableListOf()
        try {
            phones = context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                null,
                null,
                null
            )
            phones ?: return listOf()
            while (phones.moveToNext()) {
                val name: String = phones.getString(phones.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)) ?: ""
                // The data1 column holds the number on phone rows, so a contact with several
                // numbers yields one entry per number.
                val phone: String = phones.getString(phones.getColumnIndex("data1")) ?: ""
                contacts.add(Contacts(name, phone))
            }
            return contacts
        } catch (e: Exception) {
            e.printStackTrace()
            return listOf()
        } finally {
            phones?.close()
        }
    }
}
