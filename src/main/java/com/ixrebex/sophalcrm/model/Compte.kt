/*
 * Keeps a local SQLite table of accounts in step with JSON from a web service and answers the
 * app's lookups over it. Incoming JSON objects are first mapped by addCompte into a shared pending
 * list of ContentValues, which saveAllValues then writes in batches and empties, so every add must
 * be followed by a save, while clearComptes and clearGrossistes throw away whatever is pending.
 * Reads turn cursor rows into Compte objects through the private cursor constructor, whose column
 * positions come from COMPTEINDEX. A location edit sets a row's synchronise to 0 until
 * synch_success_db sets it back to 1, and synchAllWS hands every row still at 0 to
 * WebService.updateComptelocation.
 */
package com.ixrebex.sophalcrm.model

import android.content.ContentValues
import android.database.Cursor
import com.ixrebex.sophalcrm.MainActivity
import com.ixrebex.sophalcrm.db.COMPTEINDEX
import com.ixrebex.sophalcrm.util.TABID
import com.ixrebex.sophalcrm.util.prefs
import com.ixrebex.sophalcrm.webapi.WebService
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

private val PAGING = "4000"
/**
 * Name of the SQLite table that every query, update and delete in this file targets.
 */
private val TABLENAME = "comptes"

/**
 * The private no-argument constructor gives an account whose fields are all empty strings.
 * getCompteByName returns one when no row matches; every other instance is built from a cursor row
 * inside the companion.
 */
class Compte private constructor() : Serializable {

    /**
     * Holds the id with the TABID.ACCOUNT prefix removed, as addCompte stores it; getCompteType
     * strips the same prefix before its lookup.
     */
    var accountid = ""
    var account_no = ""
    var accountname = ""
    var account_type = ""
    var industry = ""
    var rating = ""
    var ownership = ""
    /**
     * These three columns are compared in queries against the TABID.USER prefix followed by
     * prefs.USER_ID, so a match needs the stored value to include that prefix.
     */
    var visiteur = ""
    var svisiteur = ""
    var tvisiteur = ""
    var structure = ""
    var adresse = ""
    var pobox = ""
    var codepostal = ""
    var wilaya = ""
    var commune = ""
    var region = ""
    var brick = ""
    var lat = ""
    var long = ""

    /**
     * Reads each field by fixed position from COMPTEINDEX rather than by column name, so it relies
     * on the table's column order matching those indexes. Every caller passes a SELECT * cursor
     * that is already on a row.
     */
    private constructor(cursor: Cursor) : this() {
        this.accountid = cursor.getString(COMPTEINDEX.ID.index)
        this.account_no = cursor.getString(COMPTEINDEX.NO.index)
        this.accountname = cursor.getString(COMPTEINDEX.NAME.index)
        this.account_type = cursor.getString(COMPTEINDEX.TYPE.index)
        this.industry = cursor.getString(COMPTEINDEX.INDUSTRY.index)
        this.rating = cursor.getString(COMPTEINDEX.RATING.index)
        this.ownership = cursor.getString(COMPTEINDEX.OWNERSHIP.index)
        this.visiteur = cursor.getString(COMPTEINDEX.VISITEUR.index)
        this.svisiteur = cursor.getString(COMPTEINDEX.SVISITEUR.index)
        this.tvisiteur = cursor.getString(COMPTEINDEX.TVISITEUR.index)
        this.structure = cursor.getString(COMPTEINDEX.STRUCTURE.index)
        this.adresse = cursor.getString(COMPTEINDEX.ADRESSE.index)
        this.pobox = cursor.getString(COMPTEINDEX.POBOX.index)
        this.codepostal = cursor.getString(COMPTEINDEX.CODEPOSTAL.index)
        this.wilaya = cursor.getString(COMPTEINDEX.WILAYA.index)
        this.commune = cursor.getString(COMPTEINDEX.COMMUNE.index)
        this.region = cursor.getString(COMPTEINDEX.REGION.index)
        this.brick = cursor.getString(COMPTEINDEX.BRICK.index)
        this.lat = cursor.getString(COMPTEINDEX.LAT.index)
        this.long = cursor.getString(COMPTEINDEX.LONG.index)
    }


