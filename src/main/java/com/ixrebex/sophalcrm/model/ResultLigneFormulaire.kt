/*
 * Keeps answers to form lines in a local table, where a synchronise flag separates rows that came
 * from the server (1) from rows entered on the device and not yet confirmed as sent (0).
 * ws_db_save stores a pending row and then hands the object to the web service, synchAllWS sends
 * every pending row again, and synch_success_db turns matching rows to 1. saveResFormulaires drops
 * only synchronised rows before inserting server data, so pending local answers survive a refresh.
 * All access goes through the database held by MainActivity.instance.
 */
package com.ixrebex.sophalcrm.model

import android.content.ContentValues
import android.database.Cursor
import com.ixrebex.sophalcrm.MainActivity
import com.ixrebex.sophalcrm.webapi.WebService
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

/**
 * Top-level private, so it is visible only in this file and does not clash with the same name in
 * Role.kt.
 */
private val TABLENAME = "result_lignes_formulaire"

/**
 * The JSON key accountid and the fields accountid and userid map to the columns accountId and
 * user_id.
 */
class ResultLigneFormulaire : Serializable {
    var id_formulaire:String = ""
    var id_ligne_formulaire:String = ""
    var reponse1:String = ""
    var reponse2:String = ""
    var reponse3:String = ""
    var reponse4:String = ""
    var reponse5:String = ""
    var reponse6:String = ""
    var reponse7:String = ""
    var reponse8:String = ""
    var reponse9:String = ""
    var reponse10:String = ""
    var autres:String = ""
    var accountid:String = ""
    var userid:String = ""

    constructor(){}

    /**
     * Reads the row the cursor points at, so callers must move it onto a row first; autres,
     * accountId and user_id keep their empty default when the column is NULL.
     */
    private constructor(cursor: Cursor) {
        id_formulaire = cursor.getString(cursor.getColumnIndex("id_formulaire"));
        id_ligne_formulaire = cursor.getString(cursor.getColumnIndex("id_ligne_formulaire"));
        reponse1 = cursor.getString(cursor.getColumnIndex("reponse1"));
        reponse2 = cursor.getString(cursor.getColumnIndex("reponse2"));
        reponse3 = cursor.getString(cursor.getColumnIndex("reponse3"));
        reponse4 = cursor.getString(cursor.getColumnIndex("reponse4"));
        reponse5 = cursor.getString(cursor.getColumnIndex("reponse5"));
        reponse6 = cursor.getString(cursor.getColumnIndex("reponse6"));
        reponse7 = cursor.getString(cursor.getColumnIndex("reponse7"));
        reponse8 = cursor.getString(cursor.getColumnIndex("reponse8"));
        reponse9 = cursor.getString(cursor.getColumnIndex("reponse9"));
        reponse10 = cursor.getString(cursor.getColumnIndex("reponse10"));
        if(cursor.getString(cursor.getColumnIndex("autres"))!=null)
            autres = cursor.getString(cursor.getColumnIndex("autres"))
        if(cursor.getString(cursor.getColumnIndex("accountId"))!=null)
            accountid = cursor.getString(cursor.getColumnIndex("accountId"))
        if(cursor.getString(cursor.getColumnIndex("user_id"))!=null)
            userid = cursor.getString(cursor.getColumnIndex("user_id"))
    }

