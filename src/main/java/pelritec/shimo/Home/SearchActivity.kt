/*
 * Searches files by the text typed into the search view and shows the paged results in a
 * RecyclerView. Each text change resets the paging counters and posts a search request. On success
 * the JSON result code is checked, entries are parsed, and the adapter list is replaced or
 * appended to according to the page counter. page and pageCount are shared by searchFiles,
 * handleSearchResponse, showResults and onLoadMore: after each response page holds the number of
 * the next page to ask for, and load-more requests continue until page reaches pageCount. Tapping
 * a folder opens the folder screen; tapping any other entry opens the document screen for a
 * result.
 */
package pelritec.shimo.Home

import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.TextView

import pelritec.shimo.Core.api.BaseApiClient
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.hash.hideKeyboard
import pelritec.shimo.Core.hash.isKeyboardShown
import pelritec.shimo.Core.hash.showKeyboard
import pelritec.shimo.Core.hash.showToast
import pelritec.shimo.model.FileEntry
import pelritec.shimo.shimowendang.BaseActivity
import pelritec.shimo.shimowendang.R
import pelritec.shimo.widget.IOSSearchView

import com.loopj.android.http.RequestParams

import org.json.JSONException
import org.json.JSONObject

class SearchActivity : BaseActivity(), FolderItemListener, OnSearchListener {

    private val searchView by lazy { findViewById<IOSSearchView>(R.id.search_searchView) }
    private val coverView by lazy { findViewById<View>(R.id.search_coverView) }
    private val layoutManager by lazy { LinearLayoutManager(this) }
    /**
     * The lazy adapter captures parentId when it is first read, which happens in setupAdapter
     * after onCreate has read parentId from the intent, so it gets the intent's value and not 0.
     */
    val searchAdapter by lazy { SearchAdapter(layoutInflater, parentId, realm, recyclerView) }
    val swipeRefreshLayout by lazy { findViewById<SwipeRefreshLayout>(R.id.search_swiperefreshlayout) }
    val recyclerView by lazy { findViewById<RecyclerView>(R.id.search_recyclerView) }
    private val emptyLayout by lazy { findViewById<View>(R.id.empty_search_layout) }
    private val emptyTitle by lazy { emptyLayout.findViewById<TextView>(R.id.empty_search_title) }


    private var parentId = 0
    private var page = 0
    private var pageCount = 0
    private var searchType: FileSource = FileSource.PERSONAL
    private var keyword = ""
    /**
     * Taken when the activity is constructed and handed to the adapter.
     */
    private val realm = io.realm.Realm.getDefaultInstance()

    private val handler = Handler()
    /**
     * Written only when a document is opened from the results.
     */
    private var pendingDocument: OpenedFile? = null