    /**
     * Writes the current lat and long to the local row and sets synchronise to 0 before handing
     * this object to WebService. The row stays flagged as unsent until synch_success_db runs, and
     * synchAllWS picks up any row left at 0.
     */
    fun updatelocation() {
        val cv: ContentValues = ContentValues()
        cv.put("lat", this.lat)
        cv.put("long", this.long)
        cv.put("synchronise", "0")
        MainActivity.getInstance()
            .db.update(TABLENAME, cv, "accountid = ?", arrayOf(this.accountid))
        WebService.getInstance().updateComptelocation(this)
    }

    /**
     * Matches by accountid only, so nothing changes when no row has this id.
     */
    fun synch_success_db() {
        val cv: ContentValues = ContentValues()
        cv.put("synchronise", "1")
        MainActivity.getInstance()
            .db.update(TABLENAME, cv, "accountid = ?", arrayOf(this.accountid))
    }


    companion object {
        /**
         * Pending rows, filled by addCompte and drained by saveAllValues. The full-account path
         * and the grossiste path share this list, so a save writes everything queued so far.
         */
        private var compteValues: MutableList<ContentValues> = mutableListOf()

        /**
         * JSONObject.getString throws JSONException when a listed key is missing. That ends the
         * caller's loop before any save, and the objects mapped earlier in that batch stay pending
         * in compteValues.
         */
        private fun addCompte(compte: JSONObject) {
            val cv: ContentValues = ContentValues()
            // The server id carries the TABID.ACCOUNT prefix, and removing it makes local ids
            // match the bare values that isExiste, updatelocation and the WHERE clauses compare
            // against.
            cv.put("accountid", compte.getString("id").removePrefix(TABID.ACCOUNT.stringvalue))
            cv.put("account_no", compte.getString("account_no"))
            cv.put("accountname", compte.getString("accountname"))
            cv.put("account_type", compte.getString("accounttype"))
            cv.put("industry", compte.getString("industry"))
            cv.put("rating", compte.getString("rating"))
            cv.put("ownership", compte.getString("ownership"))
            cv.put("visiteur", compte.getString("assigned_user_id"))
            cv.put("svisiteur", compte.getString("vm2_id"))
            cv.put("tvisiteur", compte.getString("vm3_id"))
            cv.put("structure", compte.getString("cf_956"))
            cv.put("adresse", compte.getString("bill_street"))
            cv.put("pobox", compte.getString("bill_pobox"))
            cv.put("codepostal", compte.getString("bill_code"))
            cv.put("wilaya", compte.getString("cf_992"))
            cv.put("commune", compte.getString("cf_994"))
            cv.put("region", compte.getString("cf_990"))
            cv.put("brick", compte.getString("cf_996"))
            cv.put("lat", compte.getString("cf_986"))
            cv.put("long", compte.getString("cf_988"))
            // Rows that come from the server count as already sent, so synchAllWS leaves them out.
            cv.put("synchronise", "1")

            compteValues.add(cv)
        }

        /**
         * Returns true when the table has no rows, because moveToFirst fails on an empty result.
         * The also block closes the cursor before the value is returned.
         */
        fun isAccountEmpty(): Boolean {
            val cursor = MainActivity.getInstance().db
                .rawQuery("SELECT accountid FROM $TABLENAME", null)
            return (!(cursor != null && cursor.moveToFirst())).also { cursor?.close() }
        }

        /**
         * Only the row count is used; any row with this accountid makes it true.
         */
        private fun isExiste(id: String): Boolean {
            val cursor = MainActivity.getInstance()
                .db.rawQuery("SELECT * FROM $TABLENAME WHERE accountid = ?", arrayOf(id))
            val isExiste = cursor.count > 0
            cursor.close()
            return isExiste
        }

        /**
         * Drops the pending values as well as every stored row, so the next save starts from an
         * empty table.
         */
        fun clearComptes() {
            compteValues = mutableListOf()
            MainActivity.getInstance().db.execSQL("DELETE FROM $TABLENAME")
        }

        // Writes the pending values in transactions of 3000 rows
        private fun saveAllValues(synch: Boolean) {
            val db = MainActivity.getInstance().db
            // j is the number of full 3000-row batches, and the loop runs j+1 times so that a
            // trailing partial batch is written too. With 7000 values j is 2, the loop covers
            // indices 0-2999, 3000-5999 and 6000-8999, and the i < size check skips 7000 onward.
            var j = compteValues.size / 3000
            for (k in 0..j) {
                db.beginTransaction()
                for (i in (k * 3000).until(((k + 1) * 3000))) {
                    if (i < compteValues.size) {
                        val cv: ContentValues = compteValues[i]
                        // In synch mode each row is looked up by accountid first. An existing row
                        // is updated in place and a new id is inserted, so a repeated server id
                        // does not add a second row; in the other mode every value goes straight
                        // to insert.
                        if (synch) {
                            var accountid = cv.get("accountid") as String
                            if (isExiste(accountid))
                                db.update(TABLENAME, cv, "accountid = ?", arrayOf(accountid))
                            else db.insert(TABLENAME, null, cv)
                        } else
                            db.insert(TABLENAME, null, cv)
                    }
                }
                // Each batch commits on its own, so earlier batches are already written by the
                // time a later one starts.
                db.setTransactionSuccessful()
                db.endTransaction()
            }
            // Empties the pending list so that the next addCompte starts a fresh set.
            compteValues = mutableListOf()
            compteValues.clear()
        }

        /**
         * Queues every object, then picks the write mode from prefs.LAST_ACCOUNT_SYNCH: an empty
         * value takes the insert-only path and any other value takes the update-or-insert path. An
         * empty array writes nothing and leaves the pending list as it is.
         */
        fun saveAllComptes(jsonArray: JSONArray) {
            val jsonCount = jsonArray.length()
            if (jsonCount > 0) {
                val synch = prefs.LAST_ACCOUNT_SYNCH
                for (i in 0..jsonCount - 1) {
                    val compte = jsonArray.getJSONObject(i)
                    addCompte(compte)
                }

                if (synch == "")
                    saveAllValues(false)
                else
                    saveAllValues(true)
            }
        }


        /**
         * LIKE with wildcards on both sides matches Grossiste anywhere in industry, and SQLite's
         * default LIKE ignores ASCII case. The list is empty when no row matches.
         */
        fun getGrossistes(): MutableList<Compte> {
            val listgrossistes = mutableListOf<Compte>()
            val cursor = MainActivity.getInstance()
                .db.rawQuery("SELECT * FROM $TABLENAME WHERE industry like '%Grossiste%'", null)

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val compte = Compte(cursor)
                    listgrossistes.add(compte)
                } while (cursor.moveToNext())
            }

