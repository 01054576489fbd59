/*
 * Caches CRM users in a local SQLite table and looks them up by id, by user name or by role
 * hierarchy. saveAllUsers replaces the table from a JSON array, renaming server keys to column
 * names, and the private cursor constructor turns rows back into User objects. Lookups that find
 * no row return a blank User from the no-argument constructor, whose fields are all empty strings,
 * instead of null. roleSubUsers combines Role.subRoles with getAllUsers to list the ids of users
 * under a role.
 */
package com.ixrebex.sophalcrm.model

import android.content.ContentValues
import android.database.Cursor
import com.ixrebex.sophalcrm.MainActivity
import com.ixrebex.sophalcrm.util.TABID
import org.json.JSONArray
import org.json.JSONObject

private val TABLENAME = "users"

class User {
    var id = ""
    var user_name = ""
    var first_name = ""
    var last_name = ""
    var email = ""
    var sector = ""
    var sector1 = ""
    var sector2 = ""
    var sector3 = ""
    var sector4 = ""
    var role_id = ""


    /**
     * Each column is copied only when it is non-null, so a SQL NULL leaves the field at its
     * empty-string default.
     */
    private constructor(cursor: Cursor) {
        if (cursor.getString(cursor.getColumnIndex("id")) != null) {
            id = cursor.getString(cursor.getColumnIndex("id"))
        }
        if (cursor.getString(cursor.getColumnIndex("user_name")) != null) {
            user_name = cursor.getString(cursor.getColumnIndex("user_name"))
        }
        if (cursor.getString(cursor.getColumnIndex("first_name")) != null) {
            first_name = cursor.getString(cursor.getColumnIndex("first_name"))
        }
        if (cursor.getString(cursor.getColumnIndex("last_name")) != null) {
            last_name = cursor.getString(cursor.getColumnIndex("last_name"))
        }
        if (cursor.getString(cursor.getColumnIndex("email")) != null) {
            email = cursor.getString(cursor.getColumnIndex("email"))
        }
        // Sector columns also skip the literal text "null". org.json getString turns a JSON null
        // into that string and addUser stores it unchanged, so a user with a null secteur_id ends
        // up with sector = "".
        if (cursor.getString(cursor.getColumnIndex("sector")) != null && cursor.getString(cursor.getColumnIndex("sector")) != "null") {
            sector = cursor.getString(cursor.getColumnIndex("sector"))
        }
        if (cursor.getString(cursor.getColumnIndex("sector1")) != null && cursor.getString(cursor.getColumnIndex("sector1")) != "null") {
            sector1 = cursor.getString(cursor.getColumnIndex("sector1"))
        }
        if (cursor.getString(cursor.getColumnIndex("sector2")) != null && cursor.getString(cursor.getColumnIndex("sector2")) != "null") {
            sector2 = cursor.getString(cursor.getColumnIndex("sector2"))
        }
        if (cursor.getString(cursor.getColumnIndex("sector3")) != null && cursor.getString(cursor.getColumnIndex("sector3")) != "null") {
            sector3 = cursor.getString(cursor.getColumnIndex("sector3"))
        }
        if (cursor.getString(cursor.getColumnIndex("sector4")) != null && cursor.getString(cursor.getColumnIndex("sector4")) != "null") {
            sector4 = cursor.getString(cursor.getColumnIndex("sector4"))
        }
        if (cursor.getString(cursor.getColumnIndex("role_id")) != null) {
            role_id = cursor.getString(cursor.getColumnIndex("role_id"))
        }
    }

    /**
     * This is the blank user that getUser and getUserByName return when no row matches; its empty
     * id marks the not-found case.
     */
    constructor() {
    }

    companion object {
        private fun addUser(json: JSONObject): Boolean {
            val db = MainActivity.instance.db
            val values = ContentValues()
            // The server keys differ from the column names for email1, the secteur*_id fields and
            // roleid, and any missing key throws JSONException from getString.
            values.put("id", json.getString("id"))
            values.put("user_name", json.getString("user_name"))
            values.put("first_name", json.getString("first_name"))
            values.put("last_name", json.getString("last_name"))
            values.put("email", json.getString("email1"))
            values.put("sector", json.getString("secteur_id"))
            values.put("sector1", json.getString("secteur1_id"))
            values.put("sector2", json.getString("secteur2_id"))
            values.put("sector3", json.getString("secteur3_id"))
            values.put("sector4", json.getString("secteur4_id"))
            values.put("role_id", json.getString("roleid"))

            val id = db.insert(TABLENAME, null, values)
            return id != -1L
        }

        private fun clearUsers() {
            val db = MainActivity.instance.db
            db.execSQL("DELETE FROM " + TABLENAME)
        }

        fun saveAllUsers(jsonArray: JSONArray) {
            if (jsonArray.length() > 0) {
                // The table is wiped only for a non-empty array, so an empty server reply keeps
                // the cached users.
                clearUsers()
                for (i in 0..jsonArray.length() - 1) {
                    addUser(jsonArray.getJSONObject(i))
                }
            }

        }

        fun getUser(id: String): User {
            val db = MainActivity.instance.db
            val res =
                db.rawQuery("SELECT * FROM " + TABLENAME + " WHERE id = ?", arrayOf(id.removePrefix(TABID.USER.stringvalue)))
            if (res != null && res.moveToFirst()) {
                val u = User(res)
                res.close()
                return u
            }
            res.close()
            return User()
        }

        fun getAllUsers(): List<User> {
            val db = MainActivity.instance.db
            val res = db.rawQuery("SELECT * FROM " + TABLENAME, null)
            val users = ArrayList<User>()
            if (res != null && res.moveToFirst()) {
                do {
                    val u = User(res)
                    users.add(u)
                } while (res.moveToNext())
            }
            res.close()
            return users
        }

        /**
         * Returns an empty list for a null role and null when subRoles yields only the role
         * itself. Otherwise it returns the ids of users whose role_id appears in that list.
         */
        fun roleSubUsers(roleId: String?): List<String>? {
            val subUsersIds = ArrayList<String>()
            if (roleId == null) {
                return subUsersIds
            }
            val roleIds = Role.subRoles(roleId)
            if (roleIds.size == 1 && roleIds[0] == roleId) {
                return null
            }
            // All users are loaded once and scanned for each role id, so the output is grouped in
            // roleIds order. With roleIds [R2, R3], a user with R3 (id 5) and one with R2 (id 7)
            // give [7, 5]. A role id listed twice adds its users twice.
            val users = User.getAllUsers()
            for (id in roleIds) {
                for (user in users) {
                    if (user.role_id == id) {
                        subUsersIds.add(user.id)
                    }
                }
            }
            return subUsersIds
        }

        fun getUserByName(name: String): User {
            val db = MainActivity.instance.db
            val res = db.rawQuery("SELECT * FROM " + TABLENAME + " WHERE user_name = ?", arrayOf(name))
            // The match on user_name is exact, and if several users share the name, the first row
            // returned is used.
            if (res != null && res.moveToFirst()) {
                val u = User(res)
                res.close()
                return u
            }
            res?.close()
            return User()
        }
    }
}
