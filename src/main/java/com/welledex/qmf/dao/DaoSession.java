package com.welledex.qmf.dao;

import android.database.sqlite.SQLiteDatabase;

import com.welledex.qmf.model.Address;
import com.welledex.qmf.model.Artist;
import com.welledex.qmf.model.ArtistCategory;
import com.welledex.qmf.model.ArtistCategoryAssignment;
import com.welledex.qmf.model.ArtistContent;
import com.welledex.qmf.model.ArtistGrouping;
import com.welledex.qmf.model.ArtistPerformance;
import com.welledex.qmf.model.ArtistTag;
import com.welledex.qmf.model.Asset;
import com.welledex.qmf.model.Attraction;
import com.welledex.qmf.model.AttractionCategory;
import com.welledex.qmf.model.AttractionCategoryAssignment;
import com.welledex.qmf.model.AttractionContent;
import com.welledex.qmf.model.AttractionGrouping;
import com.welledex.qmf.model.AttractionTag;
import com.welledex.qmf.model.City;
import com.welledex.qmf.model.ContentItem;
import com.welledex.qmf.model.ContentItemTag;
import com.welledex.qmf.model.Country;
import com.welledex.qmf.model.Genre;
import com.welledex.qmf.model.Image;
import com.welledex.qmf.model.ImageTag;
import com.welledex.qmf.model.Location;
import com.welledex.qmf.model.LocationTag;
import com.welledex.qmf.model.MapMarker;
import com.welledex.qmf.model.MapMarkerSet;
import com.welledex.qmf.model.MapRegion;
import com.welledex.qmf.model.MapTag;
import com.welledex.qmf.model.Performance;
import com.welledex.qmf.model.PerformanceCategory;
import com.welledex.qmf.model.PerformanceCategoryAssignment;
import com.welledex.qmf.model.PerformanceGrouping;
import com.welledex.qmf.model.PerformanceTag;
import com.welledex.qmf.model.Period;
import com.welledex.qmf.model.ScheduleDay;
import com.welledex.qmf.model.SearchResult;
import com.welledex.qmf.model.Story;
import com.welledex.qmf.model.StoryCategory;
import com.welledex.qmf.model.StoryCategoryAssignment;
import com.welledex.qmf.model.StoryContent;
import com.welledex.qmf.model.StoryGrouping;
import com.welledex.qmf.model.StoryTag;
import com.welledex.qmf.model.Venue;
import com.welledex.qmf.model.VenueTag;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Session for the greenDAO database abstraction layer.
 */
public class DaoSession extends AbstractDaoSession
{
	/** Database config for {@link Country} objects. */
	private final DaoConfig countryDaoConfig;
	
	/** Database config for {@link City} objects. */
	private final DaoConfig cityDaoConfig;
	
	/** Database config for {@link Address} objects. */
	private final DaoConfig addressDaoConfig;
	
	/** Database config for {@link Location} objects. */
	private final DaoConfig locationDaoConfig;
	
	/** Database config for {@link LocationTag} objects. */
	private final DaoConfig locationTagDaoConfig;
	
	/** Database config for {@link com.welledex.qmf.model.Map} objects. */
	private final DaoConfig mapDaoConfig;
	
	/** Database config for {@link MapTag} objects. */
	private final DaoConfig mapTagDaoConfig;
	
	/** Database config for {@link MapRegion} objects. */
	private final DaoConfig mapRegionDaoConfig;
	
	/** Database config for {@link MapMarkerSet} objects. */
	private final DaoConfig mapMarkerSetDaoConfig;
	
	/** Database config for {@link MapMarker} objects. */
	private final DaoConfig mapMarkerDaoConfig;
	
	/** Database config for {@link ContentItem} objects. */
	private final DaoConfig contentItemDaoConfig;

	/** Database config for {@link ContentItemTag} objects. */
	private final DaoConfig contentItemTagDaoConfig;

	/** Database config for {@link Image} objects. */
	private final DaoConfig imageDaoConfig;
	
	/** Database config for {@link ImageTag} objects. */
	private final DaoConfig imageTagDaoConfig;
	
	/** Database config for {@link Genre} objects. */
	private final DaoConfig genreDaoConfig;
	
	/** Database config for {@link ArtistCategory} objects. */
	private final DaoConfig artistCategoryDaoConfig;
	
	/** Database config for {@link ArtistGrouping} objects. */
	private final DaoConfig artistGroupingDaoConfig;
	
	/** Database config for {@link Artist} objects. */
	private final DaoConfig artistDaoConfig;
	
	/** Database config for {@link ArtistCategoryAssignment} objects. */
	private final DaoConfig artistCategoryAssignmentDaoConfig;
	
	/** Database config for {@link ArtistContent} objects. */
	private final DaoConfig artistContentDaoConfig;
	
	/** Database config for {@link ArtistTag} objects. */
	private final DaoConfig artistTagDaoConfig;
	
	/** Database config for {@link Venue} objects. */
	private final DaoConfig venueDaoConfig;
	
	/** Database config for {@link VenueTag} objects. */
	private final DaoConfig venueTagDaoConfig;
	
	/** Database config for {@link AttractionCategory} objects. */
	private final DaoConfig attractionCategoryDaoConfig;
	
	/** Database config for {@link AttractionGrouping} objects. */
	private final DaoConfig attractionGroupingDaoConfig;
	
