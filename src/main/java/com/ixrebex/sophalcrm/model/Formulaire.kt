/*
 * Keeps a local copy of forms in the "formulaires" table, where each row holds one question line
 * together with the fields of the form it belongs to. saveAllFormulaires replaces the whole table
 * from a JSON array through addFormulaire. getFormulaire and getFormulaires read back the rows for
 * a specialite whose date range covers today, and each row is built through the cursor
 * constructor. isInVisiblePour matches the current user role, and notYet looks for a stored
 * answer. Every query goes through MainActivity.instance.db, so that database must be open before
 * any of these are called.
 */
package com.ixrebex.sophalcrm.model

import android.content.ContentValues
import android.database.Cursor
import com.ixrebex.sophalcrm.MainActivity
import com.ixrebex.sophalcrm.util.Utils
import com.ixrebex.sophalcrm.util.prefs
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * The table name is shared by the insert, the delete and the selects below, and being private at
 * top level it is visible only in this file.
 */
private val TABLENAME = "formulaires"

/**
 * Every field is a String that defaults to empty, and Serializable allows instances to be written
 * with Java serialization.
 */
class Formulaire : Serializable {
    var id_formulaire: String = ""
    var nom_formulaire: String = ""
    var id_produit: String = ""
    var visible_pour: String = ""
    var type: String = ""
    var specialite: String = ""
    var date_debut: String = ""
    var date_fin: String = ""
    /**
     * Together with id_formulaire, this identifies a single question row, and notYet uses the pair
     * as its lookup key.
     */
    var id_ligne_formulaire: String = ""
    var type_formulaire: String = ""
    var obligatoire: String = ""
    var question: String = ""
    var choix1: String = ""
    var choix2: String = ""
    var choix3: String = ""
    var choix4: String = ""
    var choix5: String = ""
    var choix6: String = ""
    var choix7: String = ""
    var choix8: String = ""
    var choix9: String = ""
    var choix10: String = ""

    /**
     * getFormulaire returns an instance built this way, with every field empty, when no row
     * matches, so callers receive an object rather than null.
     */
    constructor() {}

    /**
     * Copies the cursor's current row by column name without moving the cursor, so the caller
     * positions it first and closes it afterwards.
     */
    private constructor(cursor: Cursor) {
        id_formulaire = cursor.getString(cursor.getColumnIndex("id_formulaire"))
        nom_formulaire = cursor.getString(cursor.getColumnIndex("nom_formulaire"))
        date_debut = cursor.getString(cursor.getColumnIndex("date_debut"))
        date_fin = cursor.getString(cursor.getColumnIndex("date_fin"))
        id_produit = cursor.getString(cursor.getColumnIndex("id_produit"))
        specialite = cursor.getString(cursor.getColumnIndex("specialite"))
        type = cursor.getString(cursor.getColumnIndex("type"))
        visible_pour = cursor.getString(cursor.getColumnIndex("visible_pour"))
        type_formulaire = cursor.getString(cursor.getColumnIndex("type_formulaire"))
        obligatoire = cursor.getString(cursor.getColumnIndex("obligatoire"))
        id_ligne_formulaire = cursor.getString(cursor.getColumnIndex("id_ligne_formulaire"))
        question = cursor.getString(cursor.getColumnIndex("question"))
        choix1 = cursor.getString(cursor.getColumnIndex("choix1"))
        choix2 = cursor.getString(cursor.getColumnIndex("choix2"))
        choix3 = cursor.getString(cursor.getColumnIndex("choix3"))
        choix4 = cursor.getString(cursor.getColumnIndex("choix4"))
        choix5 = cursor.getString(cursor.getColumnIndex("choix5"))
        choix6 = cursor.getString(cursor.getColumnIndex("choix6"))
        choix7 = cursor.getString(cursor.getColumnIndex("choix7"))
        choix8 = cursor.getString(cursor.getColumnIndex("choix8"))
        choix9 = cursor.getString(cursor.getColumnIndex("choix9"))
        choix10 = cursor.getString(cursor.getColumnIndex("choix10"))
    }

    /**
     * The split treats any non-alphanumeric character as a separator, so a visible_pour of "2,5|7"
     * gives ["2","5","7"] and matches role 5 or 7.
     */
    fun isInVisiblePour(): Boolean {
        // The role must be one whole entry of the list, so role 1 does not match a visible_pour of
        // "12".
        return visible_pour.split(Regex("[^A-Za-z0-9]")).contains(prefs.USER_ROLE.toString())
    }


    /**
     * This is rebuilt on each access and keeps choix1 to choix10 in order while dropping the empty
     * ones without leaving gaps. With choix1 "A", choix2 "" and choix3 "B" the result is
     * ["A","B"], so an index in this list matches the choixN number only up to the first empty
     * choice.
     */
    val choicesList: List<String>
        get() {
            val list = ArrayList<String>()
            if (choix1 != "") {
                list.add(choix1)
            }
            if (choix2 != "") {
                list.add(choix2)
            }
            if (choix3 != "") {
                list.add(choix3)
            }
            if (choix4 != "") {
                list.add(choix4)
            }
            if (choix5 != "") {
                list.add(choix5)
            }
            if (choix6 != "") {
                list.add(choix6)
            }
            if (choix7 != "") {
                list.add(choix7)
            }
            if (choix8 != "") {
                list.add(choix8)
            }
            if (choix9 != "") {
                list.add(choix9)
            }
            if (choix10 != "") {
                list.add(choix10)
            }
            return list
        }

