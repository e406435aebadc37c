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

import pelritec.shimo.Core.network.ApiRequest
import pelritec.shimo.Core.utils.KeyboardUtils
import pelritec.shimo.Core.utils.LogHelper
import pelritec.shimo.model.FileItem
import pelritec.shimo.shimowendang.BaseActivity
import pelritec.shimo.shimowendang.R
import pelritec.shimo.widget.IOSSearchView

import com.loopj.android.http.RequestParams

import org.json.JSONException
import org.json.JSONObject

class SearchActivity : BaseActivity(), OnFileActionListener, OnSearchListener {

    /**
     * These lazy views resolve through findViewById, so they must not be read before
     * setContentView in onCreate.
     */
    private val searchView by lazy { findViewById(R.id.search_searchView) as IOSSearchView }
    private val coverView by lazy { findViewById(R.id.search_coverView) as View }
    private val layoutManager by lazy { LinearLayoutManager(this) }
    /**
     * The adapter takes recyclerView, so the first read in setupAdapter also resolves the recycler
     * view.
     */
    val searchAdapter by lazy { SearchAdapter(layoutInflater, parentId, realm, recyclerView) }
    val swipeRefreshLayout by lazy { findViewById(R.id.search_swiperefreshlayout) as SwipeRefreshLayout }
    val recyclerView by lazy { findViewById(R.id.search_recyclerView) as RecyclerView }
    private val emptyLayout by lazy { findViewById(R.id.empty_search_layout) }
    private val emptyTitle by lazy { emptyLayout.findViewById(R.id.empty_search_title) as TextView }


    private var parentId = 0
    private var page = 0
    private var pageCount = 0
    private var searchType: SearchType = SearchType.PERSONAL
    private var keyword = ""
    private val realm = io.realm.i.n()

    private val handler = Handler()
    private var pendingGuid: PendingFileGuid? = null

