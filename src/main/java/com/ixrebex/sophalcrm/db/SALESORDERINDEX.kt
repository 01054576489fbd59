/*
 * Zero-based positions of the salesorders table columns, from id at 0 to offre at 27. The trailing
 * synchronise and inserted columns have no entry here.
 */
package com.ixrebex.sophalcrm.db

enum class SALESORDERINDEX(val index : Int) {
    ID(0),
    NO(1),
    SUBJECT(2),
    DATE(3),
    GROSSISTE(4),
    BILLCITY(5),
    BILLCODE(6),
    BILLCOUNTRY(7),
    BILLPOBOX(8),
    BILLSTATE(9),
    BILLSTREET(10),
    BONACHAT1(11),
    BONACHAT2(12),
    AVOIR(13),
    TYPEBONACHAT1(14),
    TYPEBONACHAT2(15),
    SHIPSTREET(16),
    STATUS(17),
    ACCOUNTID(18),
    CONTACTID(19),
    DESCRIPTION(20),
    PRODUCTID(21),
    LISTPRICE(22),
    PRETAXTOTAL(23),
    HDNSUBTOTAL(24),
    HDNGRANDTOTAL(25),
    QUANTITY(26),
    OFFRE(27),
}
