/*
 * Shows a filter screen for one category of places and turns the user's choices back into filter
 * options. It reads the current options, an optional whitelist and a screen config from saved
 * state or arguments. On an IO coroutine it loads either the facility types of one group, or the
 * location types of one group plus the fact filters those types allow, and shows them as tag
 * sections in a flexbox RecyclerView. Clicks toggle the items' flags in place, and
 * addEnabledOptions later rebuilds options from the adapter's sections, replacing only the entries
 * this screen lists. The config and options must be set before the list loads, because every
 * loader reads them.
 */
package com.garsavex.helpers.filtering

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewTreeObserver
import com.google.android.flexbox.FlexboxLayoutManager
import com.garsavex.R
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.adapters.RecyclerViewItemPluginAdapter
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.fragment.color
import com.garsavex.extensions.android.fragment.dimensionPx
import com.garsavex.extensions.android.view.post
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.HandlerDebouncer
import com.garsavex.helpers.LocationPath
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.models.Language
import com.garsavex.models.LocationFactFilterable
import com.garsavex.models.LocationType
import com.garsavex.view.SectionHeader
import com.garsavex.view.SectionHeaderPlugin
import java.sql.SQLException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

class SubcategoryFilterTabFragment : AbstractFragment(), FilterOptionsPresenter {

    /**
     * Set to true on the main thread only once the first loaded list is in the adapter. setOptions
     * and the discard warning check it, so they never build options from an empty adapter.
     */
    private var optionsLoaded: Boolean = false
    /**
     * Each tag plugin renders one kind of item and sends clicks to the matching handler below,
     * which flips the item's flag in place.
     */
    private val locationTypeTagPlugin: LocationTypeTagPlugin by lazy { LocationTypeTagPlugin(color(R.color.color_accent), ::onLocationTypeItemClicked) }
    private val facilityTypeTagPlugin: FacilityTypeTagPlugin by lazy { FacilityTypeTagPlugin(color(R.color.color_accent), ::onFacilityTypeItemClicked) }
    private val textFactTagPlugin: TextFactTagPlugin by lazy { TextFactTagPlugin(color(R.color.color_accent), ::onTextFactItemClicked) }
    private val priceRangeFactPlugin: PriceRangeFactItemPlugin by lazy { PriceRangeFactItemPlugin(::onPriceRangeChanged) }
    private val sectionHeaderPlugin: SectionHeaderPlugin by lazy { SectionHeaderPlugin(primaryColor, ::onSectionHeaderClick) }
    /**
     * Used only by onPriceRangeChanged, so slider changes that re-enable location types are
     * grouped into fewer full list refreshes.
     */
    private val priceRangeLocationTypeUpdateDebouncer = HandlerDebouncer(1L, TimeUnit.SECONDS)
    private val adapter: RecyclerViewItemPluginAdapter by lazy {
        // activity!! means the adapter must first be touched while the fragment is attached to an
        // activity.
        RecyclerViewItemPluginAdapter(activity!!,
                locationTypeTagPlugin,
                facilityTypeTagPlugin,
                textFactTagPlugin,
                priceRangeFactPlugin,
                sectionHeaderPlugin
        )
    }
    private val recyclerView: RecyclerView by lazy {
        (findViewById(R.id.recycler_view) as RecyclerView).apply {
            // With clipToPadding off, items can scroll through the top padding that onViewCreated
            // applies later.
            clipToPadding = false
            // The flexbox layout wraps the tag items into rows.
            layoutManager = FlexboxLayoutManager(activity)
            setAdapter(this@SubcategoryFilterTabFragment.adapter)
        }
    }
    private val loadingIndicator: View by lazy { findViewById(R.id.loading_indicator)!! }
    private var categoryTitle: String = ""
    /**
     * These counts back the rule in updateLocationItemsAfterFactChanged. refreshList recomputes
     * them and onLocationTypeItemClicked keeps the enabled count in step.
     */
    private var allLocationTypesCount: Int = 0
    private var enabledLocationTypesCount: Int = 0
    /**
     * A value of 0 means no single group is fixed. refreshList tries to resolve both groups, and a
     * non-zero facilityTypeGroup switches the screen to facility types.
     */
    private var locationTypeGroup: Int = 0
    private var facilityTypeGroup: Int = 0
    /**
     * True only when options came from saved state or arguments. It gates state saving, the done
     * button and the discard prompt.
     */
    private var saveOptions: Boolean = false
    private lateinit var options: PlaceFilterOptions
    private lateinit var config: PlaceFilterConfig
    /**
     * Falls back to the app_bar_height_double dimension in pixels. newArgs leaves the key out when
     * it is given -1, so that default applies.
     */
    private val paddingTop: Int by lazy { savedOrArgument(savedInstanceState, KEY_PADDING_TOP, dimensionPx(PADDING_TOP_DEFAULT_DIMEN)) }
    /**
     * Maps a location type id to the fact types it can be filtered by. For example, filterables
     * (type 5, fact 10), (5, 11) and (7, 10) give {5: [10, 11], 7: [10]}.
     */
    private val locationTypeToFilterableFactTypes: MutableMap<Int, List<Int>> = hashMapOf()
    /**
     * Maps a fact type to its filterable, and the last row wins when a fact type repeats. Both
     * maps are filled on the IO thread and read on the main thread, so every access synchronizes
     * on this map.
     */
    private val factTypeToFactFilterable: MutableMap<Int, LocationFactFilterable> = hashMapOf()
    /**
     * When set, the whitelist limits which location types are listed and can fix the location or
     * facility group.
     */
    private var whitelistedOptions: PlaceFilterOptions? = null