    companion object {
        val tag = "search.activity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        parentId = intent.extras.getInt("parentId")
        keyword = intent.extras.getString("fileGuid")
        setContentView(R.layout.activity_search)
        emptyTitle.text = "无搜索结果"
        val rightTool = findViewById(R.id.search_tool_right_button) as Button
        rightTool.text = "取消"
        rightTool.setOnClickListener {
            if (KeyboardUtils.isKeyboardShown(this@SearchActivity)) {
                KeyboardUtils.hideKeyboard(this, searchView)
            }
            finish()
        }

        LogHelper.debug(tag, "parentID" + parentId)
        // Pull-to-refresh is off. The layout is only shown or hidden as the results container.
        swipeRefreshLayout.isEnabled = false

        setupAdapter()

        searchView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val currentText = s.toString()
                // Reset paging on every edit so a new keyword starts again from page 0 instead of
                // continuing the old result set.
                page = 0
                pageCount = 0
                LogHelper.debug(tag, "after text changed:" + currentText)
                // Blank or whitespace-only text sends no request and shows the cover view over the
                // old results.
                if (currentText.isNotBlank()) {
                    searchFiles(currentText)
                } else {
                    LogHelper.debug(tag, "search key is null")
                    coverView.visibility = View.VISIBLE
                }

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                LogHelper.debug(tag, "before text changed:" + s)
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                LogHelper.debug(tag, "on text changed:" + s)
            }
        })

        Handler().postDelayed({
            KeyboardUtils.showKeyboard(this@SearchActivity, searchView)
        }, 300)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        if (!KeyboardUtils.isKeyboardShown(this)) {
            Handler().postDelayed({
                KeyboardUtils.showKeyboard(this@SearchActivity, searchView)
                searchView.toString()
            }, 300)
        }
    }

    override fun onPause() {
        super.onPause()
        // The keyboard is hidden on pause, and onResume shows it again after a 300 ms delay if it
        // is not already up.
        if (KeyboardUtils.isKeyboardShown(this)) {
            KeyboardUtils.hideKeyboard(this, searchView)
        }
    }

    private fun setupAdapter() {
        layoutManager.b(1)
        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter = searchAdapter
        searchAdapter.setOnFileActionListener(this)
        searchAdapter.setOnSearchListener(this)
        registerForContextMenu(searchView)
    }

    private fun onRequestFileFailed(type: LoadFileResultCode) {
        LogHelper.debug(tag, "requestFileFailed,type:" + type)
        searchAdapter.finishLoading()
        searchAdapter.e()
    }

    private fun searchFiles(key: String) {
        val currentURL = "/api/file/search|POST"
        val request = ApiRequest(this)
        request.setOnSuccessListener { content: String ->
            val jObj = JSONObject(content)
            val code = parseResultCode(jObj)
            // Both LOGIN and any other code report LOGIN. Only a transport failure reports FAILED.
            when (code) {
                LoadFileResultCode.SUCCESS -> {
                    handleSearchResponse(jObj, parentId)
                }
                LoadFileResultCode.LOGIN -> {
                    onRequestFileFailed(LoadFileResultCode.LOGIN)
                }
                else -> {
                    onRequestFileFailed(LoadFileResultCode.LOGIN)
                }
            }
        }
        request.setOnFailureListener { content: String, code: Int ->
            onRequestFileFailed(LoadFileResultCode.FAILED)
        }

        val params = RequestParams()
        params.put("keyword", key)
        params.put("type", "file_search")
        params.put("page", page)

        request.send(currentURL, null, params)
    }

    @Throws(JSONException::class)
    fun parseResultCode(json: JSONObject): LoadFileResultCode {
        val errorCode = json.getInt("code")
        // Only code 1 counts as a login failure. Every other code, including other non-zero ones,
        // is treated as success and parsed as results.
        if (errorCode == 1) {
            return LoadFileResultCode.LOGIN
        }
        return LoadFileResultCode.SUCCESS
    }

    @Throws(JSONException::class)
    fun handleSearchResponse(json: JSONObject, parentId: Int) {
        val searchFiles = ArrayList<FileItem>()
        val docArray = json.getJSONObject("data").getJSONArray("results")

        // the next page to request is the one after the page just received
        page = json.getJSONObject("data").getInt("page")
        page++
        pageCount = json.getJSONObject("data").getInt("pageCount")
        json.getJSONObject("data").getInt("pageSize")

        (0..(docArray.length() - 1)).forEach { i ->
            val resultFile = FileItem()
            val fileObj = docArray.getJSONObject(i)
            val parsedFileItem = parseFileItem(resultFile, fileObj, parentId)
            if (parsedFileItem != null) {
                searchFiles.add(parsedFileItem)
            }
        }
        searchAdapter.setPage(page)
        searchAdapter.setPageCount(pageCount)
        showResults(searchFiles)
        LogHelper.debug(tag, "fileFromSearchJson,size:" + searchFiles.size)
    }

    fun parseFileItem(file: FileItem, fileJson: JSONObject, parentId: Int): FileItem? {
        // The passed-in item itself is returned. Fields set before a parse error stay on it.
        var resultItem: FileItem? = file
        try {
            file.setId(fileJson.getInt("id"))
            // The name can carry HTML markup, so it is turned into plain text before display.
            file.setName(Html.fromHtml(fileJson.getString("name")).toString())
            file.setGuid(fileJson.getString("guid"))
            file.setType(fileJson.getInt("type"))
            file.setParentId(parentId)
            file.setShareCount(fileJson.getInt("share_count"))
            file.setCreatedAt(fileJson.getString("created_at"))
            file.setUpdatedAt(fileJson.getString("updated_at"))
        } catch (e: JSONException) {
            LogHelper.error("file JSONException", e.message + " " + e.cause)
            // keep a partly parsed file only if it still has an id and a guid
            if (!file.id.equals(0) && file.guid != null) {
            } else {

                resultItem = null
            }
        }
        return resultItem
    }

    private fun showResults(dataSet: MutableList<FileItem>?) {
        coverView.visibility = View.GONE
        // With no results on the first page the empty layout replaces the list, and a null list
        // skips this branch. An empty later page goes to the else branch and leaves the shown list
        // as it is.
        if (0 == dataSet?.size && page <= 1) {
            swipeRefreshLayout.visibility = View.GONE
            emptyLayout.visibility = View.VISIBLE
        } else {
            emptyLayout.visibility = View.GONE
            swipeRefreshLayout.visibility = View.VISIBLE
            // page here is the response's page plus one. A response page of 0 gives 1, which
            // replaces the adapter's files, and any later page is appended to them.
            if (page == 1) {
                searchAdapter.setFiles(dataSet)
            } else {
                val originData = searchAdapter.getFiles()
                originData?.addAll(dataSet!!)
            }
            searchAdapter.finishLoading()
            searchAdapter.e()
        }
    }

    fun setPage(page: Int) {
        this.page = page
    }

    fun setPageCount(pageCount: Int) {
        this.pageCount = pageCount
    }

    override fun onLoadMore() {
        // A request is sent only while page is below the server's pageCount. Otherwise the loading
        // state is ended here, because no response will arrive to end it.
        if (page < pageCount) {
            LogHelper.debug(tag, "loadMoreData,pageCount" + page)
            page++
            searchFiles(searchView.text.toString())
        } else {
            KeyboardUtils.showToast(this, "没有更多数据")
            searchAdapter.finishLoading()
            searchAdapter.e()
        }
    }

    override fun onFileClick(file: FileItem, position: Int) {
        if (file.type == FileItem.TYPE_FOLDER) {
            // searchType is never reassigned in this class, so folders always open as a personal
            // place.
            val isPersonalPlace = searchType != SearchType.FAVOUR
            val intent = FolderActivity.newIntent(this, file, isPersonalPlace)
            startActivity(intent)
        } else {
            // A null file name is passed on as an empty string, because the intent builder is
            // given a non-null value.
            val fileName = file.fileName ?: ""
            val intent = pelritec.shimo.Document.DocumentActivity.newIntent(this, file.guid, file.id, file.name, fileName, file.type, file.extraInfo ?: "")
            LogHelper.debug("open file with", "position = " + position + " and file id = " + file.id)
            // The guid is kept before the document activity is started for a result.
            pendingGuid = PendingFileGuid(file.guid)
            startActivityForResult(intent, FolderActivity.REQUEST_CODE)
        }
    }
}
