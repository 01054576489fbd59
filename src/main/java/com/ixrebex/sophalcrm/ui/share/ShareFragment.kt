package com.ixrebex.sophalcrm.ui.share

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixrebex.sophalcrm.MainActivity
import com.ixrebex.sophalcrm.model.Compte
import com.ixrebex.sophalcrm.model.Event
import com.ixrebex.sophalcrm.model.ResultLigneFormulaire
import com.ixrebex.sophalcrm.model.SalesOrder

/**
 * Sends everything still unsynchronised (locations, visits, orders, questionnaire answers), then
 * reloads from the server; the overlay shows while the requests run.
 */
class ShareFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // These calls run every time the view is created, so each visit to this screen sends
        // everything again, in this order.
        Compte.synchAllWS()
        Event.synchAllEventsWS()
        SalesOrder.synchAllSalesOrders()
        ResultLigneFormulaire.synchAllWS()
        MainActivity.getInstance().refreshData()
        // The view is only a label; all the work is in the calls above.
        return TextView(inflater.context).apply { text = "Synchronisation" }
    }
}
