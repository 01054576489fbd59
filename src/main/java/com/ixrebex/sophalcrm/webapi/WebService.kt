/*
 * Each public method builds either queries or a record element and passes it through get, post,
 * multiquery or send. All of these end in request, which counts calls in flight and queues them on
 * the shared Volley queue. Each reply comes back through reply, which checks the success flag and
 * either calls the success lambda or reports the error. Later steps are nested inside earlier
 * callbacks, so a chain runs in order and stops at the first refusal. Most calls read the session
 * name and user id from prefs, so challenge must have succeeded first.
 */
package com.ixrebex.sophalcrm.webapi

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.ixrebex.sophalcrm.model.ActivityType
import com.ixrebex.sophalcrm.model.Compte
import com.ixrebex.sophalcrm.model.DiscountType
import com.ixrebex.sophalcrm.model.Event
import com.ixrebex.sophalcrm.model.EventStatus
import com.ixrebex.sophalcrm.model.Formulaire
import com.ixrebex.sophalcrm.model.GroupedSalesOrder
import com.ixrebex.sophalcrm.model.Pack
import com.ixrebex.sophalcrm.model.PriceBook
import com.ixrebex.sophalcrm.model.PriceBookProduct
import com.ixrebex.sophalcrm.model.Product
import com.ixrebex.sophalcrm.model.ResultLigneFormulaire
import com.ixrebex.sophalcrm.model.SalesOrder
import com.ixrebex.sophalcrm.model.Role
import com.ixrebex.sophalcrm.model.SalesOrderStatus
import com.ixrebex.sophalcrm.model.Taskpriority
import com.ixrebex.sophalcrm.model.User
import com.ixrebex.sophalcrm.util.TABID
import com.ixrebex.sophalcrm.util.Utils
import com.ixrebex.sophalcrm.util.parser
import com.ixrebex.sophalcrm.util.prefs
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keys of the reply envelope, plus the keys read from the challenge and login results.
 */
private const val SUCCESS = "success"
private const val ERROR = "error"
private const val SESSIONNAME = "sessionName"
private const val TOKEN = "token"
private const val RESULT = "result"

/**
 * Client of the CRM web service: vtiger-style webservice.php operations plus the custom /query
 * endpoint. Every reply is handed to the model that stores it; the overlay shows while requests
 * run.
 */
class WebService {
    /**
     * These are used only for the loading overlay, and each is checked before use, so requests may
     * run before they are set.
     */
    lateinit var activity: AppCompatActivity
    var progressOverlay: View? = null
    lateinit var progressText: TextView
    /**
     * Number of requests in flight: request raises it and done lowers it when a reply or failure
     * arrives.
     */
    private var running = 0

    /**
     * Runs three chained steps: getchallenge returns a token, login posts the hex MD5 of token
     * followed by password as accessKey, and then the user row is read. success runs only after
     * all three; no error callback is given, so any refusal ends as a toast.
     */
    fun challenge(username: String, password: String, success: () -> Unit) {
        get(EndPoints.URL_CHALLENGE + encode(username), null) { challenge ->
            val token = challenge.getJSONObject(RESULT).getString(TOKEN)
            val params = mapOf("operation" to "login", "username" to username, "accessKey" to md5(token + password))
            post(params, null) { login ->
                prefs.SESSION_NAME = login.getJSONObject(RESULT).getString(SESSIONNAME)
                prefs.USER_NAME = username
                // The login's userId carries the user tab prefix. It is stripped so prefs hold the
                // bare id, and the prefix is added back wherever assigned_user_id is written.
                val userId = login.getJSONObject(RESULT).getString("userId").removePrefix(TABID.USER.stringvalue)
                get(EndPoints.URL_QUERY + encode("SELECT * FROM users WHERE id = '$userId'"), null) { reply ->
                    val user = reply.getJSONArray(RESULT).getJSONObject(0)
                    prefs.USER_ID = userId
                    prefs.USER_EMAIL = user.getString("email1")
                    prefs.USER_ROLE = user.getString("roleid")
                    prefs.USER_GROUP = user.getString("groupid")
                    prefs.USER_SECTOR = user.getString("secteur_id")
                    prefs.USER_SECTOR1 = user.getString("secteur1_id")
                    prefs.USER_SECTOR2 = user.getString("secteur2_id")
                    prefs.USER_SECTOR3 = user.getString("secteur3_id")
                    prefs.USER_SECTOR4 = user.getString("secteur4_id")
                    success()
                }
            }
        }
    }