            cursor.close()
            return listgrossistes
        }

        /**
         * Uses the same filter as getGrossistes but keeps only accountname from each built Compte.
         */
        fun getGrossistesNames(): MutableList<String> {
            val listnames = mutableListOf<String>()
            val cursor = MainActivity.getInstance()
                .db.rawQuery("SELECT * FROM $TABLENAME WHERE industry like '%Grossiste%'", null)

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val compte = Compte(cursor)
                    listnames.add(compte.accountname)
                } while (cursor.moveToNext())
            }

            cursor.close()
            return listnames
        }

        /**
         * Deletes only the rows matched by the Grossiste filter and discards the pending values;
         * other accounts stay.
         */
        fun clearGrossistes() {
            compteValues = mutableListOf()
            MainActivity.getInstance()
                .db.execSQL("DELETE FROM $TABLENAME WHERE industry like '%Grossiste%'")
        }

        /**
         * Replaces the Grossiste rows by deleting them first, then inserting every object without
         * an existence check. An empty array leaves the existing rows untouched because the delete
         * is skipped.
         */
        fun saveGrossistes(jsonArray: JSONArray) {
            val jsonCount = jsonArray.length()
            if (jsonCount > 0) {
                clearGrossistes()
                for (i in 0..jsonCount - 1) {
                    val compte = jsonArray.getJSONObject(i)
                    addCompte(compte)
                }

                saveAllValues(false)
            }
        }

        /**
         * For pharmacie or medecin users, returns the accounts where the current user appears in
         * any of the three visiteur columns, with no ordering or limit. Other users get the first
         * 5000 accounts sorted by upper-cased name.
         */
        fun getTopComptes(): MutableList<Compte> {
            val listcomptes = mutableListOf<Compte>()
            val query =
                if (prefs.isPharmacie() || prefs.isMedecin())
                    "SELECT * FROM $TABLENAME WHERE visiteur='${TABID.USER.stringvalue}${prefs.USER_ID}' " +
                            "OR svisiteur='${TABID.USER.stringvalue}${prefs.USER_ID}' " +
                            "OR tvisiteur='${TABID.USER.stringvalue}${prefs.USER_ID}'"
                else
                    "SELECT * FROM $TABLENAME ORDER BY upper(accountname) limit 5000"

            val cursor = MainActivity.getInstance().db.rawQuery(query, null)

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val compte = Compte(cursor)
                    listcomptes.add(compte)
                } while (cursor.moveToNext())
            }

            cursor.close()
            return listcomptes
        }

        /**
         * A call with no arguments resolves to the no-argument overload above, so these defaults
         * apply only when at least one argument is passed. An empty wilaya keeps the same base
         * choice as that overload, and commune or brick given without a wilaya are ignored. A
         * non-empty wilaya narrows the user-filtered query for pharmacie or medecin users, adding
         * commune and brick only when they are non-empty; for example, wilaya W, an empty commune
         * and brick B bind arrayOf(W, B). Other users always get the sorted 5000-row query.
         */
        fun getTopComptes(
            wilaya: String = "",
            commune: String = "",
            brick: String = ""
        ): MutableList<Compte> {
            val listcomptes = mutableListOf<Compte>()
            val db = MainActivity.getInstance().db
            var query = "SELECT * FROM $TABLENAME ORDER BY upper(accountname) limit 5000"
            var args: Array<String>? = null

            if (wilaya == "") {
                if (prefs.isPharmacie() || prefs.isMedecin()) {
                    query = "SELECT * FROM $TABLENAME WHERE visiteur='${TABID.USER.stringvalue}${prefs.USER_ID}' " +
                            "OR svisiteur='${TABID.USER.stringvalue}${prefs.USER_ID}' " +
                            "OR tvisiteur='${TABID.USER.stringvalue}${prefs.USER_ID}'"
                }
            } else if (prefs.isPharmacie() || prefs.isMedecin()) {
                if (commune != "") {
                    if (brick != "") {
                        query = "SELECT * FROM $TABLENAME WHERE wilaya = ? " +
                                "AND commune = ? AND brick = ? " +
                                "AND (visiteur='${TABID.USER.stringvalue}${prefs.USER_ID}' " +
                                "OR svisiteur='${TABID.USER.stringvalue}${prefs.USER_ID}' " +
                                "OR tvisiteur='${TABID.USER.stringvalue}${prefs.USER_ID}')"
                        args = arrayOf(wilaya, commune, brick)
                    } else {
                        query = "SELECT * FROM $TABLENAME WHERE wilaya = ? " +
                                "AND commune = ? " +
                                "AND (visiteur='${TABID.USER.stringvalue}${prefs.USER_ID}' " +
                                "OR svisiteur='${TABID.USER.stringvalue}${prefs.USER_ID}' " +
                                "OR tvisiteur='${TABID.USER.stringvalue}${prefs.USER_ID}')"
                        args = arrayOf(wilaya, commune)
                    }
                } else {
                    if (brick != "") {
                        query = "SELECT * FROM $TABLENAME WHERE wilaya = ? " +
                                "AND brick = ? " +
                                "AND (visiteur='${TABID.USER.stringvalue}${prefs.USER_ID}' " +
                                "OR svisiteur='${TABID.USER.stringvalue}${prefs.USER_ID}' " +
                                "OR tvisiteur='${TABID.USER.stringvalue}${prefs.USER_ID}')"
                        args = arrayOf(wilaya, brick)
                    } else {
                        query = "SELECT * FROM $TABLENAME WHERE wilaya = ? " +
                                "AND (visiteur='${TABID.USER.stringvalue}${prefs.USER_ID}' " +
                                "OR svisiteur='${TABID.USER.stringvalue}${prefs.USER_ID}' " +
                                "OR tvisiteur='${TABID.USER.stringvalue}${prefs.USER_ID}')"
                        args = arrayOf(wilaya)
                    }
                }
            }

            val cursor = db.rawQuery(query, args)

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val compte = Compte(cursor)
                    listcomptes.add(compte)
                } while (cursor.moveToNext())
            }

            cursor.close()
            return listcomptes
        }

        fun getUserWilaya(): MutableList<String> {
            var listwilaya = mutableListOf<String>()
            // The leading empty string matches getTopComptes, where an empty wilaya means no
            // region filter; group by returns each wilaya of the user's accounts once.
            listwilaya.add("")
            val cursor = MainActivity.getInstance()
                .db.rawQuery(
                    "select wilaya from $TABLENAME where " +
                            "visiteur = '${TABID.USER.stringvalue}${prefs.USER_ID}' OR svisiteur='${TABID.USER.stringvalue}${prefs.USER_ID}'" +
                            " OR tvisiteur='${TABID.USER.stringvalue}${prefs.USER_ID}' " +
                            "group by wilaya", null
                )
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    listwilaya.add(cursor.getString(cursor.getColumnIndex("wilaya")))
                } while (cursor.moveToNext())
            }
            cursor.close()
            return listwilaya
        }

        /**
         * Lists the distinct communes of that wilaya across all accounts, not only the user's,
         * after a leading empty entry.
         */
        fun getCommun(wilaya: String): MutableList<String> {
            var listcommun = mutableListOf<String>()
            listcommun.add("")
            val cursor = MainActivity.getInstance()
                .db.rawQuery(
                    "select commune from $TABLENAME where " +
                            "wilaya = ? group by commune", arrayOf(wilaya)
                )
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    listcommun.add(cursor.getString(cursor.getColumnIndex("commune")))
                } while (cursor.moveToNext())
            }
            cursor.close()
            return listcommun
        }

        /**
         * Unlike getUserWilaya and getCommun, it adds no leading empty entry, and the bricks come
         * from all accounts in the wilaya.
         */
        fun getBrick(wilaya: String): MutableList<String> {
            var listbrick = mutableListOf<String>()
            val cursor = MainActivity.getInstance()
                .db.rawQuery(
                    "select brick from $TABLENAME where " +
                            "wilaya = ? group by brick", arrayOf(wilaya)
                )
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    listbrick.add(cursor.getString(cursor.getColumnIndex("brick")))
                } while (cursor.moveToNext())
            }
            cursor.close()
            return listbrick
        }

        /**
         * Text of up to two characters lists the first 3000 names in sorted order. Three or more
         * characters switch to a substring LIKE match with no limit or ordering: "ab" gives the
         * default list and "abc" matches "%abc%".
         */
        fun filterComptesName(text: String): MutableList<String> {

            val listnames = mutableListOf<String>()
            val db = MainActivity.getInstance().db
            var query = "SELECT * FROM $TABLENAME ORDER BY upper(accountname) limit 3000"
            var args: Array<String>? = null
            if (text.length > 2) {
                query = "SELECT * FROM $TABLENAME WHERE accountname like ?"
                args = arrayOf("%$text%")
            }

            val cursor = db.rawQuery(query, args)

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    var name = cursor.getString(cursor.getColumnIndex("accountname"))
                    // For users who are neither pharmacie nor medecin, each entry becomes "name /
                    // industry". getCompteByName compares against the full accountname, so it
                    // finds no row for such an entry.
                    if (!prefs.isPharmacie() && !prefs.isMedecin()) {
                        name += " / ${cursor.getString(cursor.getColumnIndex("industry"))}"
                    }
                    listnames.add(name)
                } while (cursor.moveToNext())
            }

            cursor.close()
            return listnames
        }

        /**
         * Uses the same length threshold as filterComptesName but is always limited to Grossiste
         * rows and returns bare names with no industry suffix.
         */
        fun filterGrossistName(text: String): MutableList<String> {

            val listnames = mutableListOf<String>()
            val db = MainActivity.getInstance().db
            var query =
                "SELECT * FROM $TABLENAME WHERE industry like '%Grossiste%' ORDER BY upper(accountname) limit 3000"
            var args: Array<String>? = null
            if (text.length > 2) {
                query =
                    "SELECT * FROM $TABLENAME WHERE industry like '%Grossiste%' AND accountname like ?"
                args = arrayOf("%$text%")
            }

            val cursor = db.rawQuery(query, args)

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    listnames.add(cursor.getString(cursor.getColumnIndex("accountname")))
                } while (cursor.moveToNext())
            }

            cursor.close()
            return listnames
        }

        /**
         * Needs an exact accountname match and takes the first row when several share the name.
         * With no match it returns an empty Compte, so callers get empty strings rather than null.
         */
        fun getCompteByName(name: String): Compte {
            val cursor = MainActivity.getInstance()
                .db.rawQuery("SELECT * FROM $TABLENAME WHERE accountname = ?", arrayOf(name))

            if (cursor != null && cursor.moveToFirst()) {
                val compte = Compte(cursor)
                cursor.close()
                return compte
            }
            cursor?.close()
            return Compte()
        }

        /**
         * Expects the bare id as stored, without the TABID.ACCOUNT prefix, and returns an empty
         * string when no row matches.
         */
        fun getCompteNameByID(id: String): String {
            val cursor = MainActivity.getInstance()
                .db.rawQuery("SELECT * FROM $TABLENAME WHERE accountid = ?", arrayOf(id))

            if (cursor != null && cursor.moveToFirst()) {
                val compte = Compte(cursor)
                cursor.close()
                return compte.accountname
            }
            cursor?.close()
            return ""
        }

        /**
         * Strips the TABID.ACCOUNT prefix before the lookup, so both prefixed and bare ids find
         * the row. The type is read by COMPTEINDEX position, and an empty string comes back when
         * there is no match.
         */
        fun getCompteType(compteid: String): String {
            val cursor = MainActivity.getInstance().db.rawQuery(
                "SELECT * FROM $TABLENAME WHERE accountid = ?",
                arrayOf(compteid.removePrefix(TABID.ACCOUNT.stringvalue))
            )

            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(COMPTEINDEX.TYPE.index).also { cursor.close() }
            }
            cursor?.close()
            return ""
        }

        /**
         * Hands each row still at synchronise 0 to WebService one at a time. It changes no flag
         * itself, so those rows stay at 0 until synch_success_db runs for them.
         */
        fun synchAllWS() {
            val cursor = MainActivity.getInstance()
                .db.rawQuery("SELECT * FROM $TABLENAME WHERE synchronise = 0", null)

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val compte = Compte(cursor)
                    WebService.getInstance().updateComptelocation(compte)
                } while (cursor.moveToNext())

            }
            cursor.close()
        }

    }
}
