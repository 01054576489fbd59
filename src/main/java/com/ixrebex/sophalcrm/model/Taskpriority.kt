/*
 * Stores task priorities in a local SQLite table and translates priority labels between the
 * English stored form and French display text. saveAllTaskPriorities clears the table and inserts
 * each JSON object, and getTaskpriorities reads the rows back through the private cursor
 * constructor.
 */
package com.ixrebex.sophalcrm.model

import android.content.ContentValues
import android.database.Cursor
import com.ixrebex.sophalcrm.MainActivity
import org.json.JSONArray
import org.json.JSONObject

private val TABLENAME = "taskpriority"

class Taskpriority private constructor(cursor: Cursor) {
    var taskpriorityid = ""
    var taskpriority = ""

    init {
        taskpriorityid = cursor.getString(cursor.getColumnIndex("taskpriorityid"))
        taskpriority = cursor.getString(cursor.getColumnIndex("taskpriority"))
    }

    fun translatedTaskpriority(): String {
        return translateTaskpriority(taskpriority)

    }

    companion object {
        fun translateTaskpriority(task_priority: String): String {
            // Each matching branch returns early; an unrecognised value falls through to the empty
            // string below.
            when (task_priority) {
                "High" -> return "Haute"
                "Medium" -> return "Moyenne"
                "Low" -> return "Basse"
            }
            return ""
        }

        /**
         * Inverse of translateTaskpriority, so "Haute" returns "High"; any other label, including
         * the English form, returns an empty string.
         */
        fun reversetranslateTaskpriority(task_priority: String): String {
            when (task_priority) {
                "Haute" -> return "High"
                "Moyenne" -> return "Medium"
                "Basse" -> return "Low"
            }
            return ""
        }

        /**
         * Public, so the table can also be emptied outside saveAllTaskPriorities.
         */
        fun clearTaskpriorityDB() {
            val db = MainActivity.instance.db
            db.execSQL("DELETE FROM " + TABLENAME)
        }

        private fun addTaskpriority(json: JSONObject): Boolean {
            val db = MainActivity.instance.db
            val values = ContentValues()
            values.put("taskpriorityid", json.getString("taskpriorityid"))
            values.put("taskpriority", json.getString("taskpriority"))
            val id = db.insert(TABLENAME, null, values)
            return id != -1L
        }

        fun saveAllTaskPriorities(jsonArray: JSONArray) {
            // Empty input leaves the stored priorities as they are; otherwise the rows are
            // replaced. For example, a three-element array runs i = 0, 1, 2 after the delete.
            if (jsonArray.length() > 0) {

                clearTaskpriorityDB()
                for (i in 0..jsonArray.length() - 1) {
                    addTaskpriority(jsonArray.getJSONObject(i))
                }
            }
        }


        fun getTaskpriorities(): List<Taskpriority> {
            val db = MainActivity.instance.db
            val res = db.rawQuery("SELECT * FROM " + TABLENAME, null)
            var taskpriorities = ArrayList<Taskpriority>()
            // An empty table gives an empty list, in the order SQLite returns the rows.
            if (res != null && res.moveToFirst()) {
                do {
                    val tp = Taskpriority(res)
                    taskpriorities.add(tp)

                } while (res.moveToNext())
            }
            res.close()
            return taskpriorities
        }
    }
}