    companion object {
        /**
         * json.getString throws JSONException when any of the fifteen keys is missing, which stops
         * the loop in saveResFormulaires with earlier records already inserted.
         */
        private fun addResFormulaire(json: JSONObject): Boolean {
            val contentValues = ContentValues()
            contentValues.put("id_formulaire", json.getString("id_formulaire"))
            contentValues.put("id_ligne_formulaire", json.getString("id_ligne_formulaire"))
            contentValues.put("reponse1", json.getString("reponse1"))
            contentValues.put("reponse2", json.getString("reponse2"))
            contentValues.put("reponse3", json.getString("reponse3"))
            contentValues.put("reponse4", json.getString("reponse4"))
            contentValues.put("reponse5", json.getString("reponse5"))
            contentValues.put("reponse6", json.getString("reponse6"))
            contentValues.put("reponse7", json.getString("reponse7"))
            contentValues.put("reponse8", json.getString("reponse8"))
            contentValues.put("reponse9", json.getString("reponse9"))
            contentValues.put("reponse10", json.getString("reponse10"))
            contentValues.put("autres", json.getString("autres"))
            contentValues.put("accountId", json.getString("accountid"))
            contentValues.put("user_id", json.getString("user_id"))
            contentValues.put("synchronise", "1")

            return MainActivity.instance
                    .db
                    .insert(TABLENAME, null, contentValues) != -1L
        }

        private fun clearResFormulaires() {
            // Answers still waiting to be sent (synchronise 0) are kept.
            MainActivity.instance.db.execSQL("DELETE FROM $TABLENAME WHERE synchronise = 1")
        }

        fun saveResFormulaires(jsonArray: JSONArray) {

            if (jsonArray.length() > 0) {
                // An empty array leaves the table untouched; a non-empty one replaces every
                // synchronised row.
                clearResFormulaires()
                // The inserts must follow the clear: they carry synchronise 1, so clearing
                // afterwards would delete them again.
                for (i in 0 until jsonArray.length()) {
                    addResFormulaire(jsonArray.getJSONObject(i))
                }
            }
        }

        /**
         * Does not change the flag itself, so a row stays pending and is sent again on each call
         * until synch_success_db runs for it.
         */
        fun synchAllWS(){
            val cursor: Cursor? = MainActivity.instance.db.rawQuery("SELECT * FROM $TABLENAME WHERE synchronise = 0", null)
            if(cursor != null && cursor.moveToFirst()){
                do{
                    val res = ResultLigneFormulaire(cursor)
                    WebService.getInstance().saveResultFormulaire(res)
                }while (cursor.moveToNext())
            }
            cursor!!.close()
        }
    }


    /**
     * Always inserts, never updates, so saving the same form line twice leaves two pending rows.
     */
    private fun db_save(){
        val contentValues = ContentValues()
        contentValues.put("id_formulaire", id_formulaire)
        contentValues.put("id_ligne_formulaire", id_ligne_formulaire)
        contentValues.put("reponse1", reponse1)
        contentValues.put("reponse2", reponse2)
        contentValues.put("reponse3", reponse3)
        contentValues.put("reponse4", reponse4)
        contentValues.put("reponse5", reponse5)
        contentValues.put("reponse6", reponse6)
        contentValues.put("reponse7", reponse7)
        contentValues.put("reponse8", reponse8)
        contentValues.put("reponse9", reponse9)
        contentValues.put("reponse10", reponse10)
        contentValues.put("autres", autres)
        contentValues.put("accountId", accountid)
        contentValues.put("user_id", userid)
        // 0 marks the row as pending, so synchAllWS resends it until synch_success_db sets it to
        // 1.
        contentValues.put("synchronise", "0")

        MainActivity.instance.db.insert(TABLENAME, null, contentValues)

    }

    /**
     * Saving before sending puts the row on disk first, so synchAllWS can resend it later if
     * synch_success_db is never reached.
     */
    fun ws_db_save(){
        db_save()
        WebService.getInstance().saveResultFormulaire(this)

    }

    /**
     * Matches on the four key columns only, not the answers: after saving form F, line L, account
     * A, user U, every row with those four values becomes 1, duplicates included.
     */
    fun synch_success_db(){
        val contentValues = ContentValues()
        contentValues.put("synchronise", "1")

        val sql = "id_formulaire = ? and id_ligne_formulaire = ? and accountId = ? and user_id = ?"
        val params = arrayOf(id_formulaire,id_ligne_formulaire,accountid,userid)

        MainActivity.instance.db.update(TABLENAME, contentValues, sql,params)

    }
}