	/** Database config for {@link Attraction} objects. */
	private final DaoConfig attractionDaoConfig;
	
	/** Database config for {@link AttractionCategoryAssignment} objects. */
	private final DaoConfig attractionCategoryAssignmentDaoConfig;
	
	/** Database config for {@link AttractionContent} objects. */
	private final DaoConfig attractionContentDaoConfig;
	
	/** Database config for {@link AttractionTag} objects. */
	private final DaoConfig attractionTagDaoConfig;
	
	/** Database config for {@link ScheduleDay} objects. */
	private final DaoConfig scheduleDayDaoConfig;
	
	/** Database config for {@link PerformanceCategory} objects. */
	private final DaoConfig performanceCategoryDaoConfig;
	
	/** Database config for {@link PerformanceGrouping} objects. */
	private final DaoConfig performanceGroupingDaoConfig;
	
	/** Database config for {@link Performance} objects. */
	private final DaoConfig performanceDaoConfig;
	
	/** Database config for {@link PerformanceCategoryAssignment} objects. */
	private final DaoConfig performanceCategoryAssignmentDaoConfig;
	
	/** Database config for {@link PerformanceTag} objects. */
	private final DaoConfig performanceTagDaoConfig;
	
	/** Database config for {@link ArtistPerformance} objects. */
	private final DaoConfig artistPerformanceDaoConfig;
	
	/** Database config for {@link StoryCategory} objects. */
	private final DaoConfig storyCategoryDaoConfig;
	
	/** Database config for {@link StoryGrouping} objects. */
	private final DaoConfig storyGroupingDaoConfig;
	
	/** Database config for {@link Story} objects. */
	private final DaoConfig storyDaoConfig;
	
	/** Database config for {@link StoryCategoryAssignment} objects. */
	private final DaoConfig storyCategoryAssignmentDaoConfig;
	
	/** Database config for {@link StoryContent} objects. */
	private final DaoConfig storyContentDaoConfig;
	
	/** Database config for {@link StoryTag} objects. */
	private final DaoConfig storyTagDaoConfig;
	
	/** Database config for {@link Asset} objects. */
	private final DaoConfig assetDaoConfig;
	
	/** Database config for {@link SearchResult} objects. */
	private final DaoConfig searchResultDaoConfig;
	
	/** Database config for {@link Period} objects. */
	private final DaoConfig periodDaoConfig;
	
	/** DAO for {@link Country} objects. */
	private final CountryDao countryDao;
	
	/** DAO for {@link City} objects. */
	private final CityDao cityDao;
	
	/** DAO for {@link Address} objects. */
	private final AddressDao addressDao;
	
	/** DAO for {@link Location} objects. */
	private final LocationDao locationDao;
	
	/** DAO for {@link LocationTag} objects. */
	private final LocationTagDao locationTagDao;
	
	/** DAO for {@link com.welledex.qmf.model.Map} objects. */
	private final MapDao mapDao;
	
	/** DAO for {@link MapTag} objects. */
	private final MapTagDao mapTagDao;
	
	/** DAO for {@link MapRegion} objects. */
	private final MapRegionDao mapRegionDao;
	
	/** DAO for {@link MapMarkerSet} objects. */
	private final MapMarkerSetDao mapMarkerSetDao;
	
	/** DAO for {@link MapMarker} objects. */
	private final MapMarkerDao mapMarkerDao;
	
	/** DAO for {@link ContentItem} objects. */
	private final ContentItemDao contentItemDao;

	/** DAO for {@link ContentItemTag} objects. */
	private final ContentItemTagDao contentItemTagDao;

	/** DAO for {@link Image} objects. */
	private final ImageDao imageDao;
	
	/** DAO for {@link ImageTag} objects. */
	private final ImageTagDao imageTagDao;
	
	/** DAO for {@link Genre} objects. */
	private final GenreDao genreDao;
	
	/** DAO for {@link ArtistCategory} objects. */
	private final ArtistCategoryDao artistCategoryDao;
	
	/** DAO for {@link ArtistGrouping} objects. */
	private final ArtistGroupingDao artistGroupingDao;
	
	/** DAO for {@link Artist} objects. */
	private final ArtistDao artistDao;
	
	/** DAO for {@link ArtistCategoryAssignment} objects. */
	private final ArtistCategoryAssignmentDao artistCategoryAssignmentDao;
	
	/** DAO for {@link ArtistContent} objects. */
	private final ArtistContentDao artistContentDao;
	
	/** DAO for {@link ArtistTag} objects. */
	private final ArtistTagDao artistTagDao;
	
	/** DAO for {@link Venue} objects. */
	private final VenueDao venueDao;
	
	/** DAO for {@link VenueTag} objects. */
	private final VenueTagDao venueTagDao;
	
	/** DAO for {@link AttractionCategory} objects. */
	private final AttractionCategoryDao attractionCategoryDao;
	
	/** DAO for {@link AttractionGrouping} objects. */
	private final AttractionGroupingDao attractionGroupingDao;
	
	/** DAO for {@link Attraction} objects. */
	private final AttractionDao attractionDao;
	
	/** DAO for {@link AttractionCategoryAssignment} objects. */
	private final AttractionCategoryAssignmentDao attractionCategoryAssignmentDao;
	
	/** DAO for {@link AttractionContent} objects. */
	private final AttractionContentDao attractionContentDao;
	
