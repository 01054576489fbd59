/*
 * Persists the signed-in user's settings and sync markers as strings in one private
 * SharedPreferences file, and derives role-based answers from them. Each property pairs a private
 * key name with a getter that falls back to an empty string and a setter that writes with apply.
 * The role checks, sub-user list and region mapping read USER_ROLE and USER_ID through the
 * top-level prefs value rather than this instance, so they see the Prefs held by the App
 * singleton.
 */
package com.ixrebex.sophalcrm.util

import android.content.Context
import android.content.SharedPreferences

import com.ixrebex.sophalcrm.model.User

class Prefs(context: Context) {
    /**
     * Every property below reads and writes this one named file, so Prefs instances built from the
     * same context share stored values.
     */
    val sharedPrefs: SharedPreferences = context.getSharedPreferences(
        "com.ixrebex.sophalcrm.prefs", Context.MODE_PRIVATE
    )
    private val URL = "url"

    /**
     * An unset key reads back as an empty string, not null. apply makes the new value visible to
     * later reads at once but writes it to disk in the background.
     */
    var URL_BASE:String?
        get() = sharedPrefs.getString(URL,"")
        set(value) = sharedPrefs.edit().putString(URL,value).apply()


    private val Session = "session"
    var SESSION_NAME: String?
        get() = sharedPrefs.getString(Session, "")
        set(value) = sharedPrefs.edit().putString(Session, value).apply()


    private val USERNAME = "username"
    var USER_NAME: String?
        get() = sharedPrefs.getString(USERNAME, "")
        set(value) = sharedPrefs.edit().putString(USERNAME, value).apply()

    private val USERID = "userid"
    var USER_ID: String?
        get() = sharedPrefs.getString(USERID, "")
        set(value) = sharedPrefs.edit().putString(USERID, value).apply()

    private val USERROLE = "userrole"
    var USER_ROLE: String?
        get() = sharedPrefs.getString(USERROLE, "")
        set(value) = sharedPrefs.edit().putString(USERROLE, value).apply()

    private val USERGROUP = "usergroup"
    var USER_GROUP: String?
        get() = sharedPrefs.getString(USERGROUP, "")
        set(value) = sharedPrefs.edit().putString(USERGROUP, value).apply()

    private val USERSECTOR = "usersector"
    var USER_SECTOR: String?
        get() = sharedPrefs.getString(USERSECTOR, "")
        set(value) = sharedPrefs.edit().putString(USERSECTOR, value).apply()

    private val USERSECTOR1 = "usersector1"
    var USER_SECTOR1: String?
        get() = sharedPrefs.getString(USERSECTOR1, "")
        set(value) = sharedPrefs.edit().putString(USERSECTOR1, value).apply()

    private val USERSECTOR2 = "usersector2"
    var USER_SECTOR2: String?
        get() = sharedPrefs.getString(USERSECTOR2, "")
        set(value) = sharedPrefs.edit().putString(USERSECTOR2, value).apply()

    private val USERSECTOR3 = "usersector3"
    var USER_SECTOR3: String?
        get() = sharedPrefs.getString(USERSECTOR3, "")
        set(value) = sharedPrefs.edit().putString(USERSECTOR3, value).apply()

    private val USERSECTOR4 = "usersector4"
    var USER_SECTOR4: String?
        get() = sharedPrefs.getString(USERSECTOR4, "")
        set(value) = sharedPrefs.edit().putString(USERSECTOR4, value).apply()

    private val USEREMAIL = "useremail"
    var USER_EMAIL: String?
        get() = sharedPrefs.getString(USEREMAIL, "")
        set(value) = sharedPrefs.edit().putString(USEREMAIL, value).apply()

    private var LASTACCOUNTSYNCH = "accountsync"
    var LAST_ACCOUNT_SYNCH: String?
        get() = sharedPrefs.getString(LASTACCOUNTSYNCH, "")
        set(value) = sharedPrefs.edit().putString(LASTACCOUNTSYNCH, value).apply()

    private var LASTEVENTSYNCH = "lasteventsync"
    var LAST_EVENT_SYNCH: String?
        get() = sharedPrefs.getString(LASTEVENTSYNCH, "")
        set(value) = sharedPrefs.edit().putString(LASTEVENTSYNCH, value).apply()

    private var LASTBILLACCOUNTSYNCH = "lastbillaccountsync"
    var LAST_BILL_ACCOUNT_SYNCH: String?
        get() = sharedPrefs.getString(LASTBILLACCOUNTSYNCH, "")
        set(value) = sharedPrefs.edit().putString(LASTBILLACCOUNTSYNCH, value).apply()

