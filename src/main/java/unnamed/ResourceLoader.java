package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

// 所有资源调用类, 部分资源带缓存
public final class ResourceLoader {

	/**
	 * Only these seven kinds are cached, keyed by String.valueOf of the id. Characters, weapons,
	 * teams, states, effects, map data and hunting lists are read fresh on every call.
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
	 * After this, the next load of a cached kind reads its file again. Objects already returned to
	 * callers are not touched and stay in use.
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
	 * Each call builds a new Character from "/file/man/<id>". It returns null and logs a warning
	 * when the file is absent. A failure while closing the stream is only printed, and the object
	 * is still returned.
	 */
	public final PlayerCharacter loadCharacter(int i) {
		DataInputStream datainputstream = null;
		Object obj = null;
		InputStream inputstream;
		if ((inputstream = Resources.
		openStream(getClass(), "/file/man/" + i)) != null) {
			DataInputStream datainputstream1 = new DataInputStream(inputstream);
			PlayerCharacter _lchar = new PlayerCharacter(i, datainputstream1);
			try {
				datainputstream1.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return _lchar;
		} else {
			core.Log.warn("人物编号" + i + "没有资料");
			return null;
		}
	}

	public final Weapon loadWeapon(int i) {
		DataInputStream datainputstream = null;
		Object obj = null;
		InputStream inputstream;
		if ((inputstream = Resources.
		openStream(getClass(), "/file/weapon/" + i)) != null) {
			DataInputStream datainputstream1 = new DataInputStream(inputstream);
			Weapon weapon = new Weapon(i, datainputstream1);
			try {
				datainputstream1.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return weapon;
		} else {
			core.Log.warn("武器编号" + i + "没有数据");
			return null;
		}
	}

	public final ItemList loadTeam(int i) {
		DataInputStream datainputstream = null;
		Object obj = null;
		InputStream inputstream;
		if ((inputstream = Resources.
		openStream(getClass(), "/file/team/" + i)) != null) {
			DataInputStream datainputstream1 = new DataInputStream(inputstream);
			ItemList team = new ItemList(i, datainputstream1);
			try {
				datainputstream1.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			// Requested only after a team was built. The missing-file path returns without it.
			System.gc();
			return team;
		} else {
			core.Log.warn("队伍编号" + i + "没有资料");
			return null;
		}
	}

	public final StageObject loadState(int i) {
		DataInputStream datainputstream = null;
		Object obj = null;
		InputStream inputstream;
		if ((inputstream = Resources.
		openStream(getClass(), "/file/state/" + i)) != null) {
			DataInputStream datainputstream1 = new DataInputStream(inputstream);
			StageObject state = new StageObject(i, datainputstream1);
			try {
				datainputstream1.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return state;
		} else {
			core.Log.warn("状态编号" + i + "没有数据");
			return null;
		}
	}

	public final StageData loadEffectAttack(int i) {
		DataInputStream datainputstream = null;
		Object obj = null;
		InputStream inputstream;
		// The id is masked to 0..255 before the path is built. For example, -1 opens
		// "/file/effectatk/255" and 300 opens "/file/effectatk/44".
		if ((inputstream = Resources.
		openStream(getClass(), "/file/effectatk/" + (i &= 0xff)))
				!= null) {
			DataInputStream datainputstream1 = new DataInputStream(inputstream);
			StageData effectattack = new StageData(datainputstream1);
			try {
				datainputstream1.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return effectattack;
		}
		return null;
	}

	public final EffectDefine loadEffectDefine(int i) {
		DataInputStream datainputstream = null;
		Object obj = null;
		InputStream inputstream;
		if ((inputstream = Resources.
		openStream(getClass(), "/file/effectdef/" + i)) != null) {
			DataInputStream datainputstream1 = new DataInputStream(inputstream);
			EffectDefine effectdefine = new EffectDefine(datainputstream1);
			try {
				datainputstream1.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return effectdefine;
		}
		return null;
	}

	public final ResourceEntry loadMapContent(int i) {
		DataInputStream datainputstream = null;
		Object obj = null;
		// When map data is disabled, this returns null before any file is opened and without a
		// warning.
		if (Resources.isRestricted()) {
			return null;
		}
		InputStream inputstream;
		if ((inputstream = Resources.
		openStream(getClass(), "/file/mapcontent/" + i)) != null) {
			DataInputStream datainputstream1 = new DataInputStream(inputstream);
			ResourceEntry mapcontent = new ResourceEntry(datainputstream1);
			try {
				datainputstream1.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return mapcontent;
		} else {
			core.Log.warn("地图组件" + i + "没有数据");
			return null;
		}
	}

	public final MapEffect loadMapEffect(int i) {
		DataInputStream datainputstream = null;
		Object obj = null;
		if (Resources.isRestricted()) {
			return null;
		}
		InputStream inputstream;
		if ((inputstream = Resources.
		openStream(getClass(), "/file/mapeffect/" + i)) != null) {
			DataInputStream datainputstream1 = new DataInputStream(inputstream);
			MapEffect mapeffect = new MapEffect(datainputstream1);
			try {
				datainputstream1.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return mapeffect;
		} else {
			// Unlike loadMapContent, a missing file returns null without logging.
			return null;
		}
	}

	public final PageInfo loadHunting(int i) {
		DataInputStream datainputstream = null;
		Object obj = null;
		InputStream inputstream;
		if ((inputstream = Resources.
		openStream(getClass(), "/file/hunting/" + i)) != null) {
			DataInputStream datainputstream1 = new DataInputStream(inputstream);
			PageInfo hunting = new PageInfo(datainputstream1);
			try {
				datainputstream1.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return hunting;
		} else {
			core.Log.warn("猎捕名单" + i + "没有资料");
			return null;
		}
	}

	public final RoleTemplate loadVocation(int i) {
		DataInputStream datainputstream = null;
		Object obj = null;
		String s;
		// A cache hit returns the shared instance without reading anything. A missing file is
		// never cached, so each later call tries to open it again.
		if (vocationCache.containsKey(s = String.valueOf(i)))
			return (RoleTemplate) vocationCache.get(s);
		InputStream inputstream;
		if ((inputstream = Resources.
		openStream(getClass(), "/file/vocation/" + s)) != null) {
			DataInputStream datainputstream1 = new DataInputStream(inputstream);
			RoleTemplate vocation = new RoleTemplate(i, datainputstream1);
			// The object is cached before the stream is closed, so a close failure still leaves it
			// cached.
			vocationCache.put(s, vocation);
			try {
				datainputstream1.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return vocation;
		} else {
			core.Log.warn("职业" + i + "没有资料");
			return null;
		}
	}

	public final AreaShape loadRange(int i) {
		DataInputStream datainputstream = null;
		Object obj = null;
		String s;
		if (rangeCache.containsKey(s = String.valueOf(i)))
			return (AreaShape) rangeCache.get(s);
		InputStream inputstream;
		if ((inputstream = Resources.
		openStream(getClass(), "/file/range/" + s)) != null) {
			DataInputStream datainputstream1 = new DataInputStream(inputstream);
			AreaShape pathfinder = new AreaShape(datainputstream1);
			rangeCache.put(s, pathfinder);
			try {
				datainputstream1.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return pathfinder;
		} else {
			return null;
		}
	}

	public final ImageAsset loadManImage(int i) {
		DataInputStream datainputstream = null;
		Object obj = null;
		String s;
		if (manImageCache.containsKey(s = String.valueOf(i)))
			return (ImageAsset) manImageCache.get(s);
		InputStream inputstream;
		if ((inputstream = Resources.
		openStream(getClass(), "/file/manimage/" + s)) != null) {
			DataInputStream datainputstream1 = new DataInputStream(inputstream);
			ImageAsset manImage = new ImageAsset(datainputstream1);
			manImageCache.put(s, manImage);
			try {
				datainputstream1.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return manImage;
		} else {
			return null;
		}
	}

	public final Skill loadSkill(int i) {
		DataInputStream datainputstream = null;
		Object obj = null;
		String s;
		// The key and path use i & 0xff, but the Skill is built with the unmasked i. For example,
		// -1 and 255 share the entry "255", and the cached Skill keeps whichever id loaded it
		// first.
		if (skillCache.containsKey(s = String.valueOf(i & 0xff))) {
			return (Skill) skillCache.get(s);
		}
		InputStream inputstream;
		if ((inputstream = Resources.
		openStream(getClass(), "/file/skill/" + s)) != null) {
			DataInputStream datainputstream1 = new DataInputStream(inputstream);
			Skill skill = new Skill(i, datainputstream1);
			skillCache.put(s, skill);
			try {
				datainputstream1.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return skill;
		} else {
			return null;
		}
	}

	public final BattleAi loadAi(int i) {
		DataInputStream datainputstream = null;
		Object obj = null;
		String s;
		if (aiCache.containsKey(s = String.valueOf(i))) {
			return (BattleAi) aiCache.get(s);
		}
		InputStream inputstream;
		if ((inputstream = Resources.
		openStream(getClass(), "/file/ai/" + s)) != null) {
			DataInputStream datainputstream1 = new DataInputStream(inputstream);
			BattleAi ai = new BattleAi(datainputstream1);
			aiCache.put(s, ai);
			try {
				datainputstream1.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return ai;
		} else {
			return null;
		}
	}

	/**
	 * The key is the signed decimal of the byte and is not masked. Byte -1 opens "/file/thing/-1",
	 * not "/file/thing/255".
	 */
	public final ObjectDef loadThing(byte byte0) {
		DataInputStream datainputstream = null;
		Object obj = null;
		String s;
		if (thingCache.containsKey(s = String.valueOf(byte0))) {
			return (ObjectDef) thingCache.get(s);
		}
		InputStream inputstream;
		if ((inputstream = Resources.
		openStream(getClass(), "/file/thing/" + s)) != null) {
			DataInputStream datainputstream1 = new DataInputStream(inputstream);
			ObjectDef thing = new ObjectDef(byte0, datainputstream1);
			thingCache.put(s, thing);
			try {
				datainputstream1.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return thing;
		} else {
			return null;
		}
	}

	/**
	 * Same byte-keyed rule as loadThing, with signed ids kept as they are.
	 */
	public final ChanceObjectDef loadEquipment(byte byte0) {
		DataInputStream datainputstream = null;
		Object obj = null;
		String s;
		if (equipmentCache.containsKey(s = String.valueOf(byte0))) {
			return (ChanceObjectDef) equipmentCache.get(s);
		}
		InputStream inputstream;
		if ((inputstream = Resources.
		openStream(getClass(), "/file/equipment/" + s)) != null) {
			DataInputStream datainputstream1 = new DataInputStream(inputstream);
			ChanceObjectDef equipment = new ChanceObjectDef(byte0, datainputstream1);
			equipmentCache.put(s, equipment);
			try {
				datainputstream1.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return equipment;
		} else {
			return null;
		}
	}

}