	/** DAO for {@link AttractionTag} objects. */
	private final AttractionTagDao attractionTagDao;
	
	/** DAO for {@link ScheduleDay} objects. */
	private final ScheduleDayDao scheduleDayDao;
	
	/** DAO for {@link PerformanceCategory} objects. */
	private final PerformanceCategoryDao performanceCategoryDao;
	
	/** DAO for {@link PerformanceGrouping} objects. */
	private final PerformanceGroupingDao performanceGroupingDao;
	
	/** DAO for {@link Performance} objects. */
	private final PerformanceDao performanceDao;
	
	/** DAO for {@link PerformanceCategoryAssignment} objects. */
	private final PerformanceCategoryAssignmentDao performanceCategoryAssignmentDao;
	
	/** DAO for {@link PerformanceTag} objects. */
	private final PerformanceTagDao performanceTagDao;
	
	/** DAO for {@link ArtistPerformance} objects. */
	private final ArtistPerformanceDao artistPerformanceDao;
	
	/** DAO for {@link StoryCategory} objects. */
	private final StoryCategoryDao storyCategoryDao;
	
	/** DAO for {@link StoryGrouping} objects. */
	private final StoryGroupingDao storyGroupingDao;
	
	/** DAO for {@link Story} objects. */
	private final StoryDao storyDao;
	
	/** DAO for {@link StoryCategoryAssignment} objects. */
	private final StoryCategoryAssignmentDao storyCategoryAssignmentDao;
	
	/** DAO for {@link StoryContent} objects. */
	private final StoryContentDao storyContentDao;
	
	/** DAO for {@link StoryTag} objects. */
	private final StoryTagDao storyTagDao;
	
	/** DAO for {@link Asset} objects. */
	private final AssetDao assetDao;
	
	/** DAO for {@link SearchResult} objects. */
	private final SearchResultDao searchResultDao;
	
	/** DAO for {@link Period} objects. */
	private final PeriodDao periodDao;
	

