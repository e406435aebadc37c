/*
 * Drives a drawer menu list. refreshMenu builds an ordered list of string keys, and each bind
 * looks up its key in menuData for the title and icons. The row at currentIndex is drawn
 * highlighted. Tapping a row calls the matching MenuListener method and moves the highlight
 * through setCurrentIndex, which rebinds only the old and new rows. Team rows differ: they take
 * their title from teamNames instead of menuData. Nothing shows until refreshMenu has run, and
 * reset empties the list again.
 */
package pelritec.shimo.Home

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import pelritec.shimo.Core.hash.Logger
import pelritec.shimo.Core.model.AppConstants
import pelritec.shimo.shimowendang.AppSettings
import pelritec.shimo.shimowendang.R

class MenuAdapter(private val inflater: LayoutInflater, val listener: MenuListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Stays null until refreshMenu runs, so getItemCount reports 0 before then.
     */
    private var menuItems: ArrayList<String> ? = null
    /**
     * Position of the highlighted row; starts at 0, which is the personal entry in either list
     * buildMenuList returns.
     */
    private var currentIndex = 0
    private var teamNames: ArrayList<String> = arrayListOf()
    // key -> [title, normal icon id, selected icon id]
    private val menuData = hashMapOf(
            RECENT_KEY to arrayOf("最近打开", R.mipmap.menu_recent.toString(), R.mipmap.menu_recent_select.toString()),
            PERSONAL_KEY to arrayOf("所有文件", R.mipmap.menu_team.toString(), R.mipmap.menu_team_select.toString()),
            FAVOUR_KEY to arrayOf("标星文件", R.mipmap.menu_favour.toString(), R.mipmap.menu_favour_select.toString()),
            SETTING_KEY to arrayOf("账号设置", R.mipmap.menu_setting.toString(), R.mipmap.menu_setting_select.toString()),
            BUSINESS_KEY to arrayOf("企业管理", R.mipmap.menu_business.toString(), R.mipmap.menu_business_select.toString()),
            TEAM_KEY to arrayOf("", R.mipmap.menu_team.toString(), R.mipmap.menu_team_select.toString()),
            EMPTY_KEY to arrayOf("—", "")
    )


    private var menuVersion = 1;


    /**
     * Gray text for unselected rows; the selected row uses the lighter color below on a dark
     * background.
     */
    private val normalTextColor = Color.parseColor("#8A8B8C")
    private val selectedTextColor = Color.parseColor("#E7E7E7")


    override fun getItemCount(): Int {
        Logger.info("menu count", menuItems?.size.toString());
        return if (menuItems == null) 0 else menuItems!!.size
    }

    fun onCreateMenuViewHolder(parent: ViewGroup?, viewType: Int): MenuViewHolder? {
        val view = inflater.inflate(R.layout.item_drawer_menu, parent, false);
        return MenuViewHolder(view)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder? {
        return onCreateMenuViewHolder(parent, viewType)

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        onBindMenuItem(holder as MenuViewHolder?, position);
    }


    fun onBindMenuItem(holder: MenuViewHolder?, position: Int) {
        if (holder == null) return;
        val item = menuItems?.get(position)
        Logger.debug("current index", "${currentIndex}, $position")
        when (item) {
            // Separator row: no listener and no icon, so it can't be tapped or highlighted. Its
            // menuData entry has only two elements, which is why it never reaches the icon parsing
            // in the other branch.
            EMPTY_KEY -> {
                holder.itemView.isClickable = false;
                holder.itemView.setOnClickListener(null);
                holder.menuTitle.text = menuData[item]?.first()
                holder.menuIcon.setImageResource(0)
                holder.parent.setBackgroundColor(Color.TRANSPARENT);

            }
            else -> {

                // Icon ids are stored as strings in menuData and parsed back here. The
                // setOnClickListener calls below make the row clickable again.
                holder.itemView.isClickable = false;
                val currentName: String? = menuData[item]?.first();
                val normalPic: Int? = menuData[item]?.get(1)?.toInt();
                val selectPic: Int? = menuData[item]?.get(2)?.toInt();

                // A key missing from menuData yields nulls, so a recycled row keeps whatever
                // colors and icon it had before.
                if (currentName != null && normalPic != null && selectPic != null) {
                    if (currentIndex == position) {
                        holder.parent.setBackgroundColor(Color.parseColor("#222427"));
                        holder.menuIcon.setImageResource(selectPic);
                        holder.menuTitle.setTextColor(selectedTextColor);
                    } else {
                        holder.parent.setBackgroundColor(Color.TRANSPARENT);
                        holder.menuIcon.setImageResource(normalPic);
                        holder.menuTitle.setTextColor(normalTextColor);
                    }
                }
                // refreshMenu puts TEAM_KEY at position 1, so position - 1 maps it to index 0 of
                // teamNames. For example, with personal, team, recent, the row at position 1 shows
                // teamNames[0].
                if (item == TEAM_KEY) {
                    val teamName = teamNames.get(position - 1)
                    holder.menuTitle.text = teamName;
                    // The click lambda captures the position this holder was bound at.
                    holder.itemView.setOnClickListener {
                        Logger.debug("click position", "${position}");
                        setCurrentIndex(position);
                        listener.openTeam(teamName)

                    }
                } else {
                    holder.menuTitle.text = menuData[item]?.first()
                    holder.itemView.setOnClickListener {
                        Logger.debug("click position", "${position}");
                        when (item) {
                            RECENT_KEY -> {
                                listener.openRecent();
                                setCurrentIndex(position);
                            }
                            FAVOUR_KEY -> {
                                listener.openFavour();
                                setCurrentIndex(position);
                            }
                            PERSONAL_KEY -> {
                                listener.openPersonal();
                                setCurrentIndex(position);
                            }
                            BUSINESS_KEY -> {
                                listener.openBusiness()
                                setCurrentIndex(position);
                            }
                            SETTING_KEY -> {
                                listener.openSettings()
                                setCurrentIndex(position);
                            }
                        }
                    }


                }
            }
        }
    }

    /**
     * Enterprise and trial users get the extra business entry at the end. Everyone else gets five
     * keys, with EMPTY_KEY as the separator before settings.
     */
    fun buildMenuList(): ArrayList<String> {

        if (AppSettings.getUserType().equals(AppConstants.editionLabelEnterprise)
                || AppSettings.getUserType().equals(AppConstants.editionLabelTrial)) {


            return arrayListOf(PERSONAL_KEY, RECENT_KEY, FAVOUR_KEY, EMPTY_KEY, SETTING_KEY,BUSINESS_KEY);
        } else {
            return arrayListOf(PERSONAL_KEY, RECENT_KEY, FAVOUR_KEY, EMPTY_KEY, SETTING_KEY);
        }

    }

    /**
     * Replaces menuItems with a fresh list and rebuilds teamNames; it calls no notify method on
     * the adapter.
     */
    fun refreshMenu() {
        menuItems=buildMenuList()
        // The user's team, if any, gets its row right after the personal entry (position 1).
        teamNames = if (TeamOperation.teamGuid.isEmpty()) arrayListOf() else arrayListOf(TeamOperation.teamName)
        // teamNames holds zero or one name, so at most one TEAM_KEY row is inserted.
        teamNames.forEach { menuItems?.add(1, TEAM_KEY) }
    }



    /**
     * Clears the list in place rather than nulling it, so getItemCount returns 0 until refreshMenu
     * assigns a new list. The highlight goes back to position 0.
     */
    fun reset() {

        currentIndex = 0;
        menuVersion = 1;
        menuItems?.clear();
        teamNames.clear();
    }

    /**
     * Rebinding both the previous and the new index moves the highlight without redrawing the
     * whole menu. If the two are equal, the same row is just rebound twice.
     */
    private fun setCurrentIndex(index: Int) {
        val lastIndex: Int = currentIndex
        currentIndex = index
        Logger.debug("change current index", "${index}")

        notifyItemChanged(lastIndex);
        notifyItemChanged(currentIndex);
        Logger.debug("changed current index", "${currentIndex}")

    }

    /**
     * Keys stored in menuItems and menuData; each row's title and icons come from the menuData
     * entry under its key.
     */
    companion object {
        const val PERSONAL_KEY = "personal"
        const val TEAM_KEY = "team"
        const val RECENT_KEY = "recent"
        const val FAVOUR_KEY = "favour"
        const val SETTING_KEY = "setting"
        const val EMPTY_KEY = "empty"
        const val BUSINESS_KEY = "business"


    }
}