    /**
     * Returns true when result_lignes_formulaire already holds at least one row for this form,
     * this question line, the given account and the current prefs.USER_ID, and false otherwise.
     */
    fun notYet(accountid: String): Boolean {
        val c = MainActivity.instance.db.rawQuery("SELECT * FROM result_lignes_formulaire" +
                " WHERE id_formulaire = ?" +
                " and id_ligne_formulaire = ?" +
                " and accountId = ? and user_id = ?",
                arrayOf(id_formulaire, id_ligne_formulaire, accountid, prefs.USER_ID.toString())
        )
        // moveToFirst is false on an empty result, and both branches close the cursor before
        // returning.
        return if (c != null && c.moveToFirst()) {
            c.close()
            true
        } else {
            c!!.close()
            false
        }
    }

    companion object {

        /**
         * JSON keys map to columns of the same name. Free-text fields pass through
         * Utils.fixEncoding, while ids, dates, visible_pour and obligatoire are stored as
         * received. getString throws JSONException when a key is missing.
         */
        private fun addFormulaire(obj: JSONObject): Boolean {

            val formulaireValues = ContentValues()
            formulaireValues.put("id_formulaire", obj.getString("id_formulaire"))
            formulaireValues.put("nom_formulaire", Utils.fixEncoding(obj.getString("nom_formulaire")))
            formulaireValues.put("date_debut", obj.getString("date_debut"))
            formulaireValues.put("date_fin", obj.getString("date_fin"))
            formulaireValues.put("id_produit", obj.getString("id_produit"))
            formulaireValues.put("specialite", Utils.fixEncoding(obj.getString("specialite")))
            formulaireValues.put("type", Utils.fixEncoding(obj.getString("type")))
            formulaireValues.put("visible_pour", obj.getString("visible_pour"))
            formulaireValues.put("obligatoire", obj.getString("obligatoire"))
            formulaireValues.put("type_formulaire", Utils.fixEncoding(obj.getString("type_formulaire")))

            formulaireValues.put("id_ligne_formulaire", obj.getString("id_ligne_formulaire"))
            formulaireValues.put("question", Utils.fixEncoding(obj.getString("question")))
            formulaireValues.put("choix1", Utils.fixEncoding(obj.getString("choix1")))
            formulaireValues.put("choix2", Utils.fixEncoding(obj.getString("choix2")))
            formulaireValues.put("choix3", Utils.fixEncoding(obj.getString("choix3")))
            formulaireValues.put("choix4", Utils.fixEncoding(obj.getString("choix4")))
            formulaireValues.put("choix5", Utils.fixEncoding(obj.getString("choix5")))
            formulaireValues.put("choix6", Utils.fixEncoding(obj.getString("choix6")))
            formulaireValues.put("choix7", Utils.fixEncoding(obj.getString("choix7")))
            formulaireValues.put("choix8", Utils.fixEncoding(obj.getString("choix8")))
            formulaireValues.put("choix9", Utils.fixEncoding(obj.getString("choix9")))
            formulaireValues.put("choix10", Utils.fixEncoding(obj.getString("choix10")))

            // SQLiteDatabase.insert returns -1 on failure, which becomes false here, and
            // saveAllFormulaires ignores that result.
            return MainActivity.instance.db.insert(TABLENAME, null, formulaireValues) != -1L

        }

        private fun clearFormulaires() {
            MainActivity.instance.db.execSQL("DELETE FROM " + TABLENAME)
        }

        /**
         * A JSONException thrown partway through the loop leaves the table holding only the rows
         * inserted before it, because the delete has already run.
         */
        fun saveAllFormulaires(jsonArray: JSONArray) {

            // An empty array leaves the existing rows untouched rather than wiping the table.
            if (jsonArray.length() > 0) {
                clearFormulaires()

                for (i in 0 until jsonArray.length()) {

                    val obj = jsonArray.getJSONObject(i)
                    addFormulaire(obj)

                }

            }
        }

        /**
         * Returns only the first matching row, and since the query has no ORDER BY, the row chosen
         * among several matches depends on SQLite's scan order.
         */
        fun getFormulaire(specialite: String): Formulaire {
            // Calendar.getInstance uses the device's default time zone, so "today" is the local
            // date.
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val todayDate = sdf.format(Calendar.getInstance().time)
            // The date bounds are inclusive, so a form is shown on its first and last day.
            // Comparing "yyyy-MM-dd" strings as text orders them by date only while stored dates
            // use the same zero-padded format.
            val c = MainActivity.instance.db.rawQuery("SELECT * FROM " + TABLENAME + " WHERE specialite = ? and date_debut <= ? and date_fin >= ?", arrayOf(specialite, todayDate, todayDate))
            if (c != null && c.moveToFirst()) {
                val formulaire = Formulaire(c)
                c.close()
                return formulaire
            } else {
                c!!.close()
                return Formulaire()
            }
        }

        /**
         * Builds one Formulaire per matching row, so a form with several question lines yields
         * several entries, and the list is empty when nothing matches.
         */
        fun getFormulaires(specialite: String): List<Formulaire> {

            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val todayDate = sdf.format(Calendar.getInstance().time)
            val list = ArrayList<Formulaire>()
            val c = MainActivity.instance.db.rawQuery("SELECT * FROM " + TABLENAME + " WHERE specialite = ? and date_debut <= ? and date_fin >= ?", arrayOf(specialite, todayDate, todayDate))
            if (c != null && c.moveToFirst()) {
                do {
                    list.add(Formulaire(c))
                } while (c.moveToNext())
            }
            c.close()
            return list
        }

        /**
         * Reads every row regardless of specialite or date range, in the table's natural order.
         */
        private fun getAllFormulaires(): List<Formulaire> {
            val list = ArrayList<Formulaire>()
            val c = MainActivity.instance.db.rawQuery("SELECT * FROM " + TABLENAME, null)
            if (c != null && c.moveToFirst()) {
                do {
                    list.add(Formulaire(c))
                } while (c.moveToNext())
            }
            c.close()
            return list
        }


    }
}
