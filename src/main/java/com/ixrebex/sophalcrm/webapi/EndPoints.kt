/*
 * Builds every web service address from the base URL and session name held in prefs. URL_ROOT adds
 * the webservice.php path, and the challenge and webservice query addresses extend it. The query
 * and multiquery addresses hang off the base URL's /query path. Each query address ends with an
 * open parameter, so the caller appends an encoded query.
 */
package com.ixrebex.sophalcrm.webapi

import com.ixrebex.sophalcrm.util.prefs

// Getters always rebuild the URLs from the current prefs; assigned values are never read back.
object EndPoints {
    var URL_MAIN: String? = prefs.URL_BASE
        get() = prefs.URL_BASE
    var URL_ROOT = URL_MAIN + "/webservice.php"
        get() = URL_MAIN + "/webservice.php"
    var URL_CHALLENGE = URL_ROOT + "?operation=getchallenge&username="
        get() = URL_ROOT + "?operation=getchallenge&username="
    var URL_WSQUERY = URL_ROOT + "?operation=query&sessionName=" + prefs.SESSION_NAME + "&query="
        get() = URL_ROOT + "?operation=query&sessionName=" + prefs.SESSION_NAME + "&query="
    var URL_QUERY = URL_MAIN + "/query?sessionName=" + prefs.SESSION_NAME + "&query="
        get() = URL_MAIN + "/query?sessionName=" + prefs.SESSION_NAME + "&query="
    var URL_MULTIQUERY = URL_MAIN + "/query?sessionName=" + prefs.SESSION_NAME + "&multiquery="
        get() = URL_MAIN + "/query?sessionName=" + prefs.SESSION_NAME + "&multiquery="
}
