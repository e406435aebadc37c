/*
 * Shows a history list by opening a Realm when the activity is constructed, handing it to a
 * HistoryAdapter with the inflater, page size and list view, and closing it in onDestroy, after
 * which the adapter must not use it.
 */
package pelritec.shimo.Home

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import pelritec.shimo.shimowendang.R

class HistoryActivity : AppCompatActivity() {
    private val realm: io.realm.Realm = io.realm.Realm.getDefaultInstance()
    private var query: String = ""
    private var pageSize:Int=0
    /**
     * Lazy because findViewById only finds the view after setContentView has run in onCreate.
     */
    val recyclerView:RecyclerView by lazy {
        findViewById(R.id.histroy_recyclerView) as RecyclerView
    }
    /**
     * Built on first access in onCreate, after the layout is set; pageSize is still 0 when it is
     * passed.
     */
    private val historyAdapter: HistoryAdapter by lazy {
        HistoryAdapter(layoutInflater, pageSize, realm, recyclerView)
    }

    private val layoutManager: LinearLayoutManager by lazy {
        LinearLayoutManager(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = historyAdapter

    }

    override fun onDestroy() {
        // Closes this activity's Realm instance before the superclass tears down the activity.
        realm.close()
        super.onDestroy()
    }
}
