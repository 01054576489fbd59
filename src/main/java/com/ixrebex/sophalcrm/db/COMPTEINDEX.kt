/*
 * Zero-based column positions of the comptes table created in DatabaseHandler, from accountid at 0
 * to long at 19; synchronise has no entry.
 */
package com.ixrebex.sophalcrm.db

enum class COMPTEINDEX(val index: Int) {
    ID(0),
    NO(1),
    NAME(2),
    TYPE(3),
    INDUSTRY(4),
    RATING(5),
    OWNERSHIP(6),
    VISITEUR(7),
    SVISITEUR(8),
    TVISITEUR(9),
    STRUCTURE(10),
    ADRESSE(11),
    POBOX(12),
    CODEPOSTAL(13),
    WILAYA(14),
    COMMUNE(15),
    REGION(16),
    BRICK(17),
    LAT(18),
    LONG(19),
}