    fun getUsers() {
        // The results are read by position in query order, so index 0 holds the users and index 1
        // the roles.
        multiquery(listOf("SELECT * FROM users", "SELECT * FROM roles"), null) { result ->
            User.saveAllUsers(result.getJSONArray(0))
            Role.saveAllRoles(result.getJSONArray(1))
        }
    }

    /**
     * The region's accounts, then the wholesalers, then the products with their price books. The
     * first load takes everything; later loads take what changed since the last one.
     */
    fun getAccounts(region: String, success: () -> Unit, error: () -> Unit) {
        // The timestamp is taken before the request goes out, so rows changed while the reply is
        // in flight are caught by the next load. It is stored only after the accounts are saved.
        val since = parser.format(Date())
        var query = "SELECT * FROM Accounts WHERE modifiedtime > '${prefs.LAST_ACCOUNT_SYNCH}'"
        // The value "All" drops the region filter.
        if (region != "All") query += " AND cf_990 = '$region'"
        get(EndPoints.URL_WSQUERY + encode("$query;"), error) { accounts ->
            Compte.saveAllComptes(accounts.getJSONArray(RESULT))
            prefs.LAST_ACCOUNT_SYNCH = since
            get(EndPoints.URL_WSQUERY + encode("SELECT * FROM Accounts WHERE industry = 'Grossiste';"), error) { grossistes ->
                Compte.saveGrossistes(grossistes.getJSONArray(RESULT))
                val queries = listOf("SELECT * FROM products", "SELECT * FROM pricebooks", "SELECT * FROM pricebookproducts")
                // error is passed down every step, so a refused session at any stage reaches the
                // caller, and success runs only after the third request.
                multiquery(queries, error) { result ->
                    Product.saveAllProductsDB(result.getJSONArray(0))
                    PriceBook.saveAllPriceBooks(result.getJSONArray(1))
                    PriceBookProduct.saveAllPriceBookProducts(result.getJSONArray(2))
                    success()
                }
            }
        }
    }

    fun getQuestionnaires() {
        // Forms are loaded in full, and answers are limited to the current user.
        val queries = listOf("SELECT * FROM formulaires", "SELECT * FROM result_lignes_formulaire WHERE user_id = '${prefs.USER_ID}'")
        multiquery(queries, null) { result ->
            Formulaire.saveAllFormulaires(result.getJSONArray(0))
            ResultLigneFormulaire.saveResFormulaires(result.getJSONArray(1))
        }
    }

    /**
     * Visits of the user and of the users under the user's role, with the status, type and
     * priority lists.
     */
    fun getEventsWS(success: () -> Unit, error: () -> Unit) {
        val queries = listOf("SELECT * FROM eventstatus", "SELECT * FROM activitytype", "SELECT * FROM taskpriority")
        multiquery(queries, error) { result ->
            EventStatus.saveAllEventStatus(result.getJSONArray(0))
            ActivityType.saveAllActivitiesType(result.getJSONArray(1))
            Taskpriority.saveAllTaskPriorities(result.getJSONArray(2))
            // This timestamp is taken once the lookup lists arrive but still before the event
            // query is sent.
            val since = parser.format(Date())
            // Any existing user prefix is removed and then added once, so ids stored with or
            // without it give the same quoted value. An empty sub-user list leaves the IN clause
            // empty.
            val users = prefs.subUsers().joinToString(",") { "'${TABID.USER.stringvalue}${it.removePrefix(TABID.USER.stringvalue)}'" }
            val query = "SELECT * FROM Events WHERE assigned_user_id IN ($users) AND modifiedtime > '${prefs.LAST_EVENT_SYNCH}';"
            get(EndPoints.URL_WSQUERY + encode(query), error) { events ->
                Event.saveAllEventsDB(events.getJSONArray(RESULT))
                prefs.LAST_EVENT_SYNCH = since
                success()
            }
        }
    }

    /**
     * Sales orders as one row per product line, with the order status and discount lists.
     */
    fun getSalesOrders(success: () -> Unit) {
        val queries = listOf(
            "SELECT * FROM sostatus", "SELECT * FROM discounts",
            "SELECT * FROM salesorders s JOIN salesorder_lines l ON l.salesorder_id = s.id WHERE s.assigned_user_id = '${TABID.USER.stringvalue}${prefs.USER_ID}'"
        )
        multiquery(queries, null) { result ->
            SalesOrderStatus.saveAllSalesOrderStatus(result.getJSONArray(0))
            DiscountType.saveAllDiscounts(result.getJSONArray(1))
            SalesOrder.saveAllSalesOrders(result.getJSONArray(2))
            success()
        }
    }

