/*
 * Plain holder that pairs a product name with a checked flag.
 */
package com.ixrebex.sophalcrm.model

class SimpleProduct {
    var productName : String = ""
    var checked : Boolean = false
}