    override val contentViewResourceId: Int = R.layout.fragment_subcategory_filter_tab

    /**
     * Fact filters are not a separate section here. addEnabledOptions stores them inside the
     * location type options.
     */
    override val handledFilterSections: List<PlaceFilterSection> = listOf(
            PlaceFilterSection.LOCATION_TYPES,
            PlaceFilterSection.FACILITY_TYPES
    )

    // Saved state takes precedence over the fragment arguments
    private inline fun <reified T> savedOrArgument(savedInstanceState: Bundle?, key: String, default: T): T {
        // A key present in saved state hides the argument, even when its saved value is null,
        // which then yields the default. A key missing from the arguments also yields the default.
        return if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
            savedInstanceState.get(key) as T? ?: default
        } else if (arguments != null) {
            arguments?.get(key) as T? ?: default
        } else {
            default
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(R.string.action_filter)
        // onSaveInstanceState saves only the options, so after recreation the groups, config and
        // whitelist still come from the arguments.
        locationTypeGroup = savedOrArgument(savedInstanceState, KEY_LOCATION_TYPE_GROUP_ID, 0)
        facilityTypeGroup = savedOrArgument(savedInstanceState, KEY_FACILITY_TYPE_GROUP_ID, 0)
        val options = savedOrArgument<PlaceFilterOptions?>(savedInstanceState, KEY_PLACE_FILTER_OPTIONS, null)
        if (options != null) {
            saveOptions = true
            // The whitelist and config are set before setOptions. optionsLoaded is still false at
            // this point, so setOptions only stores the options.
            setOptionsWhitelist(savedOrArgument<PlaceFilterOptions?>(savedInstanceState, KEY_WHITELISTED_FILTER_OPTIONS, null))
            // newArgs always stores a config, and without one this !! throws.
            setFilterScreenConfig(savedOrArgument<PlaceFilterConfig?>(savedInstanceState, KEY_PLACE_FILTER_CONFIG, null)!!)
            setOptions(options)
        }

        val done = findViewById(R.id.done) as FloatingActionButton
        // The done button stays hidden unless options are being edited.
        done.visibility = View.GONE
        done.setOnClickListener { onDone() }

        if (saveOptions) {
            // The done button appears only in editing mode, deferred through the view's post
            // extension.
            mContentView?.post(1_000) { animateShowFab(done) }
        }

        recyclerView.visibility = View.VISIBLE
        loadingIndicator.visibility = View.VISIBLE
        // The post keeps the view's current left, right and bottom padding and replaces only the
        // top.
        recyclerView.post {
            with(recyclerView) {
                setPadding(
                        paddingLeft,
                        this@SubcategoryFilterTabFragment.paddingTop,
                        paddingRight,
                        paddingBottom
                )
            }
        }
        // Runs regardless of saveOptions, and the loaders need config and options to be set by
        // then.
        refreshList()
    }