	/**
	 * Constructor.
	 * 
	 * @param db The database to use.
	 * @param type Whether to cache objects by identifier across multiple DAO instances, or to
	 *        instantiate fresh ones each time.
	 * @param daoConfigMap A map from DAO class to database configuration details.
	 */
	public DaoSession(SQLiteDatabase db, IdentityScopeType type,
			Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> 
			daoConfigMap)
	{
		// Java requires the superclass constructor to run first; it is handed the database that
		// every DAO built below works against. Adding an entity type means changing four places
		// together: a cloned and scoped config, a DAO built from it, its registration, and a line
		// in clear(). If the clear() line is left out, that DAO's cache survives a clear() while
		// all the others are emptied.
		super(db);

		// Each config is cloned before its identity scope is set. The scope made here then belongs
		// to this session alone, and the configs in the passed map stay untouched, so the map can
		// build later sessions. Sessions built from the same map keep separate entity caches, and
		// clearing one leaves the others as they are. The map is keyed by DAO class, not by entity
		// class. If an entry is missing, get() returns null and clone() throws a
		// NullPointerException before any DAO exists, so every DAO listed below needs an entry.
		countryDaoConfig = daoConfigMap.get(CountryDao.class).clone();
		// The scope type decides whether entities loaded through this DAO are cached by key for
		// the life of the session. The same type is applied to every config, so all DAOs in a
		// session share one caching policy.
		countryDaoConfig.initIdentityScope(type);

		cityDaoConfig = daoConfigMap.get(CityDao.class).clone();
		cityDaoConfig.initIdentityScope(type);

		addressDaoConfig = daoConfigMap.get(AddressDao.class).clone();
		addressDaoConfig.initIdentityScope(type);

		locationDaoConfig = daoConfigMap.get(LocationDao.class).clone();
		locationDaoConfig.initIdentityScope(type);

		locationTagDaoConfig = daoConfigMap.get(LocationTagDao.class).clone();
		locationTagDaoConfig.initIdentityScope(type);

		mapDaoConfig = daoConfigMap.get(MapDao.class).clone();
		mapDaoConfig.initIdentityScope(type);

		mapTagDaoConfig = daoConfigMap.get(MapTagDao.class).clone();
		mapTagDaoConfig.initIdentityScope(type);

		mapRegionDaoConfig = daoConfigMap.get(MapRegionDao.class).clone();
		mapRegionDaoConfig.initIdentityScope(type);

		mapMarkerSetDaoConfig = daoConfigMap.get(MapMarkerSetDao.class).clone();
		mapMarkerSetDaoConfig.initIdentityScope(type);

		mapMarkerDaoConfig = daoConfigMap.get(MapMarkerDao.class).clone();
		mapMarkerDaoConfig.initIdentityScope(type);

		contentItemDaoConfig = daoConfigMap.get(ContentItemDao.class).clone();
		contentItemDaoConfig.initIdentityScope(type);

		contentItemTagDaoConfig = daoConfigMap.get(ContentItemTagDao.class).clone();
		contentItemTagDaoConfig.initIdentityScope(type);

		imageDaoConfig = daoConfigMap.get(ImageDao.class).clone();
		imageDaoConfig.initIdentityScope(type);

		imageTagDaoConfig = daoConfigMap.get(ImageTagDao.class).clone();
		imageTagDaoConfig.initIdentityScope(type);

		genreDaoConfig = daoConfigMap.get(GenreDao.class).clone();
		genreDaoConfig.initIdentityScope(type);

		artistCategoryDaoConfig = daoConfigMap.get(ArtistCategoryDao.class).clone();
		artistCategoryDaoConfig.initIdentityScope(type);

		artistGroupingDaoConfig = daoConfigMap.get(ArtistGroupingDao.class).clone();
		artistGroupingDaoConfig.initIdentityScope(type);

		artistDaoConfig = daoConfigMap.get(ArtistDao.class).clone();
		artistDaoConfig.initIdentityScope(type);

		artistCategoryAssignmentDaoConfig = daoConfigMap.get(ArtistCategoryAssignmentDao.class).clone();
		artistCategoryAssignmentDaoConfig.initIdentityScope(type);

		artistContentDaoConfig = daoConfigMap.get(ArtistContentDao.class).clone();
		artistContentDaoConfig.initIdentityScope(type);

		artistTagDaoConfig = daoConfigMap.get(ArtistTagDao.class).clone();
		artistTagDaoConfig.initIdentityScope(type);

		venueDaoConfig = daoConfigMap.get(VenueDao.class).clone();
		venueDaoConfig.initIdentityScope(type);

		venueTagDaoConfig = daoConfigMap.get(VenueTagDao.class).clone();
		venueTagDaoConfig.initIdentityScope(type);

		attractionCategoryDaoConfig = daoConfigMap.get(AttractionCategoryDao.class).clone();
		attractionCategoryDaoConfig.initIdentityScope(type);

		attractionGroupingDaoConfig = daoConfigMap.get(AttractionGroupingDao.class).clone();
		attractionGroupingDaoConfig.initIdentityScope(type);

		attractionDaoConfig = daoConfigMap.get(AttractionDao.class).clone();
		attractionDaoConfig.initIdentityScope(type);

		attractionCategoryAssignmentDaoConfig = daoConfigMap.get(AttractionCategoryAssignmentDao.class).clone();
		attractionCategoryAssignmentDaoConfig.initIdentityScope(type);

		attractionContentDaoConfig = daoConfigMap.get(AttractionContentDao.class).clone();
		attractionContentDaoConfig.initIdentityScope(type);

		attractionTagDaoConfig = daoConfigMap.get(AttractionTagDao.class).clone();
		attractionTagDaoConfig.initIdentityScope(type);

		scheduleDayDaoConfig = daoConfigMap.get(ScheduleDayDao.class).clone();
		scheduleDayDaoConfig.initIdentityScope(type);

		performanceCategoryDaoConfig = daoConfigMap.get(PerformanceCategoryDao.class).clone();
		performanceCategoryDaoConfig.initIdentityScope(type);

		performanceGroupingDaoConfig = daoConfigMap.get(PerformanceGroupingDao.class).clone();
		performanceGroupingDaoConfig.initIdentityScope(type);

		performanceDaoConfig = daoConfigMap.get(PerformanceDao.class).clone();
		performanceDaoConfig.initIdentityScope(type);

		performanceCategoryAssignmentDaoConfig = daoConfigMap.get(PerformanceCategoryAssignmentDao.class).clone();
		performanceCategoryAssignmentDaoConfig.initIdentityScope(type);

		performanceTagDaoConfig = daoConfigMap.get(PerformanceTagDao.class).clone();
		performanceTagDaoConfig.initIdentityScope(type);

		artistPerformanceDaoConfig = daoConfigMap.get(ArtistPerformanceDao.class).clone();
		artistPerformanceDaoConfig.initIdentityScope(type);

		storyCategoryDaoConfig = daoConfigMap.get(StoryCategoryDao.class).clone();
		storyCategoryDaoConfig.initIdentityScope(type);

		storyGroupingDaoConfig = daoConfigMap.get(StoryGroupingDao.class).clone();
		storyGroupingDaoConfig.initIdentityScope(type);

		storyDaoConfig = daoConfigMap.get(StoryDao.class).clone();
		storyDaoConfig.initIdentityScope(type);

		storyCategoryAssignmentDaoConfig = daoConfigMap.get(StoryCategoryAssignmentDao.class).clone();
		storyCategoryAssignmentDaoConfig.initIdentityScope(type);

		storyContentDaoConfig = daoConfigMap.get(StoryContentDao.class).clone();
		storyContentDaoConfig.initIdentityScope(type);

		storyTagDaoConfig = daoConfigMap.get(StoryTagDao.class).clone();
		storyTagDaoConfig.initIdentityScope(type);

		assetDaoConfig = daoConfigMap.get(AssetDao.class).clone();
		assetDaoConfig.initIdentityScope(type);

		searchResultDaoConfig = daoConfigMap.get(SearchResultDao.class).clone();
		searchResultDaoConfig.initIdentityScope(type);

		periodDaoConfig = daoConfigMap.get(PeriodDao.class).clone();
		periodDaoConfig.initIdentityScope(type);

		// DAOs are built only after every config has been cloned and scoped, because each DAO
		// reads its config, including the identity scope, when it is constructed. A DAO built from
		// a config that has not yet been scoped would not share the cache that clear() empties.
		// Each DAO also receives this session. The session is still being built at this point, so
		// any DAO field assigned after the current one is still null here.
		countryDao = new CountryDao(countryDaoConfig, this);
		cityDao = new CityDao(cityDaoConfig, this);
		addressDao = new AddressDao(addressDaoConfig, this);
		locationDao = new LocationDao(locationDaoConfig, this);
		locationTagDao = new LocationTagDao(locationTagDaoConfig, this);
		mapDao = new MapDao(mapDaoConfig, this);
		mapTagDao = new MapTagDao(mapTagDaoConfig, this);
		mapRegionDao = new MapRegionDao(mapRegionDaoConfig, this);
		mapMarkerSetDao = new MapMarkerSetDao(mapMarkerSetDaoConfig, this);
		mapMarkerDao = new MapMarkerDao(mapMarkerDaoConfig, this);
		contentItemDao = new ContentItemDao(contentItemDaoConfig, this);
		contentItemTagDao = new ContentItemTagDao(contentItemTagDaoConfig, this);
		imageDao = new ImageDao(imageDaoConfig, this);
		imageTagDao = new ImageTagDao(imageTagDaoConfig, this);
		genreDao = new GenreDao(genreDaoConfig, this);
		artistCategoryDao = new ArtistCategoryDao(artistCategoryDaoConfig, this);
		artistGroupingDao = new ArtistGroupingDao(artistGroupingDaoConfig, this);
		artistDao = new ArtistDao(artistDaoConfig, this);
		artistCategoryAssignmentDao = new ArtistCategoryAssignmentDao(artistCategoryAssignmentDaoConfig, this);
		artistContentDao = new ArtistContentDao(artistContentDaoConfig, this);
		artistTagDao = new ArtistTagDao(artistTagDaoConfig, this);
		venueDao = new VenueDao(venueDaoConfig, this);
		venueTagDao = new VenueTagDao(venueTagDaoConfig, this);
		attractionCategoryDao = new AttractionCategoryDao(attractionCategoryDaoConfig, this);
		attractionGroupingDao = new AttractionGroupingDao(attractionGroupingDaoConfig, this);
		attractionDao = new AttractionDao(attractionDaoConfig, this);
		attractionCategoryAssignmentDao = new AttractionCategoryAssignmentDao(attractionCategoryAssignmentDaoConfig, this);
		attractionContentDao = new AttractionContentDao(attractionContentDaoConfig, this);
		attractionTagDao = new AttractionTagDao(attractionTagDaoConfig, this);
		scheduleDayDao = new ScheduleDayDao(scheduleDayDaoConfig, this);
		performanceCategoryDao = new PerformanceCategoryDao(performanceCategoryDaoConfig, this);
		performanceGroupingDao = new PerformanceGroupingDao(performanceGroupingDaoConfig, this);
		performanceDao = new PerformanceDao(performanceDaoConfig, this);
		performanceCategoryAssignmentDao = new PerformanceCategoryAssignmentDao(performanceCategoryAssignmentDaoConfig, this);
		performanceTagDao = new PerformanceTagDao(performanceTagDaoConfig, this);
		artistPerformanceDao = new ArtistPerformanceDao(artistPerformanceDaoConfig, this);
		storyCategoryDao = new StoryCategoryDao(storyCategoryDaoConfig, this);
		storyGroupingDao = new StoryGroupingDao(storyGroupingDaoConfig, this);
		storyDao = new StoryDao(storyDaoConfig, this);
		storyCategoryAssignmentDao = new StoryCategoryAssignmentDao(storyCategoryAssignmentDaoConfig, this);
		storyContentDao = new StoryContentDao(storyContentDaoConfig, this);
		storyTagDao = new StoryTagDao(storyTagDaoConfig, this);
		assetDao = new AssetDao(assetDaoConfig, this);
		searchResultDao = new SearchResultDao(searchResultDaoConfig, this);
		periodDao = new PeriodDao(periodDaoConfig, this);

		// Registration maps each entity class to its DAO, so the session's generic methods, which
		// take an entity or an entity class, can find the right DAO. It comes after all DAOs
		// exist, so nothing half-built is ever registered. An entity class left out here cannot be
		// handled through those generic methods, even though its DAO still works through its own
		// getter.
		registerDao(Country.class, countryDao);
		registerDao(City.class, cityDao);
		registerDao(Address.class, addressDao);
		registerDao(Location.class, locationDao);
		registerDao(LocationTag.class, locationTagDao);
		// The model class is written fully qualified because the imported java.util.Map, used for
		// the constructor parameter, owns the simple name Map in this file.
		registerDao(com.welledex.qmf.model.Map.class, mapDao);
		registerDao(MapTag.class, mapTagDao);
		registerDao(MapRegion.class, mapRegionDao);
		registerDao(MapMarkerSet.class, mapMarkerSetDao);
		registerDao(MapMarker.class, mapMarkerDao);
		registerDao(ContentItem.class, contentItemDao);
		registerDao(ContentItemTag.class, contentItemTagDao);
		registerDao(Image.class, imageDao);
		registerDao(ImageTag.class, imageTagDao);
		registerDao(Genre.class, genreDao);
		registerDao(ArtistCategory.class, artistCategoryDao);
		registerDao(ArtistGrouping.class, artistGroupingDao);
		registerDao(Artist.class, artistDao);
		registerDao(ArtistCategoryAssignment.class, artistCategoryAssignmentDao);
		registerDao(ArtistContent.class, artistContentDao);
		registerDao(ArtistTag.class, artistTagDao);
		registerDao(Venue.class, venueDao);
		registerDao(VenueTag.class, venueTagDao);
		registerDao(AttractionCategory.class, attractionCategoryDao);
		registerDao(AttractionGrouping.class, attractionGroupingDao);
		registerDao(Attraction.class, attractionDao);
		registerDao(AttractionCategoryAssignment.class, attractionCategoryAssignmentDao);
		registerDao(AttractionContent.class, attractionContentDao);
		registerDao(AttractionTag.class, attractionTagDao);
		registerDao(ScheduleDay.class, scheduleDayDao);
		registerDao(PerformanceCategory.class, performanceCategoryDao);
		registerDao(PerformanceGrouping.class, performanceGroupingDao);
		registerDao(Performance.class, performanceDao);
		registerDao(PerformanceCategoryAssignment.class, performanceCategoryAssignmentDao);
		registerDao(PerformanceTag.class, performanceTagDao);
		registerDao(ArtistPerformance.class, artistPerformanceDao);
		registerDao(StoryCategory.class, storyCategoryDao);
		registerDao(StoryGrouping.class, storyGroupingDao);
		registerDao(Story.class, storyDao);
		registerDao(StoryCategoryAssignment.class, storyCategoryAssignmentDao);
		registerDao(StoryContent.class, storyContentDao);
		registerDao(StoryTag.class, storyTagDao);
		registerDao(Asset.class, assetDao);
		registerDao(SearchResult.class, searchResultDao);
		registerDao(Period.class, periodDao);
	}
	