    private var LASTPACKSYNCH = "lastpacksync"
    var LAST_PACK_SYNCH: String?
        get() = sharedPrefs.getString(LASTPACKSYNCH, "")
        set(value) = sharedPrefs.edit().putString(LASTPACKSYNCH, value).apply()

    /**
     * Wipes every key in the file, including URL_BASE and the sync markers. commit writes
     * synchronously on the calling thread.
     */
    fun clearAll() {
        sharedPrefs.edit().clear().commit()
    }

    /**
     * Removes only the session key, so identity, role, sectors and sync markers survive.
     * Afterwards SESSION_NAME reads as an empty string.
     */
    fun clearSession() {
        sharedPrefs.edit().remove(Session).commit()
    }

    /**
     * True when the stored role is one of eight codes. An empty or unknown role gives false.
     */
    fun isPharmacie(): Boolean {
        return prefs.USER_ROLE == "H7" || prefs.USER_ROLE == "H13" || prefs.USER_ROLE == "H14" || prefs.USER_ROLE == "H34" || prefs.USER_ROLE == "H35" || prefs.USER_ROLE == "H4" || prefs.USER_ROLE == "H11" || prefs.USER_ROLE == "H12"
    }
    /**
     * True for nineteen codes: H3, H9 and H15 through H31. None of them appears in isPharmacie, so
     * no role passes both checks.
     */
    fun isMedecin(): Boolean {
        return prefs.USER_ROLE == "H3" || prefs.USER_ROLE == "H9" || prefs.USER_ROLE == "H15" || prefs.USER_ROLE == "H16" || prefs.USER_ROLE == "H17" || prefs.USER_ROLE == "H18" || prefs.USER_ROLE == "H19" || prefs.USER_ROLE == "H20" || prefs.USER_ROLE == "H21" || prefs.USER_ROLE == "H22" || prefs.USER_ROLE == "H23" || prefs.USER_ROLE == "H24" || prefs.USER_ROLE == "H25" || prefs.USER_ROLE == "H26" || prefs.USER_ROLE == "H27" || prefs.USER_ROLE == "H28" || prefs.USER_ROLE == "H29" || prefs.USER_ROLE == "H30" || prefs.USER_ROLE == "H31"
    }

    /**
     * Returns the list that User.roleSubUsers gives for the role. When that is null, it falls back
     * to a list holding only this user's id, or an empty list if the id is null.
     */
    fun subUsers():List<String>{
        val userId = prefs.USER_ID
        var subUsers:List<String>? = User.roleSubUsers(prefs.USER_ROLE)
        if(subUsers == null){
            subUsers = ArrayList<String>()
            if (userId != null) {
                subUsers.add(userId)
            }else{
                return subUsers
            }

        }
        return  subUsers
    }
    /**
     * Maps the role to OUEST, EST or CENTRE. Every code accepted by isMedecin or isPharmacie lands
     * in exactly one branch, so All is returned only for other codes, including an empty role. For
     * example, H13 fails isMedecin, passes isPharmacie and yields EST.
     */
    fun region():String{
        if(isMedecin())
        {
            if(prefs.USER_ROLE == "H3" || prefs.USER_ROLE == "H9" || prefs.USER_ROLE == "H17" || prefs.USER_ROLE == "H18" || prefs.USER_ROLE == "H19" || prefs.USER_ROLE == "H31"){
                return "OUEST"
            }else if(prefs.USER_ROLE == "H15" || prefs.USER_ROLE == "H24" || prefs.USER_ROLE == "H25" || prefs.USER_ROLE == "H26" || prefs.USER_ROLE == "H27" || prefs.USER_ROLE == "H28" || prefs.USER_ROLE == "H29" ){
                return "EST"
            }else if(prefs.USER_ROLE == "H16" || prefs.USER_ROLE == "H20" || prefs.USER_ROLE == "H21" || prefs.USER_ROLE == "H22" || prefs.USER_ROLE == "H23" || prefs.USER_ROLE == "H30"){
                return "CENTRE"
            }
        }else if(isPharmacie())
        {
            if(prefs.USER_ROLE == "H4" || prefs.USER_ROLE == "H7")
                return  "OUEST"
            else if(prefs.USER_ROLE == "H12" || prefs.USER_ROLE == "H13" || prefs.USER_ROLE == "H34" || prefs.USER_ROLE == "H35" )
                return  "EST"
            else if(prefs.USER_ROLE == "H11" || prefs.USER_ROLE == "H14")
                return  "CENTRE"
        }
        return  "All"
    }
}
