/*
 * Mutable holder of event summary fields, each defaulting to an empty string.
 */
package com.ixrebex.sophalcrm.model

class EventSimple {
    var id = ""
    var startdate = ""
    var starttime = ""
    var datedue = ""
    var endtime = ""
    var status = ""
    var parentid = ""
    var comptename = ""
}