	/**
	 * Clears the identity scope caches of all DAOs.
	 */
	public void clear()
	{
		// Only the in-memory caches are emptied; rows in the database are not touched. After this,
		// loading a key that was cached before yields a new object instead of the instance already
		// held, so references kept from before no longer match fresh loads. Because every config
		// was cloned in the constructor, this affects this session's caches only. Each scope is
		// dereferenced with no null check. In greenDAO a config scoped with IdentityScopeType.None
		// has no scope object, so this method expects the session to have been built with a
		// caching type.
		countryDaoConfig.getIdentityScope().clear();
		cityDaoConfig.getIdentityScope().clear();
		addressDaoConfig.getIdentityScope().clear();
		locationDaoConfig.getIdentityScope().clear();
		locationTagDaoConfig.getIdentityScope().clear();
		mapDaoConfig.getIdentityScope().clear();
		mapTagDaoConfig.getIdentityScope().clear();
		mapRegionDaoConfig.getIdentityScope().clear();
		mapMarkerSetDaoConfig.getIdentityScope().clear();
		mapMarkerDaoConfig.getIdentityScope().clear();
		contentItemDaoConfig.getIdentityScope().clear();
		contentItemTagDaoConfig.getIdentityScope().clear();
		imageDaoConfig.getIdentityScope().clear();
		imageTagDaoConfig.getIdentityScope().clear();
		genreDaoConfig.getIdentityScope().clear();
		artistCategoryDaoConfig.getIdentityScope().clear();
		artistGroupingDaoConfig.getIdentityScope().clear();
		artistDaoConfig.getIdentityScope().clear();
		artistCategoryAssignmentDaoConfig.getIdentityScope().clear();
		artistContentDaoConfig.getIdentityScope().clear();
		artistTagDaoConfig.getIdentityScope().clear();
		venueDaoConfig.getIdentityScope().clear();
		venueTagDaoConfig.getIdentityScope().clear();
		attractionCategoryDaoConfig.getIdentityScope().clear();
		attractionGroupingDaoConfig.getIdentityScope().clear();
		attractionDaoConfig.getIdentityScope().clear();
		attractionCategoryAssignmentDaoConfig.getIdentityScope().clear();
		attractionContentDaoConfig.getIdentityScope().clear();
		attractionTagDaoConfig.getIdentityScope().clear();
		scheduleDayDaoConfig.getIdentityScope().clear();
		performanceCategoryDaoConfig.getIdentityScope().clear();
		performanceGroupingDaoConfig.getIdentityScope().clear();
		performanceDaoConfig.getIdentityScope().clear();
		performanceCategoryAssignmentDaoConfig.getIdentityScope().clear();
		performanceTagDaoConfig.getIdentityScope().clear();
		artistPerformanceDaoConfig.getIdentityScope().clear();
		storyCategoryDaoConfig.getIdentityScope().clear();
		storyGroupingDaoConfig.getIdentityScope().clear();
		storyDaoConfig.getIdentityScope().clear();
		storyCategoryAssignmentDaoConfig.getIdentityScope().clear();
		storyContentDaoConfig.getIdentityScope().clear();
		storyTagDaoConfig.getIdentityScope().clear();
		assetDaoConfig.getIdentityScope().clear();
		searchResultDaoConfig.getIdentityScope().clear();
		periodDaoConfig.getIdentityScope().clear();
	}
	
