/*
 * Keeps a local SQLite table of event statuses in step with a JSON payload, using the database
 * held by the MainActivity instance, and maps the English status names to French labels and back.
 * saveAllEventStatus replaces the table's rows with the array's objects, and getAllEventStatus
 * reads every row back as objects.
 */
package com.ixrebex.sophalcrm.model

import android.content.ContentValues
import android.database.Cursor
import com.ixrebex.sophalcrm.MainActivity
import org.json.JSONArray
import org.json.JSONObject

private const val TABLENAME = "eventstatus"

/**
 * Built only from the cursor's current row, so only getAllEventStatus creates instances.
 */
class EventStatus private constructor(cursor: Cursor) {

    var eventstatusid = ""
    var eventstatus = ""

    init {
        eventstatusid = cursor.getString(cursor.getColumnIndex("eventstatusid"))
        eventstatus = cursor.getString(cursor.getColumnIndex("eventstatus"))
    }

    fun  translatedEventStatus():String{
        return translateEventStatus(eventstatus)
    }

    companion object {

        /**
         * Needs an exact, case-sensitive match, e.g. "Held" gives "A eu lieu" but "held" gives "".
         */
        fun  translateEventStatus(event_status:String):String{
            return when (event_status) {
                "Held" -> "A eu lieu"
                "Planned" -> "Planifiée"
                "Not Held" -> "N'a pas eu lieu"
                else -> ""
            }
        }

        /**
         * Inverse of translateEventStatus, so a label survives a round trip; unknown labels give
         * "".
         */
        fun  reversetranslateEventStatus(event_status:String):String{
            return when (event_status) {
                "A eu lieu" -> "Held"
                "Planifiée" -> "Planned"
                "N'a pas eu lieu" -> "Not Held"
                else -> ""
            }
        }

        private fun addEventStatus(json: JSONObject):Boolean {
            val values = ContentValues()
            // getString throws JSONException when either key is missing, ending the save loop.
            values.put("eventstatusid", json.getString("eventstatusid"))
            values.put("eventstatus", json.getString("eventstatus"))

            // SQLiteDatabase.insert returns -1 on failure.
            return MainActivity.getInstance().db.insert(TABLENAME, null, values) != -1L
        }


        private fun clearEventStatus() {
            MainActivity.getInstance().db.execSQL("DELETE FROM $TABLENAME")

        }


        fun saveAllEventStatus(jsonArray: JSONArray) {
            // An empty array leaves the existing rows in place instead of clearing them.
            if (jsonArray.length() > 0) {
                clearEventStatus();
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    addEventStatus(jsonObject)
                }
            }
        }


        fun getAllEventStatus(): List<EventStatus> {
            val selectQuery = "SELECT * FROM $TABLENAME"
            val allEventStatus = mutableListOf<EventStatus>()
            val cursor = MainActivity.getInstance().db.rawQuery(selectQuery, null)
            // moveToFirst is false on an empty table, giving an empty list.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    allEventStatus.add(EventStatus(cursor))
                } while (cursor.moveToNext())
            }
            cursor.close()
            return allEventStatus

        }

    }
}
