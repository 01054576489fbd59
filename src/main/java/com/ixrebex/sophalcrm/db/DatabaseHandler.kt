/*
 * Creates the local SQLite schema: one table per synced record type, all columns TEXT, plus small
 * lookup tables for statuses, activity types, priorities, discounts and roles. SQLiteOpenHelper
 * calls onCreate only when the database file does not yet exist, so every table is built in a
 * single pass. onUpgrade does nothing. Readers that fetch columns by position through the INDEX
 * enums depend on the column order written here.
 */
package com.ixrebex.sophalcrm.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Opens the database file named IxrebexCRMMobile at schema version 1, with the default cursor
 * factory.
 */
class DatabaseHandler(context: Context) : SQLiteOpenHelper(context, "IxrebexCRMMobile", null, 1) {

    override fun onCreate(db: SQLiteDatabase?) {
        // The parameter is nullable in this override, so nothing is created when no database is
        // passed.
        if(db!=null) {
            db.setMaxSqlCacheSize(99)
            db.setMaximumSize(5000000)
            db.setPageSize(5120)
            // This later call replaces the 5000000-byte limit set two lines above, so only this
            // value stays in force.
            db.setMaximumSize(5000000000000000000)
            // Column order here fixes the positions in EVENTINDEX, with id at 0 through
            // nbr_product5 at 23. synchronise and inserted follow at 24 and 25, so a column added
            // anywhere but the end shifts every later position.
            db.execSQL(
                "CREATE TABLE events (id TEXT, subject TEXT, activitytype TEXT, location TEXT, date_start TEXT, time_start TEXT, due_date TEXT, time_end TEXT," +
                        "eventstatus TEXT, taskpriority TEXT, parent_id TEXT, contact_id TEXT, description TEXT, product_id TEXT, product2_id TEXT, product3_id TEXT, product4_id TEXT, product5_id TEXT, duo_id TEXT, nbr_product TEXT, nbr_product2 TEXT, nbr_product3 TEXT, nbr_product4 TEXT, nbr_product5 TEXT, synchronise TEXT, inserted TEXT)"
            )
            // Column order fixes the SALESORDERINDEX positions, with id at 0 through offre at 27,
            // and synchronise and inserted at 28 and 29.
            db.execSQL(
                "CREATE TABLE salesorders (id TEXT, salesorder_no TEXT, subject TEXT, datebc TEXT, grossiste TEXT, bill_city TEXT, bill_code TEXT, bill_country TEXT, bill_pobox TEXT, bill_state TEXT," +
                        "bill_street TEXT, bon_achat1 TEXT, bon_achat2 TEXT, avoir TEXT, type_bon_achat1 TEXT, type_bon_achat2 TEXT, ship_street TEXT," +
                        "sostatus TEXT, account_id TEXT, contact_id TEXT, description TEXT, productid TEXT, listprice TEXT, pre_tax_total TEXT, hdnSubTotal TEXT, hdnGrandTotal TEXT," +
                        " quantity TEXT, offre TEXT, synchronise TEXT, inserted TEXT)"
            )
            // Each lookup table holds an id and a label and declares no key, so inserting the same
            // id again adds a duplicate row.
            db.execSQL("CREATE TABLE eventstatus (eventstatusid TEXT, eventstatus TEXT)")
            db.execSQL("CREATE TABLE salesorderstatus (salesorderstatusid TEXT, salesorderstatus TEXT)")
            db.execSQL("CREATE TABLE activitytypes (activitytypeid TEXT, activitytype TEXT)")
            db.execSQL("CREATE TABLE taskpriority (taskpriorityid TEXT, taskpriority TEXT)")
            db.execSQL("CREATE TABLE discountstypes (id TEXT, discount TEXT)")
            db.execSQL("CREATE TABLE contacts (id TEXT, contact_no TEXT, accountid TEXT, firstname TEXT, lastname TEXT, email TEXT)")
            // Column order matches COMPTEINDEX. rating has no declared type, so SQLite stores its
            // values as given, with no conversion.
            db.execSQL(
                "CREATE TABLE comptes (accountid TEXT, account_no TEXT, accountname TEXT, account_type TEXT, industry TEXT, rating, ownership TEXT," +
                        " visiteur TEXT, svisiteur TEXT, tvisiteur TEXT, structure TEXT, adresse TEXT," +
                        " pobox TEXT, codepostal TEXT, wilaya TEXT, commune TEXT, region TEXT, brick TEXT, lat TEXT, long TEXT, synchronise TEXT)"
            )
            db.execSQL("CREATE TABLE products (id TEXT, product_no TEXT, productname TEXT, dci TEXT, forme TEXT, active TEXT, qtyinstock TEXT, unit_price TEXT, imagepath TEXT)")
            db.execSQL("CREATE TABLE pricebook (id TEXT, pricebook_no TEXT, bookname TEXT)")
            db.execSQL("CREATE TABLE pricebookproduct (pricebookid TEXT, productid TEXT, listprice TEXT)")
            db.execSQL("CREATE TABLE users (id TEXT, user_name TEXT, first_name TEXT, last_name TEXT, email TEXT, sector TEXT, sector1 TEXT, sector2 TEXT, sector3 TEXT, sector4 TEXT,role_id TEXT)")
            db.execSQL("CREATE TABLE roles (role_id TEXT, role_name TEXT, parent_role TEXT)")

            // The form header columns and one question line with up to ten choices share each row,
            // so a form with several question lines spans several rows.
            db.execSQL("CREATE TABLE formulaires (id_formulaire TEXT, nom_formulaire TEXT, date_debut TEXT, date_fin TEXT, id_produit TEXT, specialite TEXT, type TEXT, visible_pour TEXT, type_formulaire TEXT, obligatoire TEXT, id_ligne_formulaire TEXT, question TEXT, choix1 TEXT, choix2 TEXT, choix3 TEXT, choix4 TEXT, choix5 TEXT, choix6 TEXT, choix7 TEXT, choix8 TEXT, choix9 TEXT, choix10 TEXT)")
            // Answers are keyed by form id and line id, with one column for each of the ten
            // choices plus autres, and the account and user that gave them.
            db.execSQL("CREATE TABLE result_lignes_formulaire (id_formulaire TEXT, id_ligne_formulaire TEXT, reponse1 TEXT, reponse2 TEXT, reponse3 TEXT, reponse4 TEXT, reponse5 TEXT, reponse6 TEXT, reponse7 TEXT, reponse8 TEXT, reponse9 TEXT, reponse10 TEXT, autres TEXT, accountId TEXT, user_id TEXT, synchronise TEXT)")


            db.execSQL("CREATE TABLE packs (potentialid TEXT, potential_no TEXT, related_to TEXT, potentialname TEXT, closingdate TEXT, sales_stage TEXT, " +
                    "montant1 TEXT, montant2 TEXT, montant3 TEXT, montant4 TEXT, montant5 TEXT, montant6 TEXT, montant7 TEXT, " +
                    "remise1 TEXT, remise2 TEXT, remise3 TEXT, remise4 TEXT, remise5 TEXT, remise6 TEXT, remise7 TEXT)")

        }
    }

    /**
     * With the version fixed at 1 this is never called. Raising the version would run this empty
     * body, leaving existing tables as they are.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }
}