    fun getPacks() {
        // Packs come from the /query endpoint and use the same scheme as accounts: the time is
        // taken first and stored only after saving.
        val since = parser.format(Date())
        get(EndPoints.URL_QUERY + encode("SELECT * FROM packs WHERE modifiedtime > '${prefs.LAST_PACK_SYNCH}'"), null) { packs ->
            Pack.saveAllPacks(packs.getJSONArray(RESULT))
            prefs.LAST_PACK_SYNCH = since
        }
    }

    /**
     * A visit stored locally goes to the server; the row is then re-keyed to the server's id.
     */
    fun saveEvent(event: Event) {
        // On create both flags are false, so the contact and account references are always sent.
        // The returned id has its event tab prefix stripped before it is stored.
        send("create", "Events", eventElement(event, false, false)) { record ->
            event.synch_success_db(record.getString("id").removePrefix(TABID.EVENT.stringvalue))
        }
    }

    /**
     * A reference the stored row lacks (contact, account) is left out of the update.
     */
    fun updateEvent(event: Event, noContact: Boolean, noAccount: Boolean) {
        // put returns the same JSONObject, so the id is added to the element just built.
        val element = eventElement(event, noContact, noAccount).put("id", event.id)
        send("update", "Events", element) { record ->
            event.synch_success_db(record.getString("id").removePrefix(TABID.EVENT.stringvalue))
        }
    }

    fun saveSalesOrders(groupedSalesOrder: GroupedSalesOrder) {
        // A group is sent as one SalesOrder: its header comes from the first row and its line
        // items from every row.
        send("create", "SalesOrder", salesOrderElement(groupedSalesOrder)) { groupedSalesOrder.synch_success() }
    }

    fun updateSalesOrders(groupedSalesOrder: GroupedSalesOrder) {
        // The update targets the first row's id, and first() throws on an empty group.
        val element = salesOrderElement(groupedSalesOrder).put("id", groupedSalesOrder.salesorders.first().id)
        send("update", "SalesOrder", element) { groupedSalesOrder.synch_success() }
    }

    fun saveResultFormulaire(result: ResultLigneFormulaire) {
        val element = JSONObject()
            .put("id_formulaire", result.id_formulaire).put("id_ligne_formulaire", result.id_ligne_formulaire)
            .put("reponse1", result.reponse1).put("reponse2", result.reponse2).put("reponse3", result.reponse3)
            .put("reponse4", result.reponse4).put("reponse5", result.reponse5).put("reponse6", result.reponse6)
            .put("reponse7", result.reponse7).put("reponse8", result.reponse8).put("reponse9", result.reponse9)
            .put("reponse10", result.reponse10).put("autres", result.autres)
            .put("accountid", result.accountid).put("user_id", result.userid)
        // org.json drops a key whose value is put as null, so unanswered fields are left out of
        // the record.
        send("create", "ResultLigneFormulaire", element) { result.synch_success_db() }
    }

    fun updateComptelocation(compte: Compte) {
        // The account id gets the account tab prefix, and cf_986 and cf_988 carry the latitude and
        // longitude.
        val element = JSONObject().put("id", TABID.ACCOUNT.stringvalue + compte.accountid)
            .put("cf_986", compte.lat).put("cf_988", compte.long)
        send("update", "Accounts", element) { compte.synch_success_db() }
    }

    private fun eventElement(event: Event, noContact: Boolean, noAccount: Boolean): JSONObject {
        // These are the fields shared by create and update, and any null value is left out of the
        // object.
        val element = JSONObject()
            .put("subject", event.subject).put("activitytype", event.activitytype).put("location", event.location)
            .put("date_start", event.startdate).put("time_start", event.starttime)
            .put("due_date", event.datedue).put("time_end", event.endtime)
            .put("eventstatus", event.status).put("taskpriority", event.priority)
            .put("description", event.description).put("duo_id", event.duoId)
            .put("produit_id", event.produitId).put("produit2_id", event.produit2Id).put("produit3_id", event.produit3Id)
            .put("produit4_id", event.produit4Id).put("produit5_id", event.produit5Id)
            .put("cf_1029", event.nbrproduit).put("cf_1031", event.nbrproduit2).put("cf_1033", event.nbrproduit3)
            .put("cf_1035", event.nbrproduit4).put("cf_1037", event.nbrproduit5)
            .put("assigned_user_id", TABID.USER.stringvalue + prefs.USER_ID)
        if (!noContact) element.put("contact_id", event.contactid)
        if (!noAccount) element.put("parent_id", event.parentid)
        return element
    }