	/**
	 * Gets the DAO for {@link Country} objects.
	 * 
	 * @return The {@link Country} DAO.
	 */
	public CountryDao getCountryDao()
	{
		// Each getter returns the one DAO instance made in the constructor. Callers get the same
		// object for the life of the session, tied to this session's database and cache.
		return countryDao;
	}
	
	/**
	 * Gets the DAO for {@link City} objects.
	 * 
	 * @return The {@link City} DAO.
	 */
	public CityDao getCityDao()
	{
		return cityDao;
	}
	
	/**
	 * Gets the DAO for {@link Address} objects.
	 * 
	 * @return The {@link Address} DAO.
	 */
	public AddressDao getAddressDao()
	{
		return addressDao;
	}
	
	/**
	 * Gets the DAO for {@link Location} objects.
	 * 
	 * @return The {@link Location} DAO.
	 */
	public LocationDao getLocationDao()
	{
		return locationDao;
	}
	
	/**
	 * Gets the DAO for {@link LocationTag} objects.
	 * 
	 * @return The {@link LocationTag} DAO.
	 */
	public LocationTagDao getLocationTagDao()
	{
		return locationTagDao;
	}
	
	/**
	 * Gets the DAO for {@link com.welledex.qmf.model.Map} objects.
	 * 
	 * @return The {@link com.welledex.qmf.model.Map} DAO.
	 */
	public MapDao getMapDao()
	{
		return mapDao;
	}
	
