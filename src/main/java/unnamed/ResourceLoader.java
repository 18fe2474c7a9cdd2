/*
 * Loads game data records by id from resource paths of the form /file/<kind>/<id>. Each stream is
 * wrapped in a DataInputStream, the record's constructor does the reading, and the stream is then
 * closed. Seven kinds are cached in Hashtables keyed by the decimal string of the id, so repeated
 * calls return the same object until clearCaches empties them; the other loaders parse a new
 * object on every call. A missing resource gives null, with a warning logged for some kinds. Map
 * content and map effects also give null while Resources.isRestricted() is true.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

// 所有资源调用类, 部分资源带缓存
public final class ResourceLoader {

	/**
	 * Each cache maps the String.valueOf of the id (for skills, of the id masked to 0-255) to the
	 * parsed object; only successful loads are stored.
	 */
	private Hashtable vocationCache;
	private Hashtable rangeCache;
	private Hashtable manImageCache;
	private Hashtable skillCache;
	private Hashtable aiCache;
	private Hashtable thingCache;
	private Hashtable equipmentCache;

	public ResourceLoader() {
		vocationCache = new Hashtable();
		rangeCache = new Hashtable();
		manImageCache = new Hashtable();
		skillCache = new Hashtable();
		aiCache = new Hashtable();
		thingCache = new Hashtable();
		equipmentCache = new Hashtable();
	}

	/**
	 * After clearing, the next request for an id reopens and reparses its resource, so objects
	 * handed out earlier are no longer the ones returned.
	 */
	public final void clearCaches() {
		vocationCache.clear();
		rangeCache.clear();
		manImageCache.clear();
		skillCache.clear();
		aiCache.clear();
		thingCache.clear();
		equipmentCache.clear();
	}

	/**
	 * Uncached: each call opens and parses the file again and returns a distinct PlayerCharacter.
	 */
	public final PlayerCharacter loadCharacter(int id) {
		InputStream stream;
		if ((stream = Resources.
		openStream(getClass(), "/file/man/" + id)) != null) {
			DataInputStream in = new DataInputStream(stream);
			PlayerCharacter character = new PlayerCharacter(id, in);
			try {
				// A failure to close is only printed; the already parsed object is still returned.
				in.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return character;
		} else {
			core.Log.warn("人物编号" + id + "没有资料");
			return null;
		}
	}

	/**
	 * Uncached like loadCharacter; a missing weapon logs a warning and returns null.
	 */
	public final Weapon loadWeapon(int id) {
		InputStream stream;
		if ((stream = Resources.
		openStream(getClass(), "/file/weapon/" + id)) != null) {
			DataInputStream in = new DataInputStream(stream);
			Weapon weapon = new Weapon(id, in);
			try {
				in.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return weapon;
		} else {
			core.Log.warn("武器编号" + id + "没有数据");
			return null;
		}
	}

	public final ItemList loadTeam(int id) {
		InputStream stream;
		if ((stream = Resources.
		openStream(getClass(), "/file/team/" + id)) != null) {
			DataInputStream in = new DataInputStream(stream);
			ItemList team = new ItemList(id, in);
			try {
				in.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			// Collects garbage after the team is parsed, which happens on every call because teams
			// are not cached.
			System.gc();
			return team;
		} else {
			core.Log.warn("队伍编号" + id + "没有资料");
			return null;
		}
	}

	/**
	 * Uncached: each call builds a new StageObject from /file/state/<id>.
	 */
	public final StageObject loadState(int id) {
		InputStream stream;
		if ((stream = Resources.
		openStream(getClass(), "/file/state/" + id)) != null) {
			DataInputStream in = new DataInputStream(stream);
			StageObject state = new StageObject(id, in);
			try {
				in.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return state;
		} else {
			core.Log.warn("状态编号" + id + "没有数据");
			return null;
		}
	}

	public final StageData loadEffectAttack(int id) {
		InputStream stream;
		if ((stream = Resources.
		openStream(getClass(), "/file/effectatk/" + (id &= 0xff)))
				!= null) {
			DataInputStream in = new DataInputStream(stream);
			StageData effectAttack = new StageData(in);
			try {
				in.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return effectAttack;
		}
		return null;
	}

	/**
	 * Uncached, and silent on a missing file, unlike the loaders that log a warning.
	 */
	public final EffectDefine loadEffectDefine(int id) {
		InputStream stream;
		if ((stream = Resources.
		openStream(getClass(), "/file/effectdef/" + id)) != null) {
			DataInputStream in = new DataInputStream(stream);
			EffectDefine effectDefine = new EffectDefine(in);
			try {
				in.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return effectDefine;
		}
		return null;
	}

	public final ResourceEntry loadMapContent(int id) {
		// Checked before any stream is opened, so nothing is read while restricted.
		if (Resources.isRestricted()) {
			return null;
		}
		InputStream stream;
		if ((stream = Resources.
		openStream(getClass(), "/file/mapcontent/" + id)) != null) {
			DataInputStream in = new DataInputStream(stream);
			ResourceEntry mapContent = new ResourceEntry(in);
			try {
				in.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return mapContent;
		} else {
			core.Log.warn("地图组件" + id + "没有数据");
			return null;
		}
	}

	public final MapEffect loadMapEffect(int id) {
		// Uses the same restriction gate as loadMapContent, but a missing map effect returns null
		// without a warning.
		if (Resources.isRestricted()) {
			return null;
		}
		InputStream stream;
		if ((stream = Resources.
		openStream(getClass(), "/file/mapeffect/" + id)) != null) {
			DataInputStream in = new DataInputStream(stream);
			MapEffect mapEffect = new MapEffect(in);
			try {
				in.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return mapEffect;
		} else {
			return null;
		}
	}

	/**
	 * Uncached; a missing list logs a warning and returns null.
	 */
	public final PageInfo loadHunting(int id) {
		InputStream stream;
		if ((stream = Resources.
		openStream(getClass(), "/file/hunting/" + id)) != null) {
			DataInputStream in = new DataInputStream(stream);
			PageInfo hunting = new PageInfo(in);
			try {
				in.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return hunting;
		} else {
			core.Log.warn("猎捕名单" + id + "没有资料");
			return null;
		}
	}

	public final RoleTemplate loadVocation(int id) {
		String key;
		// A cached entry returns at once without touching the resource. A missing id is never
		// cached, so every request for it retries the open and logs again.
		if (vocationCache.containsKey(key = String.valueOf(id)))
			return (RoleTemplate) vocationCache.get(key);
		InputStream stream;
		if ((stream = Resources.
		openStream(getClass(), "/file/vocation/" + key)) != null) {
			DataInputStream in = new DataInputStream(stream);
			RoleTemplate vocation = new RoleTemplate(id, in);
			// Cached before the close, so a failing close does not keep the vocation out of the
			// cache.
			vocationCache.put(key, vocation);
			try {
				in.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return vocation;
		} else {
			core.Log.warn("职业" + id + "没有资料");
			return null;
		}
	}

	public final AreaShape loadRange(int id) {
		String key;
		if (rangeCache.containsKey(key = String.valueOf(id)))
			return (AreaShape) rangeCache.get(key);
		InputStream stream;
		if ((stream = Resources.
		openStream(getClass(), "/file/range/" + key)) != null) {
			DataInputStream in = new DataInputStream(stream);
			// Callers asking for the same id get this same AreaShape instance until clearCaches
			// runs.
			AreaShape shape = new AreaShape(in);
			rangeCache.put(key, shape);
			try {
				in.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return shape;
		} else {
			return null;
		}
	}

	public final ImageAsset loadManImage(int id) {
		String key;
		if (manImageCache.containsKey(key = String.valueOf(id)))
			return (ImageAsset) manImageCache.get(key);
		InputStream stream;
		if ((stream = Resources.
		openStream(getClass(), "/file/manimage/" + key)) != null) {
			DataInputStream in = new DataInputStream(stream);
			ImageAsset manImage = new ImageAsset(in);
			manImageCache.put(key, manImage);
			try {
				in.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return manImage;
		} else {
			return null;
		}
	}

	public final Skill loadSkill(int id) {
		String key;
		// The key and path use id & 0xff, but the Skill is built with the unmasked id. For example,
		// -1 and 255 share the entry "255", and the cached Skill keeps whichever id loaded it
		// first.
		if (skillCache.containsKey(key = String.valueOf(id & 0xff))) {
			return (Skill) skillCache.get(key);
		}
		InputStream stream;
		if ((stream = Resources.
		openStream(getClass(), "/file/skill/" + key)) != null) {
			DataInputStream in = new DataInputStream(stream);
			Skill skill = new Skill(id, in);
			skillCache.put(key, skill);
			try {
				in.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return skill;
		} else {
			return null;
		}
	}

	public final BattleAi loadAi(int id) {
		String key;
		// No masking here, so ids that differ above the low byte get separate entries and files.
		if (aiCache.containsKey(key = String.valueOf(id))) {
			return (BattleAi) aiCache.get(key);
		}
		InputStream stream;
		if ((stream = Resources.
		openStream(getClass(), "/file/ai/" + key)) != null) {
			DataInputStream in = new DataInputStream(stream);
			BattleAi ai = new BattleAi(in);
			aiCache.put(key, ai);
			try {
				in.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return ai;
		} else {
			return null;
		}
	}

	public final ObjectDef loadThing(byte id) {
		String key;
		// The key is built from the signed byte, so id -1 uses the key and path "-1" rather than a
		// masked value as loadSkill does.
		if (thingCache.containsKey(key = String.valueOf(id))) {
			return (ObjectDef) thingCache.get(key);
		}
		InputStream stream;
		if ((stream = Resources.
		openStream(getClass(), "/file/thing/" + key)) != null) {
			DataInputStream in = new DataInputStream(stream);
			ObjectDef thing = new ObjectDef(id, in);
			thingCache.put(key, thing);
			try {
				in.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return thing;
		} else {
			return null;
		}
	}

	public final ChanceObjectDef loadEquipment(byte id) {
		String key;
		// Keyed by the signed byte as in loadThing; equipment has its own cache, so equal ids in
		// the two kinds do not collide.
		if (equipmentCache.containsKey(key = String.valueOf(id))) {
			return (ChanceObjectDef) equipmentCache.get(key);
		}
		InputStream stream;
		if ((stream = Resources.
		openStream(getClass(), "/file/equipment/" + key)) != null) {
			DataInputStream in = new DataInputStream(stream);
			ChanceObjectDef equipment = new ChanceObjectDef(id, in);
			equipmentCache.put(key, equipment);
			try {
				in.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return equipment;
		} else {
			return null;
		}
	}

}
