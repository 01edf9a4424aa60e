package com.welledex.qmf.dao;

import com.welledex.qmf.model.Model;

import de.greenrobot.dao.AbstractDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The entities of one type during an import: creates or updates each from its JSON by id and
 * remembers which ids were touched, so the entities that the import no longer holds can be deleted.
 */
public class EntitySet<T extends Model>
{
	private final Class<T> entityClass;
	private final AbstractDao<T, Long> dao;
	private final Set<Long> touchedIds = new HashSet<Long>();

	public EntitySet(Class<T> entityClass, AbstractDao<T, Long> dao)
	{
		this.entityClass = entityClass;
		this.dao = dao;
	}

	public AbstractDao<T, Long> getDao()
	{
		return dao;
	}

	/**
	 * Loads the entity with the JSON's id, or inserts a new one, and sets its values from the JSON.
	 */
	public T createOrUpdateEntity(JSONObject json) throws JSONException, InstantiationException, IllegalAccessException
	{
		Long id = json.getLong("id");
		T entity = dao.load(id);
		if (entity == null)
		{
			entity = entityClass.newInstance();
			entity.setValues(json);
			dao.insert(entity);
		}
		else
			entity.setValues(json);
		touchedIds.add(id);
		return entity;
	}

	/**
	 * Deletes every entity of this type whose id was not touched.
	 */
	public void deleteUntouchedEntities()
	{
		List<T> untouched = new ArrayList<T>();
		for (T entity : dao.loadAll())
		{
			if (!touchedIds.contains(entity.getId()))
				untouched.add(entity);
		}
		dao.deleteInTx(untouched);
	}
}