	/**
	 * Gets the DAO for {@link MapTag} objects.
	 * 
	 * @return The {@link MapTag} DAO.
	 */
	public MapTagDao getMapTagDao()
	{
		return mapTagDao;
	}
	
	/**
	 * Gets the DAO for {@link MapRegion} objects.
	 * 
	 * @return The {@link MapRegion} DAO.
	 */
	public MapRegionDao getMapRegionDao()
	{
		return mapRegionDao;
	}
	
	/**
	 * Gets the DAO for {@link MapMarkerSet} objects.
	 * 
	 * @return The {@link MapMarkerSet} DAO.
	 */
	public MapMarkerSetDao getMapMarkerSetDao()
	{
		return mapMarkerSetDao;
	}
	
	/**
	 * Gets the DAO for {@link MapMarker} objects.
	 * 
	 * @return The {@link MapMarker} DAO.
	 */
	public MapMarkerDao getMapMarkerDao()
	{
		return mapMarkerDao;
	}
	
	/**
	 * Gets the DAO for {@link ContentItem} objects.
	 * 
	 * @return The {@link ContentItem} DAO.
	 */
	public ContentItemDao getContentItemDao()
	{
		return contentItemDao;
	}

	/**
	 * Gets the DAO for {@link ContentItemTag} objects.
	 * 
	 * @return The {@link ContentItemTag} DAO.
	 */
	public ContentItemTagDao getContentItemTagDao()
	{
		return contentItemTagDao;
	}

	/**
	 * Gets the DAO for {@link Image} objects.
	 * 
	 * @return The {@link Image} DAO.
	 */
	public ImageDao getImageDao()
	{
		return imageDao;
	}
	
	/**
	 * Gets the DAO for {@link ImageTag} objects.
	 * 
	 * @return The {@link ImageTag} DAO.
	 */
	public ImageTagDao getImageTagDao()
	{
		return imageTagDao;
	}
	
	/**
	 * Gets the DAO for {@link Genre} objects.
	 * 
	 * @return The {@link Genre} DAO.
	 */
	public GenreDao getGenreDao()
	{
		return genreDao;
	}
	
	/**
	 * Gets the DAO for {@link ArtistCategory} objects.
	 * 
	 * @return The {@link ArtistCategory} DAO.
	 */
	public ArtistCategoryDao getArtistCategoryDao()
	{
		return artistCategoryDao;
	}
	
	/**
	 * Gets the DAO for {@link ArtistGrouping} objects.
	 * 
	 * @return The {@link ArtistGrouping} DAO.
	 */
	public ArtistGroupingDao getArtistGroupingDao()
	{
		return artistGroupingDao;
	}
	
	/**
	 * Gets the DAO for {@link Artist} objects.
	 * 
	 * @return The {@link Artist} DAO.
	 */
	public ArtistDao getArtistDao()
	{
		return artistDao;
	}
	
	/**
	 * Gets the DAO for {@link ArtistCategoryAssignment} objects.
	 * 
	 * @return The {@link ArtistCategoryAssignment} DAO.
	 */
	public ArtistCategoryAssignmentDao getArtistCategoryAssignmentDao()
	{
		return artistCategoryAssignmentDao;
	}
	
	/**
	 * Gets the DAO for {@link ArtistContent} objects.
	 * 
	 * @return The {@link ArtistContent} DAO.
	 */
	public ArtistContentDao getArtistContentDao()
	{
		return artistContentDao;
	}
	
	/**
	 * Gets the DAO for {@link ArtistTag} objects.
	 * 
	 * @return The {@link ArtistTag} DAO.
	 */
	public ArtistTagDao getArtistTagDao()
	{
		return artistTagDao;
	}
	
	/**
	 * Gets the DAO for {@link Venue} objects.
	 * 
	 * @return The {@link Venue} DAO.
	 */
	public VenueDao getVenueDao()
	{
		return venueDao;
	}
	
	/**
	 * Gets the DAO for {@link VenueTag} objects.
	 * 
	 * @return The {@link VenueTag} DAO.
	 */
	public VenueTagDao getVenueTagDao()
	{
		return venueTagDao;
	}
	
	/**
	 * Gets the DAO for {@link AttractionCategory} objects.
	 * 
	 * @return The {@link AttractionCategory} DAO.
	 */
	public AttractionCategoryDao getAttractionCategoryDao()
	{
		return attractionCategoryDao;
	}
	
