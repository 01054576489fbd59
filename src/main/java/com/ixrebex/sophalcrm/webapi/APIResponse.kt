/*
 * Plain holder for a server reply: an error flag and message, a uid and a user.
 */
package com.ixrebex.sophalcrm.webapi

import com.ixrebex.sophalcrm.model.User

 class APIResponse {
     var error_msg : String?=null
     var isError: Boolean=false
     var uid : String?=null
     var user: User? =null
}
