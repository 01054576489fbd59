/*
 * Maps each record kind to a fixed string, read through stringvalue.
 */
package com.ixrebex.sophalcrm.util

enum class TABID (val stringvalue : String){
    USER("19x"),
    GROUP("20x"),
    EVENT("18x"),
    CONTACT("12x"),
    ACCOUNT("11x"),
    SALESORDER("6x"),
    PRICEBOOK("3x"),
    PRODUCT("14x"),
    PACK("13x")
}
