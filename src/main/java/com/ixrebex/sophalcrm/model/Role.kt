/*
 * Mirrors the server's role list in a local table and answers which roles sit below a given role.
 * saveAllRoles replaces the whole table when the server sends a non-empty array, and subRoles
 * loads every row back as a Role and filters them by their parent_role path. Unlike the form
 * answers, roles have no pending state, so a refresh deletes every row.
 */
package com.ixrebex.sophalcrm.model

import android.content.ContentValues
import android.database.Cursor
import com.ixrebex.sophalcrm.MainActivity
import com.ixrebex.sophalcrm.util.TABID
import org.json.JSONArray
import org.json.JSONObject

private val TABLENAME = "roles"

class Role {
    var role_id : String = ""
    var role_name : String = ""
    var parent_role : String = ""

    constructor(){}

    /**
     * Reads the current row; any of the three columns that is NULL leaves its field as an empty
     * string.
     */
    private constructor(cursor: Cursor) {
        if(cursor.getString(cursor.getColumnIndex("role_id"))!=null)
            role_id = cursor.getString(cursor.getColumnIndex("role_id"))
        if(cursor.getString(cursor.getColumnIndex("role_name"))!=null)
            role_name = cursor.getString(cursor.getColumnIndex("role_name"))
        if(cursor.getString(cursor.getColumnIndex("parent_role"))!=null)
            parent_role = cursor.getString(cursor.getColumnIndex("parent_role"))
    }

    companion object {
        /**
         * Maps the server keys roleid, rolename and parentrole to the columns role_id, role_name
         * and parent_role; getString throws JSONException when a key is absent, and the result is
         * false when insert returns -1.
         */
        private fun addRole(json: JSONObject): Boolean {
            val contentValues = ContentValues()
            contentValues.put("role_id", json.getString("roleid"))
            contentValues.put("role_name", json.getString("rolename"))
            contentValues.put("parent_role", json.getString("parentrole"))

            return MainActivity.instance
                    .db
                    .insert(TABLENAME, null, contentValues) != -1L
        }

        private fun clearRoles() {
            MainActivity.instance.db.execSQL("DELETE FROM $TABLENAME")
        }

        /**
         * An empty array keeps the stored roles; a non-empty one deletes them all, then inserts
         * each record in array order.
         */
        fun saveAllRoles(jsonArray: JSONArray) {

            if (jsonArray.length() > 0) {
                clearRoles()
                for (i in 0 until jsonArray.length()) {
                    addRole(jsonArray.getJSONObject(i))
                }
            }
        }

        private fun getRole(roleid: String):Role{
            val cursor : Cursor? = MainActivity.instance.db.rawQuery("SELECT * FROM $TABLENAME WHERE id = ?", arrayOf(roleid.removePrefix(TABID.USER.stringvalue)))
            if(cursor!=null && cursor.moveToFirst()){
                val role = Role(cursor)
                cursor.close()
                return role
            }
            cursor!!.close()
            return Role()
        }

        /**
         * Loads the whole table into memory in no set order; an empty table gives an empty list.
         */
        private fun getAllRoles():MutableList<Role>{
            val list: MutableList<Role> = mutableListOf()
            val cursor: Cursor? = MainActivity.instance.db.rawQuery("SELECT * FROM $TABLENAME", null)
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    list.add(Role(cursor))
                } while (cursor.moveToNext())
            }
            cursor!!.close()
            return list


        }

        /**
         * Returns the role_id of every role whose parent_role path ("H1::H2::H7") holds roleId as
         * one of its parts, ignoring case.
         */
        fun subRoles(roleId : String):MutableList<String>{
            val list : MutableList<String> = mutableListOf()
            getAllRoles().forEach {
                // return@forEach only leaves this element's lambda, acting as continue; for
                // parent_role "H1::H2::H5" and roleId "h2" the test passes and the role_id is
                // added.
                if (it.isInParentRole(roleId).not()){
                    return@forEach
                }else{
                    list.add(it.role_id)
                }
            }
            return list
        }
    }

    private fun isInParentRole(roleid : String):Boolean{
        // Whole parts only: a roleId of H1 does not match a parent_role of H12.
        return parent_role.split("::").any { it.equals(roleid, true) }
    }
}
