/*
 * Zero-based positions of the events table columns, from id at 0 to nbr_product5 at 23;
 * synchronise and inserted have no entry.
 */
package com.ixrebex.sophalcrm.db

enum class EVENTINDEX(val index: Int) {
    ID(0),
    SUBJECT(1),
    TYPE(2),
    LOCATION(3),
    DATESTART(4),
    TIMESTART(5),
    DATEDUE(6),
    TIMEEND(7),
    STATUS(8),
    PRIORITY(9),
    PARENTID(10),
    CONTACTID(11),
    DESCRIPTION(12),
    PRODUCTID(13),
    PRODUCT2ID(14),
    PRODUCT3ID(15),
    PRODUCT4ID(16),
    PRODUCT5ID(17),
    DUOID(18),
    NBRPRODUCT(19),
    NBRPRODUCT2(20),
    NBRPRODUCT3(21),
    NBRPRODUCT4(22),
    NBRPRODUCT5(23),
}
