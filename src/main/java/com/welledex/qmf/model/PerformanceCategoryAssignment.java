package com.welledex.qmf.model;

import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.dao.PerformanceCategoryAssignmentDao;

import de.greenrobot.dao.DaoException;

/**
 * A link between a performance and a category. A performance may have any number of assignments.
 */
public class PerformanceCategoryAssignment {
  /**
   * Has no id of its own, only performanceId and categoryId. Each related object is cached
   * together with the key it was loaded for.
   */
  private Performance performance;
  private Long performance__resolvedKey;
  
  private Long performanceId;
  
  private PerformanceCategory performanceCategory;
  private Long performanceCategory__resolvedKey;
  
  private Long categoryId;


  /** Used for active entity operations. */
  private transient PerformanceCategoryAssignmentDao myDao;
  private transient DaoSession daoSession;


  public PerformanceCategoryAssignment() {
  }

  /**
   * Only keys are set; the related objects stay unloaded until their getters run with a session
   * attached.
   */
  public PerformanceCategoryAssignment(Long performanceId, Long categoryId) {
    this.performanceId = performanceId;
    this.categoryId = categoryId;
  }

  /** called by internal mechanisms, do not call yourself. */
  public void __setDaoSession(DaoSession daoSession) {
    this.daoSession = daoSession;
    myDao = daoSession != null ? daoSession.getPerformanceCategoryAssignmentDao() : null;
  }

  public Long getPerformanceId() {
    return this.performanceId;
  }

  public void setPerformanceId(Long performanceId) {
    this.performanceId = performanceId;
  }

  public Long getCategoryId() {
    return this.categoryId;
  }

  public void setCategoryId(Long categoryId) {
    this.categoryId = categoryId;
  }

  /** To-one relationship, resolved on first access. */
  public Performance getPerformance() {
      Long __key = this.performanceId;
      // The cache is reused only while the resolved key equals performanceId, so changing the id
      // makes the next call reload. With both null, a load runs on every call.
      if (performance__resolvedKey == null || !performance__resolvedKey.equals(__key)) {
          final DaoSession daoSession = this.daoSession;
          if (daoSession == null) {
              throw new DaoException("Entity is detached from DAO context");
          }
          // Loaded outside the lock. Object and key are stored together under it, so a concurrent
          // reader never sees one without the other.
          Performance performanceNew = daoSession.getPerformanceDao().load(__key);
          synchronized (this) {
              performance = performanceNew;
              performance__resolvedKey = __key;
          }
      }
      return performance;
  }

  /** called by internal mechanisms, do not call yourself. */
  public void setPerformance(Performance performance) {
      // Also rewrites performanceId, keeping the key consistent with the object without a database
      // load.
      synchronized (this) {
          this.performance = performance;
          performanceId = performance == null ? null : performance.getId();
          performance__resolvedKey = performanceId;
      }
  }

  /** To-one relationship, resolved on first access. */
  public PerformanceCategory getPerformanceCategory() {
      Long __key = this.categoryId;
      if (performanceCategory__resolvedKey == null
              || !performanceCategory__resolvedKey.equals(__key)) {
          final DaoSession daoSession = this.daoSession;
          if (daoSession == null) {
              throw new DaoException("Entity is detached from DAO context");
          }
          PerformanceCategory performanceCategoryNew = daoSession.getPerformanceCategoryDao().load(__key);
          synchronized (this) {
              performanceCategory = performanceCategoryNew;
              performanceCategory__resolvedKey = __key;
          }
      }
      return performanceCategory;
  }

  /** called by internal mechanisms, do not call yourself. */
  public void setPerformanceCategory(PerformanceCategory performanceCategory) {
      synchronized (this) {
          this.performanceCategory = performanceCategory;
          categoryId = performanceCategory == null ? null : performanceCategory.getId();
          performanceCategory__resolvedKey = categoryId;
      }
  }

  /** Convenience method to perform a database delete. */
  public void delete() {
    // Requires an attached session, as do update and refresh below.
    if (myDao == null) {
        throw new DaoException("Entity is detached from DAO context");
    }
    myDao.delete(this);
  }

  /** Convenience method to perform a database update. */
  public void update() {
    if (myDao == null) {
        throw new DaoException("Entity is detached from DAO context");
    }
    myDao.update(this);
  }
  
  /** Convenience method to perform a database refresh. */
  public void refresh() {
    if (myDao == null) {
        throw new DaoException("Entity is detached from DAO context");
    }
    myDao.refresh(this);
  }
}
