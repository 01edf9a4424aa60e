package com.welledex.qmf.model;

import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.dao.SearchResultDao;
import com.welledex.util.JSONTool;

import de.greenrobot.dao.DaoException;

import org.json.JSONObject;

/**
 * For storing search results in the application's database, and displaying them in the UI.
 * Entity mapped to table SEARCH_RESULT.
 */
public class SearchResult extends Model {

    private Long id;
    private String name;
    private String searchableText;
    private String searchLinkUrl;
    private String iconFileName;
    private String iconAssetFileName;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SearchResultDao myDao;

    /**
     * Empty entity, filled in later by the DAO or setValues.
     */
    public SearchResult() {
    }

    public SearchResult(Long id) {
        this.id = id;
    }

    public SearchResult(Long id, String name, String searchableText, String searchLinkUrl, String iconFileName, String iconAssetFileName) {
        this.id = id;
        this.name = name;
        this.searchableText = searchableText;
        this.searchLinkUrl = searchLinkUrl;
        this.iconFileName = iconFileName;
        this.iconAssetFileName = iconAssetFileName;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the entity, after which delete, update and refresh throw
        // DaoException.
        myDao = daoSession != null ? daoSession.getSearchResultDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSearchableText() {
        return searchableText;
    }

    public void setSearchableText(String searchableText) {
        this.searchableText = searchableText;
    }

    /** The URL this search result links to */
    public String getSearchLinkUrl() {
        return searchLinkUrl;
    }

    public void setSearchLinkUrl(String searchLinkUrl) {
        this.searchLinkUrl = searchLinkUrl;
    }

    public String getIconFileName() {
        return iconFileName;
    }

    public void setIconFileName(String iconFileName) {
        this.iconFileName = iconFileName;
    }

    public String getIconAssetFileName() {
        return iconAssetFileName;
    }

    public void setIconAssetFileName(String iconAssetFileName) {
        this.iconAssetFileName = iconAssetFileName;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Throws unless the entity was attached by its DAO.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    @Override
    public void setValues(JSONObject jsonObj)
    {
        // Unlike the other entities, "id" is never read from JSON, so the database key is kept.
        // Only keys present in the JSON overwrite fields, and a key that is absent leaves the old
        // value.
        if(jsonObj.has("name"))
            setName(JSONTool.getStringValue(jsonObj, "name"));
        if(jsonObj.has("searchableText"))
            setSearchableText(JSONTool.getStringValue(jsonObj, "searchableText"));
        if(jsonObj.has("searchLinkUrl"))
            setSearchLinkUrl(JSONTool.getStringValue(jsonObj, "searchLinkUrl"));
        if(jsonObj.has("iconFileName"))
            setIconFileName(JSONTool.getStringValue(jsonObj, "iconFileName"));
        if(jsonObj.has("iconAssetFileName"))
            setIconAssetFileName(JSONTool.getStringValue(jsonObj, "iconAssetFileName"));
    }

    @Override
    public String toString()
    {
        // Returns null when no name is set.
        return getName();
    }
}