	/**
	 * Gets the DAO for {@link AttractionGrouping} objects.
	 * 
	 * @return The {@link AttractionGrouping} DAO.
	 */
	public AttractionGroupingDao getAttractionGroupingDao()
	{
		return attractionGroupingDao;
	}
	
	/**
	 * Gets the DAO for {@link Attraction} objects.
	 * 
	 * @return The {@link Attraction} DAO.
	 */
	public AttractionDao getAttractionDao()
	{
		return attractionDao;
	}
	
	/**
	 * Gets the DAO for {@link AttractionCategoryAssignment} objects.
	 * 
	 * @return The {@link AttractionCategoryAssignment} DAO.
	 */
	public AttractionCategoryAssignmentDao getAttractionCategoryAssignmentDao()
	{
		return attractionCategoryAssignmentDao;
	}
	
	/**
	 * Gets the DAO for {@link AttractionContent} objects.
	 * 
	 * @return The {@link AttractionContent} DAO.
	 */
	public AttractionContentDao getAttractionContentDao()
	{
		return attractionContentDao;
	}
	
	/**
	 * Gets the DAO for {@link AttractionTag} objects.
	 * 
	 * @return The {@link AttractionTag} DAO.
	 */
	public AttractionTagDao getAttractionTagDao()
	{
		return attractionTagDao;
	}
	
	/**
	 * Gets the DAO for {@link ScheduleDay} objects.
	 * 
	 * @return The {@link ScheduleDay} DAO.
	 */
	public ScheduleDayDao getScheduleDayDao()
	{
		return scheduleDayDao;
	}
	
	/**
	 * Gets the DAO for {@link PerformanceCategory} objects.
	 * 
	 * @return The {@link PerformanceCategory} DAO.
	 */
	public PerformanceCategoryDao getPerformanceCategoryDao()
	{
		return performanceCategoryDao;
	}
	
	/**
	 * Gets the DAO for {@link PerformanceGrouping} objects.
	 * 
	 * @return The {@link PerformanceGrouping} DAO.
	 */
	public PerformanceGroupingDao getPerformanceGroupingDao()
	{
		return performanceGroupingDao;
	}
	
	/**
	 * Gets the DAO for {@link Performance} objects.
	 * 
	 * @return The {@link Performance} DAO.
	 */
	public PerformanceDao getPerformanceDao()
	{
		return performanceDao;
	}
	
	/**
	 * Gets the DAO for {@link PerformanceCategoryAssignment} objects.
	 * 
	 * @return The {@link PerformanceCategoryAssignment} DAO.
	 */
	public PerformanceCategoryAssignmentDao getPerformanceCategoryAssignmentDao()
	{
		return performanceCategoryAssignmentDao;
	}
	
	/**
	 * Gets the DAO for {@link PerformanceTag} objects.
	 * 
	 * @return The {@link PerformanceTag} DAO.
	 */
	public PerformanceTagDao getPerformanceTagDao()
	{
		return performanceTagDao;
	}
	
	/**
	 * Gets the DAO for {@link ArtistPerformance} objects.
	 * 
	 * @return The {@link ArtistPerformance} DAO.
	 */
	public ArtistPerformanceDao getArtistPerformanceDao()
	{
		return artistPerformanceDao;
	}
	
	/**
	 * Gets the DAO for {@link StoryCategory} objects.
	 * 
	 * @return The {@link StoryCategory} DAO.
	 */
	public StoryCategoryDao getStoryCategoryDao()
	{
		return storyCategoryDao;
	}
	
	/**
	 * Gets the DAO for {@link StoryGrouping} objects.
	 * 
	 * @return The {@link StoryGrouping} DAO.
	 */
	public StoryGroupingDao getStoryGroupingDao()
	{
		return storyGroupingDao;
	}
	
	/**
	 * Gets the DAO for {@link Story} objects.
	 * 
	 * @return The {@link Story} DAO.
	 */
	public StoryDao getStoryDao()
	{
		return storyDao;
	}
	
	/**
	 * Gets the DAO for {@link StoryCategoryAssignment} objects.
	 * 
	 * @return The {@link StoryCategoryAssignment} DAO.
	 */
	public StoryCategoryAssignmentDao getStoryCategoryAssignmentDao()
	{
		return storyCategoryAssignmentDao;
	}
	
	/**
	 * Gets the DAO for {@link StoryContent} objects.
	 * 
	 * @return The {@link StoryContent} DAO.
	 */
	public StoryContentDao getStoryContentDao()
	{
		return storyContentDao;
	}
	
	/**
	 * Gets the DAO for {@link StoryTag} objects.
	 * 
	 * @return The {@link StoryTag} DAO.
	 */
	public StoryTagDao getStoryTagDao()
	{
		return storyTagDao;
	}
	
	/**
	 * Gets the DAO for {@link Asset} objects.
	 * 
	 * @return The {@link Asset} DAO.
	 */
	public AssetDao getAssetDao()
	{
		return assetDao;
	}
	
	/**
	 * Gets the DAO for {@link SearchResult} objects.
	 * 
	 * @return The {@link SearchResult} DAO.
	 */
	public SearchResultDao getSearchResultDao()
	{
		return searchResultDao;
	}
	
	/**
	 * Gets the DAO for {@link Period} objects.
	 * 
	 * @return The {@link Period} DAO.
	 */
	public PeriodDao getPeriodDao()
	{
		return periodDao;
	}
}
