/*
 * Caches activity types in the activitytypes table and maps their labels between English and
 * French. saveAllActivitiesType replaces the table contents with the rows of a JSON array.
 * activityTypes reads every row back as ActivityType objects through the private cursor
 * constructor, which copies the current row's two columns. Both go through
 * MainActivity.instance.db, so that handle must be open before either is used.
 */
package com.ixrebex.sophalcrm.model

import android.content.ContentValues
import android.database.Cursor
import com.ixrebex.sophalcrm.MainActivity
import org.json.JSONArray
import org.json.JSONObject

private val TABLENAME = "activitytypes"

class ActivityType private constructor(cursor: Cursor) {
    var activitytypeid = ""
    var activitytype = ""

    init {
        // getColumnIndex returns -1 for a missing column and getString then throws, so the cursor
        // must include both columns, which SELECT * does.
        activitytypeid = cursor.getString(cursor.getColumnIndex("activitytypeid"))
        activitytype = cursor.getString(cursor.getColumnIndex("activitytype"))
    }

    fun translatedActivityType(): String {
        return translateActivityType(activitytype)
    }

    companion object {
        /**
         * Unmatched labels come back unchanged. For example "Meeting" yields "Conférence", "Call"
         * yields "Appel", and "Task" stays "Task".
         */
        fun translateActivityType(activity_type: String) : String {
            var result = activity_type

            // The HTML-escaped "R&eacute;union" is mapped to the plain accented "Réunion".
            when (activity_type)
            {
                "Meeting" ->  result = "Conférence"
                "R&eacute;union" -> return "Réunion"
                "Call" -> return "Appel"
                "Mobile Call" -> return "Appel Mobile"
            }

            return result
        }

        /**
         * Maps French labels back to English, e.g. "Appel Mobile" to "Mobile Call". Plain
         * "Réunion" has no case here and passes through unchanged, while "R&eacute;union" still
         * becomes "Réunion".
         */
        fun reversetranslateActivityType(activity_type: String): String {

            var result = activity_type

            when (activity_type)
            {
                "Conférence" ->  result = "Meeting"
                "R&eacute;union" -> return "Réunion"
                "Appel" -> return "Call"
                "Appel Mobile" -> return "Mobile Call"
            }

            return result
        }

        /**
         * A missing key makes getString throw JSONException. The result is true unless insert
         * returned -1.
         */
        private fun addActivityType(json: JSONObject): Boolean {
            //Create a new row of values to insert
            val insertvalues = ContentValues()
            insertvalues.put("activitytypeid", json.getString("activitytypeid"))
            insertvalues.put("activitytype", json.getString("activitytype"))
            // Insert the new row, returning the row id of the new row
            return MainActivity.instance.db.insert(TABLENAME, null, insertvalues) != -1L
        }

        private fun clearActivityType() {
            MainActivity.instance.db.execSQL("DELETE FROM $TABLENAME")
        }

        /**
         * An empty array leaves the stored types untouched. Otherwise all rows are deleted first
         * and then each element is inserted, so the table mirrors the latest non-empty download.
         */
        fun saveAllActivitiesType(jsonArray: JSONArray) {
            if (jsonArray.length() > 0) {
                clearActivityType()
                for (i in 0..(jsonArray.length() - 1)) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    addActivityType(jsonObject)
                }
            }
        }

        /**
         * Runs a fresh query on every access. Rows come back in the order the query yields them,
         * and an empty table gives an empty list.
         */
        val activityTypes: List<ActivityType>
            get() {
                val activityTypesList = ArrayList<ActivityType>()
                val cursor = MainActivity.instance.db.rawQuery(
                        "SELECT * FROM $TABLENAME",
                        null
                )
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            activityTypesList.add(ActivityType(cursor))
                        } while (cursor.moveToNext())
                    }
                }
                cursor.close()
                return activityTypesList
            }
    }
}