    companion object {
        val tag = "search.activity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        parentId = intent.extras.getInt("parentId")
        keyword = intent.extras.getString("fileGuid")
        // Must run before the lazy view fields are read, because their findViewById lookups need
        // the inflated layout.
        setContentView(R.layout.activity_search)
        emptyTitle.text = "无搜索结果"
        val rightTool = findViewById<Button>(R.id.search_tool_right_button)
        rightTool.text = "取消"
        rightTool.setOnClickListener {
            if (isKeyboardShown(this@SearchActivity)) {
                hideKeyboard(this, searchView)
            }
            finish()
        }

        Logger.info(tag, "parentID" + parentId)
        // Pull-to-refresh is turned off, so further pages come only through onLoadMore.
        swipeRefreshLayout.isEnabled = false

        setupAdapter()

        searchView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val currentText = s.toString()
                // A changed keyword starts again from page 0, which searchFiles sends as the
                // "page" parameter.
                page = 0
                pageCount = 0
                Logger.info(tag, "after text changed:" + currentText)
                if (currentText.isNotBlank()) {
                    searchFiles(currentText)
                } else {
                    Logger.info(tag, "search key is null")
                    // A blank query covers the list instead of clearing it, so earlier results
                    // stay underneath.
                    coverView.visibility = View.VISIBLE
                }

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                Logger.info(tag, "before text changed:" + s)
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                Logger.info(tag, "on text changed:" + s)
            }
        })

        Handler().postDelayed({
            showKeyboard(this@SearchActivity, searchView)
        }, 300)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        if (!isKeyboardShown(this)) {
            Handler().postDelayed({
                showKeyboard(this@SearchActivity, searchView)
                searchView.toString()
            }, 300)
        }
    }

    override fun onPause() {
        super.onPause()
        // Hides the keyboard when the screen pauses; onResume shows it again after a 300 ms delay
        // if it is not already open.
        if (isKeyboardShown(this)) {
            hideKeyboard(this, searchView)
        }
    }

    private fun setupAdapter() {
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = searchAdapter
        searchAdapter.setOnFileActionListener(this)
        searchAdapter.setOnSearchListener(this)
        registerForContextMenu(searchView)
    }

    private fun onRequestFileFailed(type: RequestResult) {
        Logger.info(tag, "requestFileFailed,type:" + type)
        searchAdapter.finishLoading()
        searchAdapter.notifyDataSetChanged()
    }

    private fun searchFiles(key: String) {
        val currentURL = "/api/file/search|POST"
        val request = BaseApiClient(this)
        request.successCallback = { content: String ->
            val response = JSONObject(content)
            val code = parseResultCode(response)
            when (code) {
                // parseResultCode returns only SUCCESS or LOGIN, so every other response takes the
                // LOGIN branch and ends the loading state.
                RequestResult.SUCCESS -> {
                    handleSearchResponse(response, parentId)
                }
                RequestResult.LOGIN -> {
                    onRequestFileFailed(RequestResult.LOGIN)
                }
                else -> {
                    onRequestFileFailed(RequestResult.LOGIN)
                }
            }
        }
        // Any transport failure ends the loading state with FAILED; the content and code are not
        // used.
        request.failureCallback = { content: String, code: Int ->
            onRequestFileFailed(RequestResult.FAILED)
        }

        val params = RequestParams()
        params.put("keyword", key)
        params.put("type", "file_search")
        // page is 0 for a new keyword, or the page number that handleSearchResponse stored after
        // the previous response.
        params.put("page", page)

        request.request(currentURL, null, params)
    }

    @Throws(JSONException::class)
    fun parseResultCode(json: JSONObject): RequestResult {
        val errorCode = json.getInt("code")
        // Only code 1 counts as LOGIN; every other value is SUCCESS, for example 0 or 2.
        if (errorCode == 1) {
            return RequestResult.LOGIN
        }
        return RequestResult.SUCCESS
    }

    @Throws(JSONException::class)
    fun handleSearchResponse(json: JSONObject, parentId: Int) {
        val results = ArrayList<FileEntry>()
        // A missing "data" or "results" key throws JSONException out of this method.
        val docArray = json.getJSONObject("data").getJSONArray("results")

        // the next page to request is the one after the page just received
        page = json.getJSONObject("data").getInt("page")
        page++
        pageCount = json.getJSONObject("data").getInt("pageCount")
        json.getJSONObject("data").getInt("pageSize")

        (0..(docArray.length() - 1)).forEach { i ->
            val resultFile = FileEntry()
            val fileObj = docArray.getJSONObject(i)
            // Entries for which parseFileEntry returns null are left out of the results.
            val parsedFileEntry = parseFileEntry(resultFile, fileObj, parentId)
            if (parsedFileEntry != null) {
                results.add(parsedFileEntry)
            }
        }
        // The adapter gets the same counters, e.g. page 1 and pageCount 3 after receiving page 0
        // of three.
        searchAdapter.setPage(page)
        searchAdapter.setPageCount(pageCount)
        showResults(results)
        Logger.info(tag, "fileFromSearchJson,size:" + results.size)
    }

    fun parseFileEntry(file: FileEntry, fileJson: JSONObject, parentId: Int): FileEntry? {
        var resultItem: FileEntry? = file
        try {
            // JSON keys are stored in FileEntry fields as named here: id in status, name in
            // ownerName, guid in icon. onItemClick reads them back the same way.
            file.setStatus(fileJson.getInt("id"))
            // Html.fromHtml turns markup and entities in the name into plain text, so "a&amp;b"
            // becomes "a&b".
            file.setOwnerName(Html.fromHtml(fileJson.getString("name")).toString())
            file.setIcon(fileJson.getString("guid"))
            file.setType(fileJson.getInt("type"))
            // The revision field receives the parentId passed in.
            file.setRevision(parentId)
            file.setPageCount(fileJson.getInt("share_count"))
            file.setHash(fileJson.getString("created_at"))
            file.setLocalPath(fileJson.getString("updated_at"))
        } catch (e: JSONException) {
            // The setters run in order, so a missing key leaves every field set before it. For
            // example, if "share_count" is absent, id, name, guid, type and revision are already
            // stored.
            Logger.error("file JSONException", e.message + " " + e.cause)
            // keep a partly parsed file only if it still has an id and a guid
            if (!file.status.equals(0) && file.icon != null) {
            } else {

                resultItem = null
            }
        }
        return resultItem
    }

    private fun showResults(dataSet: MutableList<FileEntry>?) {
        coverView.visibility = View.GONE
        // Only the first page can show the empty layout. An empty first response leaves page at 1
        // and shows it, while an empty later page takes the append branch and adds nothing. A null
        // list has no size of 0, so it also takes the else branch.
        if (0 == dataSet?.size && page <= 1) {
            swipeRefreshLayout.visibility = View.GONE
            emptyLayout.visibility = View.VISIBLE
        } else {
            emptyLayout.visibility = View.GONE
            swipeRefreshLayout.visibility = View.VISIBLE
            if (page == 1) {
                searchAdapter.setFiles(dataSet)
            } else {
                val originData = searchAdapter.getFiles()
                // Appends to the adapter's own list in place; the notify call below redraws it.
                originData?.addAll(dataSet!!)
            }
            searchAdapter.finishLoading()
            searchAdapter.notifyDataSetChanged()
        }
    }

    fun setPage(page: Int) {
        this.page = page
    }

    fun setPageCount(pageCount: Int) {
        this.pageCount = pageCount
    }

    override fun onLoadMore() {
        // After receiving page 0 of three, page is 1 and 1 < 3, so page 1 is requested. After page
        // 2 arrives, page is 3 and the toast is shown instead.
        if (page < pageCount) {
            Logger.info(tag, "loadMoreData,pageCount" + page)
            // The query is read again from the search view's current text.
            searchFiles(searchView.text.toString())
        } else {
            showToast(this, "没有更多数据")
            // Ends the adapter's loading state even though no request is made.
            searchAdapter.finishLoading()
            searchAdapter.notifyDataSetChanged()
        }
    }

    override fun onItemLongClick(item: FileEntry) {
    }

    override fun onItemClick(file: FileEntry, position: Int) {
        if (file.type == FileRepository.FOLDER_TYPE) {
            // Only the FAVOUR source counts as non-personal.
            val isPersonalPlace = searchType != FileSource.FAVOUR
            val intent = FolderActivity.createIntent(this, file, isPersonalPlace)
            startActivity(intent)
        } else {
            // A null preview is passed on as an empty string, because the intent builder is given a
            // non-null value.
            val preview = file.path ?: ""
            // Passes the guid (icon), id (status) and name (ownerName) as parseFileEntry stored
            // them.
            val intent = pelritec.shimo.Document.DocumentActivity.createIntent(this, file.icon, file.status, file.ownerName, FileRepository.fileAction(file), preview, type = file.type)
            Logger.info("open file with", "position = " + position + " and file id = " + file.status)
            // Records the guid of the document being opened before it is started with the
            // requestDocument code.
            pendingDocument = OpenedFile(file.icon)
            startActivityForResult(intent, FolderActivity.requestDocument)
        }
    }
}