    private fun salesOrderElement(groupedSalesOrder: GroupedSalesOrder): JSONObject {
        // Every header field comes from the first row.
        val first = groupedSalesOrder.salesorders.first()
        val lines = JSONArray()
        groupedSalesOrder.salesorders.forEach {
            // Each row becomes one line item holding its product, list price and quantity.
            lines.put(JSONObject().put("productid", it.productid).put("listprice", it.listprice).put("quantity", it.quantity))
        }
        return JSONObject()
            .put("subject", first.subject).put("duedate", first.datebc).put("cf_854", first.grossiste)
            .put("potential_id", first.offre).put("bill_city", first.billcity).put("bill_code", first.billcode)
            .put("bill_country", first.billcountry).put("bill_pobox", first.billpobox).put("bill_state", first.billstate)
            .put("bill_street", first.billstreet).put("cf_1125", first.bonachat1).put("cf_1131", first.bonachat2)
            .put("cf_1127", first.avoir).put("cf_1129", first.typeBonAchat1).put("cf_1133", first.typeBonAchat2)
            .put("sostatus", first.sostatus).put("account_id", first.accountid).put("contact_id", first.contactid)
            .put("description", first.description).put("pre_tax_total", first.pretaxtotal)
            .put("hdnSubTotal", first.hdnSubTotal).put("hdnGrandTotal", first.hdnGrandTotal)
            .put("assigned_user_id", TABID.USER.stringvalue + prefs.USER_ID)
            .put("LineItems", lines)
    }

    private fun send(operation: String, elementType: String, element: JSONObject, success: (JSONObject) -> Unit) {
        // The element is sent as a JSON string inside the form, and a missing session becomes an
        // empty value.
        val params = mapOf(
            "operation" to operation, SESSIONNAME to (prefs.SESSION_NAME ?: ""),
            "elementType" to elementType, "element" to element.toString()
        )
        // With no error callback, a refused session here also ends as a toast. Only the result
        // object reaches success.
        post(params, null) { reply -> success(reply.getJSONObject(RESULT)) }
    }

    private fun multiquery(queries: List<String>, error: (() -> Unit)?, success: (JSONArray) -> Unit) {
        get(EndPoints.URL_MULTIQUERY + encode(JSONArray(queries).toString()), error) { reply ->
            success(reply.getJSONArray(RESULT))
        }
    }

    private fun get(url: String, error: (() -> Unit)?, success: (JSONObject) -> Unit) {
        // Transport failures go to failed rather than to error, so the caller's error callback
        // runs only for a refused session.
        request(StringRequest(Request.Method.GET, url, { reply(it, error, success) }, { failed() }))
    }

    private fun post(params: Map<String, String>, error: (() -> Unit)?, success: (JSONObject) -> Unit) {
        // Every POST goes to URL_ROOT, and getParams supplies the form body that Volley encodes.
        request(object : StringRequest(Method.POST, EndPoints.URL_ROOT, { reply(it, error, success) }, { failed() }) {
            override fun getParams(): Map<String, String> = params
        })
    }

    private fun request(request: StringRequest) {
        // The post-increment means only the first of overlapping requests shows the overlay.
        if (running++ == 0) {
            if (::progressText.isInitialized) progressText.text = "Chargement..."
            if (::activity.isInitialized) Utils.animateView(activity, progressOverlay, View.VISIBLE, 0.4f, 200)
        }
        // instance is set in the application's onCreate, and before that the !! throws.
        VolleySingleton.instance!!.addToRequestQueue(request)
    }

    private fun done() {
        // The pre-decrement means the overlay hides only when the last request in flight ends.
        if (--running == 0 && ::activity.isInitialized) Utils.animateView(activity, progressOverlay, View.GONE, 0f, 200)
    }

    /**
     * A refused session goes to the caller's error callback (back to login); any other refusal
     * shows the server's message.
     */
    private fun reply(response: String, error: (() -> Unit)?, success: (JSONObject) -> Unit) {
        // done runs before parsing, so the counter still drops if JSONObject throws on a body that
        // is not JSON.
        done()
        val reply = JSONObject(response)
        // getBoolean throws if the success key is missing.
        if (reply.getBoolean(SUCCESS)) {
            success(reply)
        } else {
            val message = reply.getJSONObject(ERROR)
            // optString returns an empty string when there is no code, and that case falls to the
            // toast.
            if (message.optString("code") == "INVALID_SESSIONID" && error != null) error()
            else Utils.showToast(message.getString("message"))
        }
    }

    private fun failed() {
        done()
        Utils.showToast("Serveur injoignable")
    }

    private fun encode(text: String) = URLEncoder.encode(text, "UTF-8")

    private fun md5(text: String) =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * One shared client: JvmField exposes it to Java as a static field, and getInstance adds a
         * getter.
         */
        @JvmField
        val instance = WebService()

        fun getInstance(): WebService = instance
    }
}