    /**
     * Shows the button and slides it up from below its own height.
     */
    internal fun animateShowFab(fab: FloatingActionButton) {
        fab.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The listener removes itself so the slide starts only once. Returning true lets
                // that frame draw.
                fab.viewTreeObserver.removeOnPreDrawListener(this)
                // Slide the button in from below once it has been measured
                fab.translationY = fab.height.toFloat()
                fab.animate().translationY(0f).start()
                return true
            }
        })
        // Visibility changes after the listener is registered, so the first frame that draws the
        // button is already offset.
        fab.visibility = View.VISIBLE
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (!saveOptions) return
        // The builder starts from the full options, so sections this screen does not handle
        // survive the state save.
        val builder = PlaceFilterOptions.Builder(options)
        addEnabledOptions(builder)
        outState.putSerializable(KEY_PLACE_FILTER_OPTIONS, builder.build())
    }

    /**
     * Groups are resolved only when neither one arrived from arguments. The facility group is
     * looked up only if the location group stays 0.
     */
    private fun refreshList(): Job = launch(ioContext) {
        if (locationTypeGroup == 0 && facilityTypeGroup == 0) {
            locationTypeGroup = loadLocationTypeGroup().await()
            if (locationTypeGroup == 0) facilityTypeGroup = loadFacilityTypeGroup().await()
        }
        val items = ArrayList<Any>()
        // Facility mode yields one section. Location mode yields the location type section
        // followed by one section per applicable fact type.
        if (facilityTypeGroup != 0) {
            items.add(loadFacilityTypes().await())
        } else {
            val filterables = loadLocationFactFilterable().await()
            // The maps are rebuilt under the lock, so readers never see them half-filled.
            synchronized(factTypeToFactFilterable) {
                locationTypeToFilterableFactTypes.clear()
                factTypeToFactFilterable.clear()
                for (filterable in filterables) {
                    locationTypeToFilterableFactTypes[filterable.locationTypeId] =
                            locationTypeToFilterableFactTypes[filterable.locationTypeId].orEmpty() + filterable.factType
                    factTypeToFactFilterable[filterable.factType] = filterable
                }
            }
            val locationTypes = loadLocationTypes().await()
            items.add(locationTypes)
            // Fact sections are built only for the location types actually listed, which already
            // reflect the whitelist.
            val locationTypeIds = locationTypes.sectionItems.map { (it as LocationTypeListItem).type.locationTypeId }.toSet()
            items.addAll(loadFacts(locationTypeIds, activity?.resources).await())
        }
        // Adapter state is replaced on the main thread. In facility mode there is no location
        // section, so both counts become 0 and the re-enable rule never fires.
        recyclerView.post {
            val locationItems = items.filterIsInstance<SectionHeader>().firstOrNull { it.id == SECTION_ID_LOCATION_TYPES }?.sectionItems.orEmpty()
            allLocationTypesCount = locationItems.size
            // A count of 0 here while allLocationTypesCount is positive means no listed type is
            // selected.
            enabledLocationTypesCount = locationItems.count { (it as LocationTypeListItem).enabled }
            adapter.items = items
            adapter.notifyDataSetChanged()
            loadingIndicator.visibility = View.GONE
            optionsLoaded = true
        }
    }

    override fun getTitle(resources: Resources): String {
        return categoryTitle
    }

    /**
     * Precedence: whitelisted location types first, then 0 for descending paths, then 0 when the
     * path ends at its destination element, and otherwise the group of the types in the path.
     * singleOrNull gives 0 for an empty or mixed set. For example, groups {3, 3} collapse to 3,
     * while {3, 4} give 0.
     */
    internal fun loadLocationTypeGroup() = async(ioContext) {
        whitelistedOptions?.let {
            if (!it.locationTypeFilterOptions.isEmpty()) {
                return@async DBHelperFactory
                        .getHelper(config.guideId, DatabaseType.GUIDES)
                        .locationTypeDao
                        .getTypesForTypeIds(it.locationTypeFilterOptions.map { it.locationTypeId }, language)
                        .map { it.locationTypeGroupId }
                        .toSet()
                        .singleOrNull() ?: 0
            }
        }
        if (config.descendPath) return@async 0
        val path = LocationPath.ofSingle(config.path)
        if (path.last == path.lastDestinationElement) return@async 0
        return@async DBHelperFactory
                .getHelper(config.guideId, DatabaseType.GUIDES)
                .locationTypeDao
                .getTypesInPathForFiltering(config.path, config.descendPath, config.guideId, language)
                .map { it.locationTypeGroupId }
                .toSet()
                .singleOrNull() ?: 0    // 0 == all or mixed types
    }

    /**
     * Only a whitelist can fix the facility group, and the same single-group rule applies.
     */
    internal fun loadFacilityTypeGroup() = async(ioContext) {
        whitelistedOptions?.let {
            if (!it.facilityTypeFilterOptions.isEmpty()) {
                return@async DBHelperFactory
                        .getHelper(config.guideId, DatabaseType.FACILITIES)
                        .facilityTypeDao
                        .getTypesForTypeIds(it.facilityTypeFilterOptions.map { it.facilityTypeId })
                        .map { it.facilityGroupId }
                        .toSet()
                        .singleOrNull() ?: 0
            }
        }
        return@async 0    // 0 == all or mixed types
    }

    /**
     * Loads every filterable fact for the current language. refreshList indexes them by location
     * type and by fact type.
     */
    internal fun loadLocationFactFilterable() = async(ioContext) {
        return@async DBHelperFactory
                .getHelper(config.guideId, DatabaseType.GUIDES)
                .locationFactFilterableDao
                .get(language)
    }

    /**
     * Runs after the group is resolved and lists the types in the config's path for that group.
     */
    internal fun loadLocationTypes() = async(ioContext) {
        val helper = DBHelperFactory.getHelper(config.guideId, DatabaseType.GUIDES)
        var items: List<LocationType> = helper
                .locationTypeDao
                .getTypesInPathForFiltering(config.path, config.descendPath, locationTypeGroup, config.guideId, language)
        // A non-null whitelist keeps only its location types, so a whitelist with no location type
        // options leaves this section empty.
        whitelistedOptions?.let { whitelist ->
            val whitelistedTypes = whitelist.locationTypeFilterOptions.map { it.locationTypeId }.toSet()
            items = items.filter { it.locationTypeId in whitelistedTypes }
        }
        val group = helper.locationTypeGroupDao.getTypeGroupForId(locationTypeGroup, language)
        // An item starts enabled when the current options already hold its type.
        val selectedLocationCategories = options.locationTypeFilterOptions.map { it.locationTypeId }.toSet()
        return@async SectionHeader(group.name, items.map {
            val enabled = it.locationTypeId in selectedLocationCategories
            LocationTypeListItem(it, null, enabled)
        }.toSet(), SECTION_ID_LOCATION_TYPES)
    }

    /**
     * Lists the non-empty facility types of the resolved group for this guide, each enabled if the
     * options already hold it.
     */
    internal fun loadFacilityTypes() = async(ioContext) {
        val helper = DBHelperFactory.getHelper(config.guideId, DatabaseType.FACILITIES)
        val items = helper.facilityTypeDao.getNonEmptyTypesForGuideAndGroup(config.guideId, facilityTypeGroup, language)
        val group = helper.facilityTypeGroupDao.getGroupForId(facilityTypeGroup, language)
        val selectedFacilities = options.facilityTypeFilterOptions.map { it.facilityTypeId }.toSet()
        return@async SectionHeader(group.name, items.map {
            val enabled = it.typeId in selectedFacilities
            FacilityTypeListItem(it, null, enabled)
        }.toSet(), SECTION_ID_FACILITY_TYPES)
    }

    internal fun loadFacts(locationTypes: Set<Int>, resources: Resources?) = async(ioContext) {
        val sections = ArrayList<Any>()
        // The union of fact types over the given location types, so a fact shared by several types
        // gets a single section.
        val factTypes = synchronized(factTypeToFactFilterable) { locationTypes.flatMap { locationTypeToFilterableFactTypes[it].orEmpty() }.toSet() }
        // Like the location types, the items start in the state the options give them.
        val factOptions = options.locationTypeFilterOptions.flatMap { it.factFilterOptions }.filterIsInstance<FactFilterOption>().associateBy { it.factType }
        for (factType in factTypes) {
            // Fact types without a filterable are skipped.
            val filterable = synchronized(factTypeToFactFilterable) { factTypeToFactFilterable[factType] } ?: continue
            val items = filterable.createFilterItems()
            val option = factOptions[factType]
            for (item in items) {
                // A text item is enabled only when the stored option is a text option containing
                // its value, so every value of an unknown or mismatched option starts off.
                if (item is TextFactFilterItem) item.enabled = option is TextFactFilterOption && item.value in option.values
                // Price items keep the bounds createFilterItems gave them unless a price option
                // exists.
                if (item is PriceRangeFactFilterItem && option is PriceRangeFactFilterOption) {
                    item.selectedMin = option.minEurocents
                    item.selectedMax = option.maxEurocents
                }
            }
            sections.add(SectionHeader(filterable.getTitle(resources), items, SECTION_ID_FACT_TYPES))
        }
        sections
    }

    /**
     * Rebuilds options from the adapter items, using the section ids to tell the kinds apart. It
     * changes only the entries this screen lists and keeps all others from the current options.
     */
    override fun addEnabledOptions(builder: PlaceFilterOptions.Builder) {
        val locationTypeListItems = mutableListOf<LocationTypeListItem>()
        val facilityTypeListItems = mutableListOf<FacilityTypeListItem>()
        val textFactItems: MutableMap<Int, PlaceFilterOption> = hashMapOf()

        for (item in adapter.items.filterIsInstance<SectionHeader>()) {
            when (item.id) {
                SECTION_ID_LOCATION_TYPES -> item.sectionItems.mapTo(locationTypeListItems) { it as LocationTypeListItem }
                SECTION_ID_FACILITY_TYPES -> item.sectionItems.mapTo(facilityTypeListItems) { it as FacilityTypeListItem }
                SECTION_ID_FACT_TYPES -> {
                    // A fact section's kind is taken from its first item.
                    when (item.sectionItems.first()) {
                        is TextFactFilterItem -> {
                            val factType = (item.sectionItems.first() as TextFactFilterItem).factType
                            val enabledValues = item.sectionItems
                                    .map { it as TextFactFilterItem }
                                    .filter { it.enabled }
                                    .map { it.value }
                                    .toSet()
                            val filterOption = TextFactFilterOption(factType, enabledValues.toMutableSet())
                            // A text option is kept only when at least one value is enabled.
                            if (filterOption.values.isNotEmpty()) textFactItems[filterOption.factType] = filterOption
                        }
                        is PriceRangeFactFilterItem -> {
                            val filterItem = item.sectionItems.first() as PriceRangeFactFilterItem
                            // A price option is kept only when the selection differs from the full
                            // range. For example, a range of 0..5000 with 0..3000 selected gives
                            // an option for 0..3000, while 0..5000 gives none.
                            if (filterItem.minEurocents != filterItem.selectedMin || filterItem.maxEurocents != filterItem.selectedMax) {
                                val factType = filterItem.factType
                                val filterOption = PriceRangeFactFilterOption(factType, filterItem.selectedMin, filterItem.selectedMax)
                                textFactItems[factType] = filterOption
                            }
                        }
                    }
                }
            }
        }

        // Facility mode: options for facility types not listed here are kept, and the enabled
        // listed ones are added. For example, options {1, 2, 9} with 1, 2 and 3 listed and only 2
        // and 3 enabled give {9, 2, 3}. Location types are left untouched.
        if (facilityTypeGroup != 0) {
            val enabledOptions = facilityTypeListItems
                    .filter { it.enabled }
                    .map { FacilityTypeFilterOption(it.type.typeId) }
            val nonCategoryOptions = options.facilityTypeFilterOptions.filterNot { it.facilityTypeId in facilityTypeListItems.map { it.type.typeId }.toSet() }.toMutableSet()
            val newOptions = nonCategoryOptions
            newOptions.addAll(enabledOptions)
            builder.setFacilityTypeFilterOptions(newOptions)
            return
        }

        // Add location type filters
        val locationTypeIds = locationTypeListItems.map { it.type.locationTypeId }.toSet()
        // Options for unlisted location types pass through, and listed types are dropped here so
        // that only the enabled ones are re-added below.
        val locationTypeOptions = options.locationTypeFilterOptions.filterNot { it.locationTypeId in locationTypeIds }.toMutableSet()

        // Assemble filters with the matching fact filters
        for (item in locationTypeListItems) {
            // Every enabled type gets the fact options for the fact types it can be filtered by.
            // Fact options are therefore stored only on enabled types, and a type with no matching
            // facts gets an empty set.
            val acceptedFactTypes = synchronized(factTypeToFactFilterable) { locationTypeToFilterableFactTypes.get(item.type.locationTypeId).orEmpty() }
            if (item.enabled) {
                val enabledOptions = textFactItems.filterKeys { it in acceptedFactTypes }
                        .values
                        .toSet()
                locationTypeOptions.add(LocationTypeFilterOption(item.type.locationTypeId, enabledOptions))
            }
        }

        builder.setLocationTypeFilterOptions(locationTypeOptions)
    }

    override fun setFilterScreenConfig(config: PlaceFilterConfig) {
        this.config = config
    }

    override fun setOptionsWhitelist(whitelistedOptions: PlaceFilterOptions?) {
        this.whitelistedOptions = whitelistedOptions
    }

    /**
     * Once loaded, the incoming options are compared with what the current items produce, looking
     * only at the section for the resolved group. The list is refreshed only when they differ, so
     * a change made outside this screen reaches the list.
     */
    override fun setOptions(options: PlaceFilterOptions) {
        this.options = options
        if (!isViewDestroyed && optionsLoaded) {
            // The builder starts empty because only one section of its result is compared.
            val builder = PlaceFilterOptions.Builder()
            addEnabledOptions(builder)
            val updatedOptions = builder.build()
            if ((locationTypeGroup > 0 && options.locationTypeFilterOptions != updatedOptions.locationTypeFilterOptions)
                    || (facilityTypeGroup > 0 && options.facilityTypeFilterOptions != updatedOptions.facilityTypeFilterOptions)) {
                refreshList()
            }
        }
    }

    override fun areOptionsLoaded(): Boolean {
        return optionsLoaded
    }

    /**
     * Toggling a text value can re-enable every location type, and the whole list is redrawn
     * either way.
     */
    internal fun onTextFactItemClicked(item: TextFactFilterItem) {
        item.enabled = !item.enabled
        updateLocationItemsAfterFactChanged()
        adapter.notifyDataSetChanged()
    }

    internal fun onLocationTypeItemClicked(item: LocationTypeListItem) {
        val enabled = !item.enabled
        // Adjusts the count that updateLocationItemsAfterFactChanged checks.
        enabledLocationTypesCount = if (enabled) enabledLocationTypesCount + 1 else enabledLocationTypesCount - 1
        item.enabled = enabled
        adapter.notifyDataSetChanged()
    }

    internal fun onFacilityTypeItemClicked(item: FacilityTypeListItem) {
        item.enabled = !item.enabled
        adapter.notifyDataSetChanged()
    }

    /**
     * The item takes the new bounds directly. Only a re-enable of the location types triggers a
     * refresh, and that refresh goes through the debouncer.
     */
    internal fun onPriceRangeChanged(item: PriceRangeFactFilterItem, min: Long, max: Long) {
        item.selectedMin = min
        item.selectedMax = max
        if (updateLocationItemsAfterFactChanged()) {
            priceRangeLocationTypeUpdateDebouncer.debounce(Runnable { adapter.notifyDataSetChanged() })
        }
    }

    /**
     * When a fact filter changes while all listed location types are off, it turns them all on,
     * because addEnabledOptions stores fact options only on enabled types. It returns true when it
     * changed items.
     */
    private fun updateLocationItemsAfterFactChanged(): Boolean {
        if (allLocationTypesCount != 0 && enabledLocationTypesCount == 0) {
            // A positive allLocationTypesCount means the location section exists, so this cast
            // finds it.
            val header = adapter.items.firstOrNull { it is SectionHeader && it.id == SECTION_ID_LOCATION_TYPES } as SectionHeader
            header.sectionItems.forEach { (it as LocationTypeListItem).enabled = true }
            enabledLocationTypesCount = allLocationTypesCount
            return true
        }
        return false
    }

    /**
     * Headers take no action. An id other than the three known ones throws.
     */
    internal fun onSectionHeaderClick(item: SectionHeader) {
        return when (item.id) {
            SECTION_ID_LOCATION_TYPES,
            SECTION_ID_FACILITY_TYPES,
            SECTION_ID_FACT_TYPES -> Unit
            else -> throw IllegalArgumentException("Unhandled section header ID: ${item.id}")
        }
    }

    private fun onDone() {
        val activity = activity!!
        val data = Intent()
        // The result starts from the full options so other sections pass through, then goes to the
        // activity as an extra that getResult reads.
        val builder = PlaceFilterOptions.Builder(options)
        addEnabledOptions(builder)
        data.putExtra(KEY_PLACE_FILTER_OPTIONS, builder.build())
        activity.setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Returns true, consuming the event, only when the discard prompt was shown.
     */
    override fun onNavigateUp(): Boolean = showWarningDialogIfNeeded()

    override fun finish() {
        super.finish()
        ActivityHelper.transitionSlideDown(activity)
    }

    override fun onBackPressed(): Boolean = showWarningDialogIfNeeded()

    private fun showWarningDialogIfNeeded(): Boolean {
        // The prompt appears only when the options rebuilt from the items differ from those the
        // screen started with.
        if (saveOptions && optionsLoaded) {
            val original = options
            val modified = PlaceFilterOptions.Builder(options)
            addEnabledOptions(modified)
            if (original != modified.build()) {
                // The orientation stays locked while the prompt is up, and the dismiss listener
                // unlocks it whichever button is pressed. Only the positive button leaves the
                // screen.
                ActivityHelper.lockOrientation(activity)
                dialogManager
                        .showPromptUser(
                                null,
                                getString(R.string.dialog_confirm_discard_message),
                                null,
                                getString(R.string.dialog_yes),
                                getString(R.string.dialog_no),
                                null
                        )
                        .setOnClickListener(DialogInterface.OnClickListener { _, which ->
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                finish()
                            }
                        })
                        .setOnDismissListener(DialogInterface.OnDismissListener {
                            ActivityHelper.unlockOrientation(activity)
                        })
                return true
            }
        }
        return false
    }

    companion object {

        private val KEY_PLACE_FILTER_CONFIG = "KEY_PLACE_FILTER_CONFIG"
        private val KEY_PLACE_FILTER_OPTIONS = "KEY_PLACE_FILTER_OPTIONS"
        private val KEY_WHITELISTED_FILTER_OPTIONS = "KEY_WHITELISTED_FILTER_OPTIONS"
        private val KEY_LOCATION_TYPE_GROUP_ID = "KEY_LOCATION_TYPE_GROUP_ID"
        private val KEY_FACILITY_TYPE_GROUP_ID = "KEY_FACILITY_TYPE_GROUP_ID"
        private val KEY_PADDING_TOP = "KEY_PADDING_TOP"
        private val PADDING_TOP_DEFAULT_DIMEN = R.dimen.app_bar_height_double
        /**
         * These ids tie the adapter sections to the handling in addEnabledOptions,
         * onSectionHeaderClick and refreshList.
         */
        private val SECTION_ID_LOCATION_TYPES = 1
        private val SECTION_ID_FACILITY_TYPES = 2
        private val SECTION_ID_FACT_TYPES = 3

        /**
         * Group ids are stored only when positive, and padding only when not -1, so
         * savedOrArgument falls back to its defaults for the rest.
         */
        fun newArgs(options: PlaceFilterOptions, whitelistedOptions: PlaceFilterOptions? = null, config: PlaceFilterConfig, locationTypeGroup: Int = 0, facilityTypeGroup: Int = 0, paddingTop: Int = -1) = Bundle().apply {
            if (locationTypeGroup > 0) putInt(KEY_LOCATION_TYPE_GROUP_ID, locationTypeGroup)
            if (facilityTypeGroup > 0) putInt(KEY_FACILITY_TYPE_GROUP_ID, facilityTypeGroup)
            putSerializable(KEY_PLACE_FILTER_OPTIONS, options)
            whitelistedOptions?.let { putSerializable(KEY_WHITELISTED_FILTER_OPTIONS, whitelistedOptions) }
            putSerializable(KEY_PLACE_FILTER_CONFIG, config)
            if (paddingTop != -1) putInt(KEY_PADDING_TOP, paddingTop)
        }

        fun getResult(intent: Intent): PlaceFilterOptions {
            // Reads the extra that onDone stores. The cast throws if the intent lacks it.
            return intent.getSerializableExtra(KEY_PLACE_FILTER_OPTIONS) as PlaceFilterOptions
        }

        /**
         * @return true if the filter for this config and options can be handled by this implementation
         */
        @JvmStatic
        @Throws(SQLException::class)
        fun handlesCategoryOptions(
                config: PlaceFilterConfig,
                whitelistedOptions: PlaceFilterOptions?,
                language: Language
        ): Boolean {
            // Mirrors the group resolution in loadLocationTypeGroup and loadFacilityTypeGroup. It
            // returns true as soon as one check finds exactly one group, with facility whitelist
            // entries checked after the path, and returns false when no check applies. The queries
            // run on the calling thread.
            whitelistedOptions?.let {
                if (!it.locationTypeFilterOptions.isEmpty()) {
                    return DBHelperFactory
                            .getHelper(config.guideId, DatabaseType.GUIDES)
                            .locationTypeDao
                            .getTypesForTypeIds(it.locationTypeFilterOptions.map { it.locationTypeId }, language)
                            .map { it.locationTypeGroupId }
                            .toSet()
                            .singleOrNull() != null
                }
            }
            // A descending path, or a path ending at its destination element, skips to the
            // facility check.
            if (!config.descendPath) {
                val path = LocationPath.ofSingle(config.path)
                if (path.last != path.lastDestinationElement) {
                    return DBHelperFactory
                            .getHelper(config.guideId, DatabaseType.GUIDES)
                            .locationTypeDao
                            .getTypesInPathForFiltering(config.path, config.descendPath, config.guideId, language)
                            .map { it.locationTypeGroupId }
                            .toSet()
                            .singleOrNull() != null
                }
            }

            whitelistedOptions?.let {
                if (!it.facilityTypeFilterOptions.isEmpty()) {
                    return DBHelperFactory
                            .getHelper(config.guideId, DatabaseType.FACILITIES)
                            .facilityTypeDao
                            .getTypesForTypeIds(it.facilityTypeFilterOptions.map { it.facilityTypeId })
                            .map { it.facilityGroupId }
                            .toSet()
                            .singleOrNull() != null
                }
            }

            return false
        }

    }
}
